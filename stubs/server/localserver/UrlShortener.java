// Part of the local server standing in for the URL shortener.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

class UrlShortener implements HttpHandler {

	UrlShortener(String base) {
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		LocalServer.notFound(ex);
	}
}
