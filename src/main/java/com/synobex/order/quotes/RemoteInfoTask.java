/*
 * Derives a stream server's status page from the stream URL, downloads the page whole and parses
 * it into a ShoutcastInfo inside fetch, which TrackInfoTask runs off the main thread. A network or
 * URL error escapes fetch and so becomes a failure.
 */
package com.synobex.order.quotes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page (7.html on the stream's host and port).
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

	/**
	 * Receives a stream's status, or a page that held none with a code (its listeners keep the
	 * page for -1 and -3).
	 */
	public interface Callback {
		void onInfoLoaded(ShoutcastInfo info);

		void onContentReceived(String content, int code);
	}

	public RemoteInfoTask(InfoTaskHandler handler) {
		super(handler);
	}

	public RemoteInfoTask(HttpTrackInfoTask.TaskListener listener) {
		super(listener);
	}

	@Override
	Object fetch(String streamUri) throws Exception {
		URL stream = new URL(streamUri);
		// The stream's path and query are dropped. getPort gives -1 when the URL names no port,
		// and the URL constructor then keeps the protocol's default port.
		String page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
		// The servers answer the status page only to a browser.
		HttpURLConnection connection = HttpDownloader.openConnection(page, "text/html", "Mozilla/5.0", 10000, 10000);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
		} finally {
			connection.disconnect();
		}
		return ShoutcastInfo.parse(body.toString("UTF-8"));
	}
}
