// Part of the local server standing in for the Facebook graph (friends, places, posts): me/friends
// and search?type=place answer from the data files (friends.json, places.json with positions);
// me/spstest:run (a run action) and dialog/stream.publish (a post) store what they are sent and
// answer its id; GET me/spstest:run and me/feed list them, newest first.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Graph implements HttpHandler {

	private final File data;
	private final List<Map<String, Object>> stored = new ArrayList<Map<String, Object>>();

	Graph(File data) {
		this.data = data;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/graph/".length());
		Map<String, String> params = LocalServer.params(LocalServer.query(ex));
		if (ex.getRequestMethod().equals("POST")) {
			params.putAll(LocalServer.params(LocalServer.body(ex)));
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (path.equals("dialog/stream.publish")) {
			// the dialog signs in on its own page, so it needs no token here
			Map<String, Object> post = new LinkedHashMap<String, Object>();
			post.put("attachment", params.get("attachment"));
			answer.put("post_id", store("feed", post));
		} else if (params.getOrDefault("access_token", "").isEmpty()) {
			error(ex, "An active access token must be used to query information about the current user.");
			return;
		} else if (path.equals("me/friends")) {
			answer.put("data", list("friends.json"));
		} else if (ex.getRequestMethod().equals("GET") && (path.equals("me/feed") || path.equals("me/spstest:run"))) {
			List<Object> listed = new ArrayList<Object>();
			synchronized (stored) {
				for (Map<String, Object> o : stored) {
					if (o.get("type").equals(path.substring(3))) {
						listed.add(0, o);
					}
				}
			}
			answer.put("data", listed);
		} else if (path.equals("search") && "place".equals(params.get("type"))) {
			String[] center = params.getOrDefault("center", "").split(",");
			double distance;
			try {
				distance = Double.parseDouble(params.get("distance"));
				answer.put("data", near(Double.parseDouble(center[0]), Double.parseDouble(center[1]), distance));
			} catch (RuntimeException e) {
				error(ex, "(#100) center and distance must be given");
				return;
			}
		} else if (path.equals("me/spstest:run") && ex.getRequestMethod().equals("POST")) {
			String problem = runProblem(params);
			if (problem != null) {
				error(ex, problem);
				return;
			}
			Map<String, Object> run = new LinkedHashMap<String, Object>(params);
			run.remove("access_token");
			run.remove("format");
			answer.put("id", store("spstest:run", run));
		} else {
			error(ex, "(#803) Unknown path: " + path);
			return;
		}
		LocalServer.send(ex, 200, "application/json", Json.write(answer));
	}

	/** what a run action lacks or names wrongly (tagged people not friends, an unknown place), or null. */
	private String runProblem(Map<String, String> params) throws IOException {
		if (!params.getOrDefault("training_session", "").matches("https?://.+")) {
			return "(#100) training_session must be the URL of a run";
		}
		List<String> friends = ids(list("friends.json"));
		for (String tag : params.getOrDefault("tags", "").split(",")) {
			if (!tag.isEmpty() && !friends.contains(tag)) {
				return "(#100) Only friends can be tagged: " + tag;
			}
		}
		if (params.containsKey("place") && !ids(list("places.json")).contains(params.get("place"))) {
			return "(#100) Unknown place: " + params.get("place");
		}
		return null;
	}

	/** the places within distance metres of the position, nearest first. */
	private List<Object> near(final double lat, final double lng, double distance) throws IOException {
		List<Object> out = new ArrayList<Object>();
		for (Object o : list("places.json")) {
			Map<?, ?> p = (Map<?, ?>) o;
			if (metres(lat, lng, p) <= distance) {
				out.add(p);
			}
		}
		out.sort(Comparator.comparingDouble(p -> metres(lat, lng, (Map<?, ?>) p)));
		return out;
	}

	private static double metres(double lat, double lng, Map<?, ?> place) {
		Map<?, ?> at = (Map<?, ?>) place.get("location");
		double lat2 = Math.toRadians(((Number) at.get("latitude")).doubleValue());
		double lat1 = Math.toRadians(lat);
		double dLng = Math.toRadians(((Number) at.get("longitude")).doubleValue() - lng);
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private String store(String type, Map<String, Object> object) {
		synchronized (stored) {
			String id = "9" + (1000 + stored.size());
			object.put("id", id);
			object.put("type", type);
			stored.add(object);
			return id;
		}
	}

	private List<?> list(String file) throws IOException {
		return (List<?>) Json.read(new File(data, file));
	}

	private static List<String> ids(List<?> list) {
		String[] ids = new String[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = (String) ((Map<?, ?>) list.get(i)).get("id");
		}
		return Arrays.asList(ids);
	}

	private static void error(HttpExchange ex, String message) throws IOException {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("message", message);
		error.put("type", "OAuthException");
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("error", error);
		LocalServer.send(ex, 400, "application/json", Json.write(answer));
	}
}
