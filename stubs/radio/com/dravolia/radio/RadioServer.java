// Stand-in for the radio stations' streaming servers (SHOUTcast v1 like), which cannot be had here.
// Used by the tests and the start command only; it is not part of the app. Plain JDK, no Android classes.
package com.dravolia.radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves live streams of silent MPEG audio (/stream/NAME), PLS and M3U lists naming two streams
 * (/lists/NAME.pls, /lists/NAME.m3u), recorded shows (/files/NAME.mp3) and the SHOUTcast v1
 * statistics page (/7.html) computed from its own listener counts.
 */
public class RadioServer {

	private static final Pattern STREAM = Pattern.compile("/stream/([^/]+)");
	private static final Pattern LIST = Pattern.compile("/lists/([^/]+)\\.(pls|m3u)");
	private static final Pattern FILE = Pattern.compile("/files/([^/]+)\\.mp3");
	/** MPEG-1 Layer III bitrates in kbps, by header index. */
	private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

	private final int requestedPort;
	private final Set<String> uniqueListeners = new HashSet<>();
	private final Set<HttpExchange> openStreams = new HashSet<>();
	private HttpServer server;
	private ExecutorService executor;
	private int currentListeners, peakListeners, maxListeners = 32, bitrate = 128;
	private boolean onAir = true, statsPublic = true;
	private String songTitle = "";

	public RadioServer(int port) {
		requestedPort = port;
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "RadioServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		HttpServer s;
		synchronized (this) {
			s = server;
			server = null;
			for (HttpExchange exchange : openStreams) exchange.close();
			openStreams.clear();
		}
		if (s != null) {
			s.stop(0);
			executor.shutdownNow();
		}
	}

	public synchronized int getPort() {
		return server != null ? server.getAddress().getPort() : requestedPort;
	}

	public String baseUrl() {
		return "http://localhost:" + getPort();
	}

	public synchronized void setMaxListeners(int max) { maxListeners = max; }
	public synchronized void setBitrate(int kbps) { bitrate = kbps; }
	public synchronized void setOnAir(boolean on) { onAir = on; }
	public synchronized void setSongTitle(String title) { songTitle = title; }
	public synchronized void setStatsPublic(boolean visible) { statsPublic = visible; }

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher m;
		try {
			// The statistics page is served to any client here, whereas a SHOUTcast v1 server
			// sends the stream instead of /7.html unless the User-Agent contains Mozilla.
			if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", statsPage());
			} else if ((m = STREAM.matcher(path)).matches()) {
				stream(exchange, m.group(1));
			} else if ((m = LIST.matcher(path)).matches()) {
				String host = exchange.getRequestHeaders().getFirst("Host");
				String base = "http://" + (host != null ? host : "localhost:" + getPort()) + "/stream/" + m.group(1);
				send(exchange, 200, m.group(2).equals("pls") ? "audio/x-scpls" : "audio/x-mpegurl",
						list(m.group(2), m.group(1), base));
			} else if ((m = FILE.matcher(path)).matches()) {
				send(exchange, 200, "audio/mpeg", recording(m.group(1)));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized byte[] statsPage() {
		String body = statsPublic
				? currentListeners + "," + (onAir ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
						+ uniqueListeners.size() + "," + bitrate + "," + songTitle
				: "<h1>Radio server</h1><p>Statistics are not public.</p>";
		return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] list(String kind, String name, String base) {
		StringBuilder b = new StringBuilder(kind.equals("pls") ? "[playlist]\n" : "#EXTM3U\n");
		for (int i = 1; i <= 2; i++) {
			if (kind.equals("pls")) b.append("File").append(i).append('=').append(base).append('-').append(i)
					.append("\nTitle").append(i).append('=').append(name).append(' ').append(i).append("\nLength")
					.append(i).append("=-1\n");
			else b.append("#EXTINF:-1,").append(name).append(' ').append(i).append('\n').append(base).append('-')
					.append(i).append('\n');
		}
		if (kind.equals("pls")) b.append("NumberOfEntries=2\nVersion=2\n");
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A recorded show: an ID3v2.3 tag whose title is the name, then about a second of silent frames. */
	private byte[] recording(String name) throws IOException {
		byte[] title = name.getBytes(StandardCharsets.ISO_8859_1);
		int frameSize = 10 + 1 + title.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (frameSize >> 7 & 0x7f), (byte) (frameSize & 0x7f)});
		out.write(new byte[] {'T', 'I', 'T', '2', 0, 0, (byte) ((title.length + 1) >> 8), (byte) (title.length + 1), 0, 0, 0});
		out.write(title);
		byte[] frame = silentFrame(128);
		for (int i = 0; i < 38; i++) out.write(frame);
		return out.toByteArray();
	}

	/** One silent MPEG-1 Layer III frame, 44.1 kHz mono: a header and all-zero side info and data. */
	private static byte[] silentFrame(int kbps) {
		int index = 9;
		for (int i = 1; i < BITRATES.length; i++) if (BITRATES[i] <= kbps) index = i;
		byte[] frame = new byte[144000 * BITRATES[index] / 44100];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) (index << 4);
		frame[3] = (byte) 0xC0;
		return frame;
	}

	private void stream(HttpExchange exchange, String name) throws IOException {
		String listener = exchange.getRemoteAddress().getAddress().getHostAddress() + " "
				+ exchange.getRequestHeaders().getFirst("User-Agent");
		int kbps;
		synchronized (this) {
			if (server == null) return;
			kbps = bitrate;
			openStreams.add(exchange);
			uniqueListeners.add(listener);
			peakListeners = Math.max(peakListeners, ++currentListeners);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", name);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(kbps));
			// This replies with an HTTP status line and ignores any Icy-MetaData request header,
			// so no icy-metaint is sent and no title blocks are mixed into the audio. A SHOUTcast
			// v1 server answers ICY 200 OK and interleaves StreamTitle metadata when the client
			// asks for it.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] frame = silentFrame(kbps);
			long bytesPerSecond = kbps * 125L, sent = 0, begin = System.nanoTime();
			while (true) {
				out.write(frame);
				sent += frame.length;
				// keep at most one second ahead of real time, as a live source would
				long ahead = sent * 1000 / bytesPerSecond - (System.nanoTime() - begin) / 1_000_000 - 1000;
				if (ahead > 0) {
					out.flush();
					Thread.sleep(ahead);
				}
			}
		} catch (IOException | InterruptedException disconnected) {
			// the client went away or the server stops
		} finally {
			synchronized (this) {
				openStreams.remove(exchange);
				currentListeners--;
			}
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	public static void main(String[] args) throws Exception {
		RadioServer radio = new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		radio.start();
		System.out.println("Radio server on " + radio.baseUrl());
		Thread.currentThread().join();
	}
}
