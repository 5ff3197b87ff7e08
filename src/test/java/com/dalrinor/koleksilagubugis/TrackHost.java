package com.dalrinor.koleksilagubugis;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * The JDK's HTTP server standing for the hosts of remote tracks and lists: the tracks' arrays name
 * http://127.0.0.1:18765/. A path that was not put answers 404.
 */
final class TrackHost implements AutoCloseable {
	static final String BASE = "http://127.0.0.1:18765/";

	private final HttpServer server;
	private final Map<String, byte[]> bodies = new HashMap<>();
	private final Map<String, String> types = new HashMap<>();

	TrackHost() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = bodies.get(path);
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", types.get(path));
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/** Serves the screens' remote tone and, for each screen, a remote list that names it. */
	TrackHost serveScreenTracks() throws IOException {
		put("/remote_tone.ogg", "audio/ogg", Files.readAllBytes(Paths.get("src/main/assets/Audio364966/tone_b.ogg")));
		for (String nn : new String[] {"66", "69", "71", "74", "78", "80", "83"})
			put("/Audio3649" + nn + ".m3u", "audio/x-mpegurl", "#EXTINF:3,Listed tone\nremote_tone.ogg\n".getBytes("UTF-8"));
		return this;
	}

	TrackHost put(String path, String contentType, byte[] body) {
		bodies.put(path, body);
		types.put(path, contentType);
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
