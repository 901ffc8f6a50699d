/*
 * Serves a made-up station list, image and streams from files under stubs/data, not a real station
 * server; each request runs on a pool thread and is logged in requests first.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Stand-in (see README) for the station list and stream server, on this machine's loopback:
 * /list sends the list of stubs/data/stations.xml as the password-protected zip that RadioList
 * unpacks (/list/truncated the same list cut off inside its first genre), /img/... the channels'
 * image, and /stream/NAME/QUALITY an audio stream with ICY StreamTitle metadata ("NAME - Song N",
 * a new song every 2 s). The list's addresses point back at this server.
 */
public class StubServer {

	public static final String ZIP_PASSWORD = "ZIP_PASSWORD";
	public static final String LIST_ENTRY = "radiolist_new.xml";
	private static final int META_INT = 1024;
	// A stream ends by itself after this many blocks of 100 ms.
	private static final int MAX_BLOCKS = 3000;

	public final String base;
	// The path and query of each request so far.
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final HttpServer server;

	public StubServer(int port) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (IOException | InterruptedException e) {
				// the client went away
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	// The station list, its addresses pointing at this server.
	public String list() throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs/data/stations.xml")), StandardCharsets.UTF_8).replace("{base}", base);
	}

	private void handle(HttpExchange exchange) throws IOException, InterruptedException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestURI().toString());
		if (path.equals("/list")) {
			send(exchange, zip(list()));
		} else if (path.equals("/list/truncated")) {
			send(exchange, zip(list().substring(0, list().indexOf("</genre>"))));
		} else if (path.startsWith("/img/")) {
			send(exchange, Files.readAllBytes(Paths.get("stubs/data/logo.png")));
		} else if (path.startsWith("/stream/")) {
			stream(exchange, path.split("/")[2], "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")));
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	private void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private byte[] zip(String list) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(EncryptionMethod.AES);
		parameters.setFileNameInZip(LIST_ENTRY);
		try (ZipOutputStream zip = new ZipOutputStream(bytes, ZIP_PASSWORD.toCharArray())) {
			zip.putNextEntry(parameters);
			zip.write(list.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	private void stream(HttpExchange exchange, String name, boolean withMetadata) throws IOException, InterruptedException {
		exchange.getResponseHeaders().add("Content-Type", "audio/aacp");
		exchange.getResponseHeaders().add("icy-name", name);
		if (withMetadata) {
			exchange.getResponseHeaders().add("icy-metaint", String.valueOf(META_INT));
		}
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		for (int block = 0; block < MAX_BLOCKS; block++) {
			// The audio is all zero bytes, not AAC frames as a real stream carries.
			out.write(new byte[META_INT]);
			if (withMetadata) {
				// An ICY metadata block: its length in 16-byte units, then the text; 0 when the song is the same.
				byte[] text = block % 20 != 0 ? new byte[0]
						: ("StreamTitle='" + name + " - Song " + (block / 20 + 1) + "';").getBytes(StandardCharsets.UTF_8);
				byte[] meta = new byte[(text.length + 15) / 16 * 16];
				System.arraycopy(text, 0, meta, 0, text.length);
				out.write(meta.length / 16);
				out.write(meta);
			}
			out.flush();
			Thread.sleep(100);
		}
	}
}
