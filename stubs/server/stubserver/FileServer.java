package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's podcast host (port 8089) and feed host (port 8090): serves the files of
 * a folder over HTTP on loopback. The URLs in the app's strings point here.
 *
 *     java stubs/server/stubserver/FileServer.java [folder [port...]]
 *
 * serves stubs/server/files on ports 8089 and 8090 by default.
 */
public class FileServer {
	public static final int PODCAST_PORT = 8089;
	public static final int FEED_PORT = 8090;
	/** Milliseconds every answer waits before it starts; tests set it to have a download under way. */
	public static volatile int delayMillis;

	public static HttpServer start(final File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		return server;
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		String type = Files.probeContentType(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/server/files");
		String[] ports = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length)
				: new String[] { String.valueOf(PODCAST_PORT), String.valueOf(FEED_PORT) };
		for (String port : ports) {
			start(root, Integer.parseInt(port));
			System.out.println("serving " + root + " on http://localhost:" + port + "/");
		}
	}
}
