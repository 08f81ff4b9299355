// Stand-in for the app's server at launcher-data.example, which can't be had here; runs inside the
// JVM of a run or a test, on 127.0.0.1:80 (stubs/hosts maps the server's name there). It serves the
// template list built from the frame pictures in stubs/server/frames, each frame's picture and page,
// takes UploadFileService's upload protocol, puts the uploaded photo into the frame, and remembers
// the push ids that /blue/register.php gets.
package com.fenririo.lovely.frame.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public final class FrameServer {
	public static final String HOST = "http://launcher-data.example";
	private static final File FRAMES = new File("stubs/server/frames");

	/** The push ids registered so far. */
	public static final Set<String> registered = ConcurrentHashMap.newKeySet();
	/** Every upload command line received, in order. */
	public static final List<String> commands = new CopyOnWriteArrayList<String>();
	private static final Map<String, byte[]> held = new ConcurrentHashMap<String, byte[]>();
	private static final Map<String, byte[]> results = new ConcurrentHashMap<String, byte[]>();
	private static final AtomicInteger txIds = new AtomicInteger();
	private static HttpServer server;

	private FrameServer() {
	}

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			server.createContext("/", FrameServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The frames held, by name: one template each. */
	public static List<String> frames() {
		String[] files = FRAMES.list((dir, name) -> name.endsWith(".png"));
		Arrays.sort(files);
		List<String> names = new ArrayList<String>();
		for (String file : files) {
			names.add(file.substring(0, file.length() - 4));
		}
		return Collections.unmodifiableList(names);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] answer = null;
		if (path.equals("/blue/sapp.php")) {
			answer = list().getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/blue/register.php")) {
			String regId = query.get("regId");
			if (regId != null && !regId.isEmpty()) {
				registered.add(regId);
				answer = "OK".getBytes(StandardCharsets.UTF_8);
			}
		} else if (path.startsWith("/frames/")) {
			File frame = new File(FRAMES, path.substring(8));
			answer = frame.isFile() ? Files.readAllBytes(frame.toPath()) : null;
		} else if (path.equals("/blue/frame.php") && new File(FRAMES, query.get("id") + ".png").isFile()) {
			String frame = query.get("id");
			String page = "<html><body><h1>" + frame + "</h1><img src=\"/frames/" + frame + ".png\"></body></html>";
			if (exchange.getRequestMethod().equals("POST")) {
				page = command(frame, exchange.getRequestHeaders().getFirst("Command-Length"), body);
			}
			answer = page.getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/blue/pic.php")) {
			answer = results.get(String.valueOf(query.get("id")));
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
		exchange.close();
	}

	private static String list() {
		StringBuilder json = new StringBuilder("{\"cont\":[");
		for (String frame : frames()) {
			if (json.charAt(json.length() - 1) == '}') {
				json.append(',');
			}
			json.append("{\"img\":\"").append(HOST).append("/frames/").append(frame).append(".png\",\"url\":\"")
					.append(HOST).append("/blue/frame.php?id=").append(frame).append("\",\"name\":\"").append(frame)
					.append("\"}");
		}
		return json.append("]}").toString();
	}

	/** One upload command: the command line is Command-Length bytes long, a chunk follows it. */
	private static String command(String frame, String commandLength, byte[] body) throws IOException {
		int length = Integer.parseInt(commandLength);
		String line = new String(body, 0, length, StandardCharsets.UTF_8).trim();
		commands.add(line);
		Map<String, String> p = params(line);
		String key = p.get("FILE_NAME") + "|" + p.get("FILE_INFO");
		byte[] file = held.get(key);
		switch (String.valueOf(p.get("CMD"))) {
		case "query_file":
			return file == null ? "RES=1&STAT=0\r\n" : "RES=1&STAT=1&UPLOAD_SIZE=" + file.length + "\r\n";
		case "send_file": {
			int pos = Integer.parseInt(p.get("FILE_POS"));
			int len = Integer.parseInt(p.get("LEN"));
			int have = file == null ? 0 : file.length;
			if (pos > have || length + len > body.length) {
				return "RES=0\r\n";
			}
			byte[] grown = Arrays.copyOf(file == null ? new byte[0] : file, Math.max(have, pos + len));
			System.arraycopy(body, length, grown, pos, len);
			held.put(key, grown);
			return "RES=1\r\n";
		}
		case "upload_web": {
			BufferedImage photo = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
			if (photo == null) {
				return "RES=0\r\n";
			}
			BufferedImage framed = ImageIO.read(new File(FRAMES, frame + ".png"));
			int border = Math.min(framed.getWidth(), framed.getHeight()) / 8;
			Graphics2D g = framed.createGraphics();
			g.drawImage(photo, border, border, framed.getWidth() - 2 * border, framed.getHeight() - 2 * border, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(framed, "png", out);
			String txId = Integer.toString(txIds.incrementAndGet());
			results.put(txId, out.toByteArray());
			return "RES=1&STAT=1&FILE_SIZE=" + file.length + "&PIC_URL=" + HOST + "/blue/pic.php?id=" + txId
					+ "&TX_ID=" + txId;
		}
		default:
			return "RES=0\r\n";
		}
	}

	private static Map<String, String> params(String text) {
		Map<String, String> params = new HashMap<String, String>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}
}
