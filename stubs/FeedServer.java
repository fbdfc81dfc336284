package stubs;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

/** Stand-in for the station's feed server: serves stubs/feed on localhost:8765, records the paths asked for, answers the market lookup. */
public class FeedServer {
	public static final List<String> hits = new CopyOnWriteArrayList<>();
	static final Path FEED = Paths.get("stubs/feed");

	public static void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			hits.add(uri.getPath());
			Path file = FEED.resolve(uri.getPath().substring(1));
			byte[] body = uri.getPath().equals("/lookup") ? lookup(uri.getRawQuery()).getBytes(StandardCharsets.UTF_8)
					: Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/** the markets whose name or zip holds q, or within a degree of lat and lng */
	static String lookup(String query) throws IOException {
		String[] asked = URLDecoder.decode(query, StandardCharsets.UTF_8).split("[=&]");
		String found = "<markets>";
		for (String m : Files.readAllLines(FEED.resolve("markets.xml")))
			if (m.contains("<market ") && (asked[0].equals("q")
					? (value(m, "name") + " " + value(m, "zip")).toLowerCase().contains(asked[1].toLowerCase())
					: Math.abs(Double.parseDouble(value(m, "lat")) - Double.parseDouble(asked[1])) <= 1
							&& Math.abs(Double.parseDouble(value(m, "lng")) - Double.parseDouble(asked[3])) <= 1))
				found += m;
		return found + "</markets>";
	}

	static String value(String element, String name) {
		return element.replaceAll(".* " + name + "=\"([^\"]*)\".*", "$1");
	}
}
