// Part of the local server standing in for the event portal (event list, details, infos, routes, galleries, images).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

class EventPortal implements HttpHandler {

	EventPortal(File data, String base) {
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		LocalServer.notFound(ex);
	}
}
