package com.dalrinor.koleksilagubugis;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a SHOUTcast v1 server, not part of the app: it answers /7.html, the status page the
 * app reads a live stream's statistics from, with a status line built from the values it is given,
 * or with any other page. The screens' live-stream items name http://127.0.0.1:18766/.
 * Alone: java stubs/com/dalrinor/koleksilagubugis/ShoutcastServer.java [port]
 */
final class ShoutcastServer implements AutoCloseable {
	static final int PORT = 18766;

	private final HttpServer server;
	private volatile String page = "";

	ShoutcastServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Only /7.html is answered; a real SHOUTcast v1 server also sends the stream itself from
		// its root, which here gets the JDK server's 404.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** Serves the status line of these statistics, as a SHOUTcast v1 server words it. */
	ShoutcastServer status(int current, int streamStatus, int peak, int max, int unique, int bitrate,
			String song) {
		return page("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + current
				+ "," + streamStatus + "," + peak + "," + max + "," + unique + "," + bitrate + "," + song
				+ "</body></html>");
	}

	/** Serves this page in place of a status line. */
	ShoutcastServer page(String html) {
		page = html;
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new ShoutcastServer(port).status(3, 1, 5, 100, 4, 128, "Stand-in stream");
		System.out.println("SHOUTcast status at http://127.0.0.1:" + port + "/7.html");
	}
}
