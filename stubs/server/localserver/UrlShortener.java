// Part of the local server standing in for the URL shortener: api-create.php?url=<long url>
// answers a short url (plain text) and keeps the pair; the short url redirects to the long one.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class UrlShortener implements HttpHandler {

	private final String base;
	/**
	 * Pairs are kept only in memory and are lost at restart, unlike TinyURL's lasting links.
	 */
	private final List<String> longUrls = new ArrayList<String>();

	UrlShortener(String base) {
		this.base = base;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/tinyurl/".length());
		if (name.equals("api-create.php")) {
			String url = LocalServer.params(LocalServer.query(ex)).get("url");
			if (url == null || !url.matches("(?i)https?://.+|market://.+")) {
				LocalServer.send(ex, 400, "text/plain", "Error");
				return;
			}
			int code;
			synchronized (longUrls) {
				code = longUrls.indexOf(url);
				if (code < 0) {
					longUrls.add(url);
					code = longUrls.size() - 1;
				}
			}
			LocalServer.send(ex, 200, "text/plain", base + Integer.toString(code + 1000, 36));
			return;
		}
		String url = null;
		try {
			int code = Integer.parseInt(name, 36) - 1000;
			synchronized (longUrls) {
				url = code >= 0 && code < longUrls.size() ? longUrls.get(code) : null;
			}
		} catch (NumberFormatException e) {
			// not a short url
		}
		if (url == null) {
			LocalServer.notFound(ex);
			return;
		}
		ex.getResponseHeaders().set("Location", url);
		LocalServer.send(ex, 301, null, new byte[0]);
	}
}
