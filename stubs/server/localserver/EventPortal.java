// Part of the local server standing in for the event portal (event list, details, infos, routes, galleries, images).
// Serves from stubs/data/events: events.json (every event, its dates as days from the day the server
// starts), images/ and routes/ (KML). The XML is written in the formats the app's parsers read:
//   all_events.xml                         <events><event><id/><title/><date/><url/><thumbnail/><id_meeting/><link/></event>...
//   events/{id}/event.xml                  <event><title/><description/><link/><end_date/><signup_deadline/>
//                                          <gallery_available/><races><race>...</race></races><meetingURL>...</meetingURL></event>
//   events/{id}/info/infos_and_dates.xml   <infos><info><title/><text/></info>...</infos> (HTML bodies)
//   events/{id}/info/terms_and_conditions.xml  the same
//   events/{id}/info/partner.xml           <partners><partner><name/><picture/></partner>...</partners>
//   events/{id}/info/plan.xml              <kml_files><kml_file><url/><description/></kml_file>...</kml_files>
//   events/{id}/routes/{file}.kml          the event's KML files
//   events/{id}/galerie.xml                <gallery_items><gallery_item><picture/><thumbnail/></gallery_item>...
//                                          (only events with a gallery; the app scales the thumbnails itself)
//   images/{file}                          list thumbnails, gallery pictures, partner logos
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class EventPortal implements HttpHandler {

	private static final Pattern EVENT_FILE = Pattern.compile("events/(\\d+)/(event\\.xml|galerie\\.xml|info/[a-z_]+\\.xml|routes/[\\w.-]+\\.kml)");

	private final File data;
	private final String base;
	private final LocalDate today = LocalDate.now();
	private final Map<Long, Map<String, Object>> events = new LinkedHashMap<Long, Map<String, Object>>();

	@SuppressWarnings("unchecked")
	EventPortal(File data, String base) throws IOException {
		this.data = data;
		this.base = base;
		for (Object o : (List<Object>) ((Map<String, Object>) Json.read(new File(data, "events.json"))).get("events")) {
			Map<String, Object> e = (Map<String, Object>) o;
			events.put((Long) e.get("id"), e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/sport/laufsport/".length());
		if (name.equals("all_events.xml")) {
			xml(ex, list());
			return;
		}
		if (name.matches("images/[\\w.-]+")) {
			file(ex, new File(data, name));
			return;
		}
		Matcher m = EVENT_FILE.matcher(name);
		Map<String, Object> e = m.matches() ? events.get(Long.valueOf(m.group(1))) : null;
		String part = e == null ? "" : m.group(2);
		if (part.equals("event.xml")) {
			xml(ex, detail(e));
		} else if (part.equals("info/infos_and_dates.xml")) {
			xml(ex, infos(e, "infos"));
		} else if (part.equals("info/terms_and_conditions.xml")) {
			xml(ex, infos(e, "terms"));
		} else if (part.equals("info/partner.xml")) {
			xml(ex, partners(e));
		} else if (part.equals("info/plan.xml")) {
			xml(ex, plan(e));
		} else if (part.startsWith("routes/") && kmls(e).contains(part.substring("routes/".length()))) {
			file(ex, new File(data, part));
		} else if (part.equals("galerie.xml") && e.get("gallery") != null) {
			xml(ex, gallery(e));
		} else {
			LocalServer.notFound(ex);
		}
	}

	private String list() {
		StringBuilder out = new StringBuilder("<events>");
		for (Map<String, Object> e : events.values()) {
			out.append("<event>");
			add(out, "id", e.get("id"));
			add(out, "title", e.get("title"));
			add(out, "date", date(e.get("date")));
			add(out, "url", base + "events/" + e.get("id") + "/event.xml");
			add(out, "thumbnail", base + "images/" + e.get("thumbnail"));
			add(out, "id_meeting", e.get("meeting"));
			add(out, "link", e.get("link"));
			out.append("</event>");
		}
		return out.append("</events>").toString();
	}

	@SuppressWarnings("unchecked")
	private String detail(Map<String, Object> e) {
		StringBuilder out = new StringBuilder("<event>");
		add(out, "title", e.get("title"));
		add(out, "description", e.get("description"));
		add(out, "link", e.get("link"));
		add(out, "end_date", date(e.get("end")));
		add(out, "signup_deadline", date(e.get("deadline")));
		add(out, "gallery_available", e.get("gallery") != null);
		out.append("<races>");
		for (Map<String, Object> r : (List<Map<String, Object>>) e.get("races")) {
			out.append("<race>");
			add(out, "id_race", r.get("id"));
			add(out, "race_description", r.get("description"));
			add(out, "short_description", r.get("short"));
			out.append("</race>");
		}
		out.append("</races><meetingURL>");
		add(out, "signupURL", e.get("signupURL"));
		add(out, "resultsURL", e.get("resultsURL"));
		add(out, "participantsURL", e.get("participantsURL"));
		return out.append("</meetingURL></event>").toString();
	}

	@SuppressWarnings("unchecked")
	private String infos(Map<String, Object> e, String key) {
		StringBuilder out = new StringBuilder("<infos>");
		for (Map<String, Object> i : (List<Map<String, Object>>) e.get(key)) {
			out.append("<info>");
			add(out, "title", i.get("title"));
			add(out, "text", i.get("text"));
			out.append("</info>");
		}
		return out.append("</infos>").toString();
	}

	@SuppressWarnings("unchecked")
	private String partners(Map<String, Object> e) {
		StringBuilder out = new StringBuilder("<partners>");
		for (Map<String, Object> p : (List<Map<String, Object>>) e.get("partners")) {
			out.append("<partner>");
			add(out, "name", p.get("name"));
			add(out, "picture", base + "images/" + p.get("picture"));
			out.append("</partner>");
		}
		return out.append("</partners>").toString();
	}

	@SuppressWarnings("unchecked")
	private String plan(Map<String, Object> e) {
		StringBuilder out = new StringBuilder("<kml_files>");
		for (Map<String, Object> r : (List<Map<String, Object>>) e.get("routes")) {
			out.append("<kml_file>");
			add(out, "url", base + "events/" + e.get("id") + "/routes/" + r.get("kml"));
			add(out, "description", r.get("description"));
			out.append("</kml_file>");
		}
		return out.append("</kml_files>").toString();
	}

	/** the names of the event's KML files. */
	@SuppressWarnings("unchecked")
	private static List<Object> kmls(Map<String, Object> e) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> r : (List<Map<String, Object>>) e.get("routes")) {
			out.add(r.get("kml"));
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private String gallery(Map<String, Object> e) {
		StringBuilder out = new StringBuilder("<gallery_items>");
		for (Object picture : (List<Object>) e.get("gallery")) {
			out.append("<gallery_item>");
			add(out, "picture", base + "images/" + picture);
			add(out, "thumbnail", base + "images/" + picture);
			out.append("</gallery_item>");
		}
		return out.append("</gallery_items>").toString();
	}

	/** [days from today, "HH:mm"] as the app's "yyyy-MM-dd HH:mm:ss", or null. */
	private String date(Object value) {
		if (value == null) {
			return null;
		}
		List<?> d = (List<?>) value;
		return today.plusDays((Long) d.get(0)) + " " + d.get(1) + ":00";
	}

	/** appends the element with its text escaped; a null value leaves the element out. */
	private static void add(StringBuilder out, String name, Object value) {
		if (value != null) {
			String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			out.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
		}
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		LocalServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
	}

	private static void file(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			LocalServer.notFound(ex);
			return;
		}
		String type = f.getName().endsWith(".png") ? "image/png"
				: f.getName().endsWith(".kml") ? "application/vnd.google-earth.kml+xml" : "image/jpeg";
		LocalServer.send(ex, 200, type, LocalServer.readAll(new FileInputStream(f)));
	}
}
