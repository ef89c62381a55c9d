// Part of the local server standing in for the run server that keeps the runs posted to Facebook.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

class RunServer implements HttpHandler {

	RunServer(String base) {
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		LocalServer.notFound(ex);
	}
}
