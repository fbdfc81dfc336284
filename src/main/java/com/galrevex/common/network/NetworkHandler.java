/*
 * Fetches an XML feed on a single worker thread and turns it into nested maps, then downloads the
 * pictures named in its items. On success it stores the maps and broadcasts
 * NETWORK_REQUEST_COMPLETE; on failure it stores the exception text and broadcasts
 * NETWORK_REQUEST_ERROR. Receivers read the outcome back through getData, getRequestToProcess and
 * getLastError, and read pictures through getImage. One thread serves every request in order, so
 * each request sees the data and picture cache left by the one before. setContext must run before
 * the first request.
 */
package com.galrevex.common.network;

import android.content.*;
import android.graphics.*;

import com.galrevex.common.*;
import com.galrevex.common.windows.*;

import org.w3c.dom.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import javax.xml.parsers.*;

/** Reads the feeds on one background thread and broadcasts the outcome. */
public class NetworkHandler {
	public static String Market_URL, Lookup_URL, providerName;
	/**
	 * Having a single thread means requests finish one at a time in the order they were submitted.
	 * The tests also queue empty tasks here to wait for pending requests.
	 */
	public static final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * The picture cache is keyed by URL string. Entries are only ever added, so each URL is
	 * downloaded at most once per process.
	 */
	static final Map<String, Bitmap> images = new HashMap<>();
	static final NetworkHandler instance = new NetworkHandler();
	static String statsURL;

	Context context;
	Map<String, Object> data;
	int requestToProcess;
	String lastError;

	public static NetworkHandler getInstance() { return instance; }

	public static Bitmap getImage(Object url) { return images.get(url); }

	public void setContext(Context context) { this.context = context; }

	public int getRequestToProcess() { return requestToProcess; }

	public String getLastError() { return lastError; }

	public Map<String, Object> getData() { return data; }

	public void makeRequest(int code, String url) {
		// The progress broadcast is sent on the caller's thread before the work is queued. An
		// empty url sends no progress broadcast.
		if (url.length() > 0) context.sendBroadcast(new Intent("START_PROGRESS_BAR"));
		worker.execute(() -> {
			try {
				// An empty url skips the fetch and re-runs the picture step over the data kept
				// from the previous request.
				if (url.length() > 0) {
					InputStream in = open(url);
					Map<String, Object> page = read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
					in.close();
					// Only code 0 records the provider's home link, name and stats URL from the
					// root element's attributes.
					if (code == 0) {
						HomePage.link = (String) page.get("home");
						providerName = (String) page.get("name");
						statsURL = (String) page.get("stats");
					}
					// data is replaced before the pictures are downloaded. If a download then
					// fails, getData already returns the new page while getRequestToProcess still
					// holds the previous code.
					data = page;
				}
				List<Object> named = new ArrayList<>((List<?>) data.get("items"));
				// The root map is added after its items, so a picture named on the root element
				// itself is downloaded too.
				named.add(data);
				for (Object m : named) {
					// Codes 2 and 14 take the picture URL from "icon" and all other codes from
					// "url". Code 6 downloads nothing, and a map without the key is skipped.
					String picture = (String) ((Map<?, ?>) m).get(code == 2 || code == 14 ? "icon" : "url");
					if (code != 6 && picture != null && !images.containsKey(picture))
						images.put(picture, BitmapFactory.decodeStream(open(picture)));
				}
				// The code is set before the broadcast, so a receiver reads this request's code.
				requestToProcess = code;
				context.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
				// Code 15 additionally asks receivers to show provider selection.
				if (code == 15) context.sendBroadcast(new Intent("SELECT_NEWS_PROVIDER"));
			} catch (Exception e) {
				lastError = e.toString();
				context.sendBroadcast(new Intent("NETWORK_REQUEST_ERROR"));
			}
		});
	}

	public void hitStatsURL() {
		// This does nothing until a code-0 response has supplied a stats URL. When it runs, it is
		// queued behind pending requests, its response is closed unread, and IO errors are
		// ignored.
		if (statsURL != null) worker.execute(() -> {
			try { open(statsURL).close(); } catch (IOException e) { }
		});
	}

	static InputStream open(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// Every fetch, picture downloads included, carries the bundle id, bundle version and
		// client id taken from Globals.
		connection.setRequestProperty("X-BUNDLE-ID", Globals.X_BUNDLE_ID);
		connection.setRequestProperty("X-BUNDLE-VERSION", Globals.X_BUNDLE_VERSION);
		connection.setRequestProperty("CLIENTID", Globals.CLIENTID);
		return connection.getInputStream();
	}

	/** a feed element's attributes, its children as "items", its text as "text" */
	static Map<String, Object> read(Element element) {
		Map<String, Object> map = new HashMap<>();
		List<Map<String, Object>> items = new ArrayList<>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element) items.add(read((Element) child));
		// These two keys are put after the attributes, so an attribute named "items" or "text" is
		// overwritten. The text is the element's whole trimmed text content, descendants included.
		// For example, <item title="A"><p>Hi</p></item> gives {title=A, items=[{items=[],
		// text=Hi}], text=Hi}.
		map.put("items", items);
		map.put("text", element.getTextContent().trim());
		return map;
	}
}
