// Part of the local server standing in for the run server that keeps the runs posted to Facebook:
// POST run (JSON) asks for Basic credentials, stores the run and answers its URL; GET run/<n>
// answers the stored run (what Facebook reads behind the posted URL).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

class RunServer implements HttpHandler {

	/** the account the app posts with (its placeholder credentials). */
	private static final String ACCOUNT = "Basic "
			+ Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes(StandardCharsets.UTF_8));

	private final String base;
	private final List<String> runs = new ArrayList<String>();

	RunServer(String base) {
		this.base = base;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/runs/".length());
		String body = LocalServer.body(ex);
		if (name.equals("run") && ex.getRequestMethod().equals("POST")) {
			if (!ACCOUNT.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"runs\"");
				LocalServer.send(ex, 401, "text/plain", "Unauthorized");
				return;
			}
			Object run;
			try {
				run = Json.parse(body);
			} catch (IllegalArgumentException e) {
				run = null;
			}
			if (!(run instanceof Map) || !(((Map<?, ?>) run).get("route") instanceof List)
					|| !(((Map<?, ?>) run).get("duration") instanceof Long)) {
				LocalServer.send(ex, 400, "text/plain", "no run");
				return;
			}
			int n;
			synchronized (runs) {
				runs.add(Json.write(run));
				n = runs.size();
			}
			LocalServer.send(ex, 200, "text/plain", base + "run/" + n);
			return;
		}
		String run = null;
		if (name.matches("run/[1-9][0-9]{0,8}")) {
			int n = Integer.parseInt(name.substring(4));
			synchronized (runs) {
				run = n <= runs.size() ? runs.get(n - 1) : null;
			}
		}
		if (run == null) {
			LocalServer.notFound(ex);
			return;
		}
		LocalServer.send(ex, 200, "application/json", run);
	}
}
