// Part of the local server standing in for the timing portal (accounts, registration, results, participants, certificates).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

class TimingPortal implements HttpHandler {

	TimingPortal(File data, String base) {
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		LocalServer.notFound(ex);
	}
}
