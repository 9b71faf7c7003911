/*
 * Both handlers share one map of lists keyed by game and client, and both are synchronized so a
 * submit and a toplist never interleave. A submission is stored only when the hex HMAC of the
 * rebuilt string matches its sig field. It is then inserted after every entry scoring the same or
 * higher, which keeps lists descending with ties in arrival order. Toplist looks up the game with
 * its list field and answers at most size entries.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;

import se.valranor.config.PinballConfig;

/**
 * Stand-in for the score server, on loopback. POST /submit checks the HMAC-SHA1 signature over
 * the string that ScoreSubmitter signs and stores the entry under (game, client) with a new
 * identifier; POST /toplist answers the highest entries of (game, list) as XML.
 */
public class ScoreServer {
	private static class Entry {
		final String name;
		final long score;
		final int identifier;

		Entry(String name, long score, int identifier) {
			this.name = name;
			this.score = score;
			this.identifier = identifier;
		}
	}

	private final HttpServer http;
	private final int size;
	private final Key key;
	private final Map<String, List<Entry>> lists = new HashMap<String, List<Entry>>();
	private int identifiers;

	/** A server on the loopback port whose lists hold size entries, checking signatures with key. */
	public ScoreServer(int port, int size, Key key) throws IOException {
		this.size = size;
		this.key = key;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/submit", this::submit);
		http.createContext("/toplist", this::toplist);
		http.start();
	}

	/** Starts the server on the port given, or on the port of PinballConfig's address. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : URI.create(PinballConfig.nena_submit_uri).getPort();
		new ScoreServer(port, 10, PinballConfig.nenaSigKey);
		System.out.println("Score server on loopback port " + port);
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void submit(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String game = form.get("game"), client = form.get("client"), score = form.get("score");
		String signed = "score=" + score + "&name=" + URLEncoder.encode(form.get("name"), "utf-8").replace("+", "%20")
				+ "&game=" + game + "&client=" + client;
		if (!hex(signed).equals(form.get("sig"))) {
			answer(exchange, 403, "bad signature");
			return;
		}
		List<Entry> list = lists.computeIfAbsent(game + "/" + client, k -> new ArrayList<Entry>());
		Entry entry = new Entry(form.get("name"), Long.parseLong(score), ++identifiers);
		int at = 0;
		while (at < list.size() && list.get(at).score >= entry.score)
			at++;
		list.add(at, entry);
		answer(exchange, 200, "<submitted identifier=\"" + entry.identifier + "\"/>");
	}

	private synchronized void toplist(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		StringBuilder xml = new StringBuilder("<toplist size=\"" + size + "\">");
		List<Entry> list = lists.getOrDefault(form.get("game") + "/" + form.get("list"), new ArrayList<Entry>());
		for (Entry e : list.subList(0, Math.min(size, list.size())))
			xml.append("<entry name=\"").append(escape(e.name)).append("\" score=\"").append(e.score)
					.append("\" identifier=\"").append(e.identifier).append("\"/>");
		answer(exchange, 200, xml.append("</toplist>").toString());
	}

	private String hex(String signed) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			body.write(buf, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
