// Part of the local server standing in for the Facebook graph (friends, places, posts).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

class Graph implements HttpHandler {

	Graph(File data) {
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		LocalServer.notFound(ex);
	}
}
