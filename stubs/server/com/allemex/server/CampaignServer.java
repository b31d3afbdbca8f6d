/* Stand-in for the Buzz campaign server, which can't be had here. It answers ResponseSync's POST
 * {"securityInfo":{"ClientId":…,"CenterId":…,"Username":…,"Password":…}} with {"data":[…]}: the campaigns
 * of that account in campaigns.tsv (one campaign a row; the columns after Username and Password are its fields).
 * Unknown credentials get 401 and a body it can't read 400, both with no data.
 * Start from the project's root: java stubs/server/com/allemex/server/CampaignServer.java [port [campaigns file]] */
package com.allemex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CampaignServer {
	public static final int PORT = 8642;

	public static HttpServer start(int port, Path campaigns) throws IOException {
		List<String> rows = Files.readAllLines(campaigns, StandardCharsets.UTF_8);
		String[] columns = rows.get(0).split("\t");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String username = field(body, "Username");
			String password = field(body, "Password");
			if (username == null || password == null) {
				answer(exchange, 400, "");
				return;
			}
			StringBuilder data = new StringBuilder();
			boolean known = false;
			for (String row : rows.subList(1, rows.size())) {
				String[] values = row.split("\t", -1);
				if (values.length < 2 || !values[0].equals(username) || !values[1].equals(password)) {
					continue;
				}
				known = true;
				data.append(data.length() == 0 ? "{" : ",{");
				for (int c = 2; c < columns.length; c++) {
					data.append(c == 2 ? "" : ",").append(quote(columns[c])).append(':').append(quote(c < values.length ? values[c] : ""));
				}
				data.append('}');
			}
			answer(exchange, known ? 200 : 401, known ? "{\"data\":[" + data + "]}" : "");
		});
		server.start();
		return server;
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port, Path.of(args.length > 1 ? args[1] : "stubs/server/campaigns.tsv"));
		System.out.println("Campaign server stand-in on http://localhost:" + port + "/");
	}
}
