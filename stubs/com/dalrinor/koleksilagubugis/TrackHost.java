package com.dalrinor.koleksilagubugis;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

/**
 * The JDK's HTTP server standing for the hosts of remote tracks and lists: the tracks' arrays name
 * http://127.0.0.1:18765/. A path that was not put answers 404; a gated path sends the first half of
 * its body, then waits for its gate to open.
 */
final class TrackHost implements AutoCloseable {
	static final String BASE = "http://127.0.0.1:18765/";

	private final HttpServer server;
	private final Map<String, byte[]> bodies = new HashMap<>();
	private final Map<String, String> types = new HashMap<>();
	private final Map<String, CountDownLatch> gates = new HashMap<>();

	TrackHost() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
		// The request's method and headers are never read, so a ranged request for a stored path
		// gets the whole body with 200, not the 206 a Range-honouring host gives.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = bodies.get(path);
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", types.get(path));
				exchange.sendResponseHeaders(200, body.length);
				CountDownLatch gate = gates.get(path);
				int half = gate == null ? body.length : body.length / 2;
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body, 0, half);
					out.flush();
					if (gate != null)
						gate.await();
					out.write(body, half, body.length - half);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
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

	TrackHost gate(String path, CountDownLatch gate) {
		gates.put(path, gate);
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
