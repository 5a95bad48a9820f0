/*
 * openConnection sends the request and rejects error statuses. The content type can then be
 * checked, and saveToFile streams the body to a file while reporting progress to a listener.
 * saveToFile always disconnects the connection, whatever the outcome.
 */
package com.synobex.order.quotes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP(S) fetches for the downloader and the feed reader.
 */
public class HttpDownloader {

	/**
	 * The callback for saveToFile: it gets the total first, then progress each time at least
	 * getChunkSize() bytes have arrived since the last report.
	 */
	public interface ProgressListener {
		int getChunkSize();

		/** Returns true to stop the download. */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	/** An open connection with its response; an HTTP error status throws with the status in its message. */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		// getResponseCode() sends the request, so the headers must be set before this line.
		int status = connection.getResponseCode();
		if (status >= 400) {
			connection.disconnect();
			throw new FileNotFoundException("HTTP " + status + " " + url);
		}
		return connection;
	}

	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String type = connection.getContentType();
		// Only the media type before any parameters is compared, lower-cased, so "Text/XML;
		// charset=utf-8" is checked as "text/xml". Gives true when that type is in the collection,
		// and false when the header is absent.
		return type != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
	}

	/**
	 * Writes the response to dest, telling the listener the total and then the bytes done after
	 * each chunk and at the end. The file is written beside dest first and renamed when complete,
	 * so a cancelled or failed download leaves nothing behind.
	 */
	public static void saveToFile(HttpURLConnection connection, File dest, ProgressListener listener) throws IOException {
		File part = new File(dest.getPath() + ".part");
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
			// getContentLength() is -1 when the server sends no length, so listeners must handle
			// that value.
			listener.setTotalBytes(connection.getContentLength());
			byte[] buffer = new byte[8192];
			long done = 0, reported = 0;
			boolean stopped = false;
			for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				done += n;
				// With a chunk size of 65536 and full 8192-byte reads, progress goes out on every
				// eighth read. A chunk size of 0 reports after each read.
				if (done - reported >= listener.getChunkSize()) {
					reported = done;
					stopped = listener.onProgress(done);
				}
			}
			// The final count is reported only when bytes arrived after the last report. A stop
			// request at that point still counts as a stop.
			complete = !stopped && (done == reported || !listener.onProgress(done));
		} finally {
			connection.disconnect();
			if (!complete) {
				part.delete();
			}
		}
		if (complete && !part.renameTo(dest)) {
			part.delete();
			throw new IOException("Cannot write " + dest);
		}
	}
}
