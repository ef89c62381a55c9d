// Part of the local server standing in for the timing portal (accounts, registration, results, participants, certificates).
// Data (stubs/data/mika): accounts.json (the portal's accounts), meetings.json (meetings with their
// races and fees), runners.csv (everyone registered for a race, with the times of those who
// finished), countries.json, forms.json (the fields of the account and registration forms, the
// extras, vouchers and card types). Accounts created and registrations finished are kept in memory.
//   ah/rest/appapi/weblogin/login, weblogin/lostpassword, meetinginfo/myparticipations, myresults
//   sps/SportsProPortal/rest/appapi/meetinginfo/results, participations (search by race, term, page)
//   sps/SportsProPortal/rest/appapi/weblogin/create/form, create/commit
//   sps/SportsProPortal/rest/appapi/singleregistration/step1..step7
//   api-sps/singleregistration/countries
//   api-sps/meetinginfo/certificate/<idMeeting>/<idParticipant>/jpg (answers the image's Location)
// Account calls take the login from the Authorization header ("Basic " + base64 of
// "apiVersion=1;apiKey=<key>;<user>:<password>") or else from the body's webLogin.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

class TimingPortal implements HttpHandler {

	private static final String APPAPI = "sps/SportsProPortal/rest/appapi/";
	private static final String CERTIFICATE = "api-sps/meetinginfo/certificate/";
	private static final String[] STEPS = { "step2", "step4", "step5", "step6", "step7" };

	// columns of runners.csv
	private static final int RACE = 0, STARTNO = 1, LASTNAME = 2, FIRSTNAME = 3, NATIONALITY = 4, CITY = 5,
			BIRTHYEAR = 6, AGEGROUP = 7, NET = 8, GROSS = 9, ACCOUNT = 10;

	private final String base;
	private final List<Map<String, Object>> accounts;
	private final Map<String, Object> meetings;
	private final Map<String, Object> forms;
	private final List<Object> countries;
	private final List<String[]> runners = new ArrayList<String[]>();

	@SuppressWarnings("unchecked")
	TimingPortal(File data, String base) throws IOException {
		this.base = base;
		accounts = (List<Map<String, Object>>) Json.read(new File(data, "accounts.json"));
		meetings = (Map<String, Object>) Json.read(new File(data, "meetings.json"));
		forms = (Map<String, Object>) Json.read(new File(data, "forms.json"));
		countries = list(((Map<String, Object>) Json.read(new File(data, "countries.json"))).get("items"));
		for (String line : Files.readAllLines(new File(data, "runners.csv").toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				runners.add(line.split(";", -1));
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/mika/".length());
		try {
			if (path.startsWith("ah/rest/appapi/")) {
				account(ex, path.substring("ah/rest/appapi/".length()), body(ex));
			} else if (path.equals(APPAPI + "meetinginfo/results")) {
				json(ex, 200, map("results", search(body(ex), true)));
			} else if (path.equals(APPAPI + "meetinginfo/participations")) {
				json(ex, 200, map("participations", search(body(ex), false)));
			} else if (path.equals(APPAPI + "weblogin/create/form")) {
				json(ex, 200, map("fields", forms.get("account")));
			} else if (path.equals(APPAPI + "weblogin/create/commit")) {
				json(ex, 200, createAccount(body(ex)));
			} else if (path.startsWith(APPAPI + "singleregistration/")) {
				registration(ex, path.substring((APPAPI + "singleregistration/").length()), body(ex));
			} else if (path.equals("api-sps/singleregistration/countries")) {
				json(ex, 200, map("items", countries));
			} else if (path.startsWith(CERTIFICATE)) {
				certificate(ex, path.substring(CERTIFICATE.length()).split("/"));
			} else {
				LocalServer.notFound(ex);
			}
		} catch (IllegalArgumentException | ClassCastException e) {
			LocalServer.send(ex, 400, "text/plain", "bad request: " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------------
	// accounts
	// ------------------------------------------------------------------------

	private void account(HttpExchange ex, String call, Map<String, Object> body) throws IOException {
		if (call.equals("weblogin/lostpassword")) {
			String username = text(body.get("username"));
			List<Object> validated = new ArrayList<Object>();
			if (username.isEmpty()) {
				validated.add(error("username", "Benutzername ist ein Pflichtfeld."));
			} else if (findAccount(username) == null) {
				validated.add(error("username", "Zu diesem Benutzernamen ist kein Konto bekannt."));
			}
			json(ex, 200, map("validated", validated));
			return;
		}
		String[] login = login(ex.getRequestHeaders().getFirst("Authorization"), body);
		Map<String, Object> account = login == null ? null : checkLogin(login[0], login[1]);
		if (account == null) {
			json(ex, 401, map("loggedIn", false));
		} else if (call.equals("weblogin/login")) {
			json(ex, 200, map("loggedIn", true));
		} else if (call.equals("meetinginfo/myparticipations")) {
			List<Object> out = new ArrayList<Object>();
			for (String[] r : runners(login[0])) {
				if (r[NET].isEmpty()) {
					Map<String, Object> p = map("idMeeting", meetingOf(r[RACE]));
					p.put("idParticipant", participant(r));
					p.put("raceTitle", raceTitle(r[RACE]));
					out.add(p);
				}
			}
			json(ex, 200, map("participations", out));
		} else if (call.equals("meetinginfo/myresults")) {
			List<Object> out = new ArrayList<Object>();
			for (String[] r : runners(login[0])) {
				if (!r[NET].isEmpty()) {
					out.add(result(r));
				}
			}
			json(ex, 200, map("results", out));
		} else {
			LocalServer.notFound(ex);
		}
	}

	/** user and password from the Authorization header, else from the body's webLogin; null if malformed. */
	private static String[] login(String authorization, Map<String, Object> body) {
		if (authorization == null) {
			Map<String, Object> webLogin = object(body.get("webLogin"));
			return new String[] { text(webLogin.get("username")), text(webLogin.get("password")) };
		}
		if (!authorization.startsWith("Basic ")) {
			return null;
		}
		String auth = new String(Base64.getMimeDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
		String[] parts = auth.split(";", 3);
		if (parts.length < 3 || !parts[0].startsWith("apiVersion=") || !parts[1].startsWith("apiKey=")
				|| parts[2].indexOf(':') < 0) {
			return null;
		}
		return parts[2].split(":", 2);
	}

	private Map<String, Object> findAccount(String username) {
		synchronized (accounts) {
			for (Map<String, Object> a : accounts) {
				if (text(a.get("username")).equalsIgnoreCase(username)) {
					return a;
				}
			}
		}
		return null;
	}

	private Map<String, Object> checkLogin(String username, String password) {
		Map<String, Object> a = username.isEmpty() ? null : findAccount(username);
		return a != null && text(a.get("password")).equals(password) ? a : null;
	}

	private Map<String, Object> createAccount(Map<String, Object> body) {
		List<Object> fields = list(forms.get("account"));
		Map<String, String> values = values(body);
		List<Object> validated = validate(fields, values);
		if (validated.isEmpty() && findAccount(values.get("username")) != null) {
			validated.add(error("username", "Dieser Benutzername ist bereits vergeben."));
		}
		if (validated.isEmpty()) {
			Map<String, Object> account = new LinkedHashMap<String, Object>();
			for (Object f : fields) {
				String name = text(object(f).get("name"));
				account.put(name, text(values.get(name)));
			}
			synchronized (accounts) {
				accounts.add(account);
			}
		}
		Map<String, Object> out = map("validated", validated);
		out.put("accountCreated", validated.isEmpty());
		return out;
	}

	// ------------------------------------------------------------------------
	// results and participants
	// ------------------------------------------------------------------------

	/** a race's finishers by place (results) or all its runners by name, filtered by the search term, one page. */
	private List<Object> search(Map<String, Object> body, boolean results) {
		String race = text(body.get("idRace"));
		String[] terms = text(body.get("searchTerm")).trim().toLowerCase(Locale.GERMAN).split("[\\s,]+");
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] r : results ? finishers(race) : runnersOf(race)) {
			String name = (r[LASTNAME] + " " + r[FIRSTNAME]).toLowerCase(Locale.GERMAN);
			boolean match = true;
			for (String t : terms) {
				match &= name.contains(t);
			}
			if (match) {
				rows.add(r);
			}
		}
		if (!results) {
			Collator collator = Collator.getInstance(Locale.GERMAN);
			rows.sort(Comparator.comparing((String[] r) -> r[LASTNAME], collator).thenComparing(r -> r[FIRSTNAME], collator));
		}
		int start = (int) number(body.get("pageStart"), 0);
		int count = (int) number(body.get("pageMaxCount"), 20);
		List<Object> out = new ArrayList<Object>();
		for (int i = Math.max(start, 0); i < rows.size() && out.size() < count; i++) {
			String[] r = rows.get(i);
			Map<String, Object> row = results ? result(r) : map("birthYear", Long.valueOf(r[BIRTHYEAR]));
			row.put("lastname", r[LASTNAME]);
			row.put("firstname", r[FIRSTNAME]);
			row.put("nationality", r[NATIONALITY]);
			row.put("ageGroup", r[AGEGROUP]);
			row.put("startNo", Long.valueOf(r[STARTNO]));
			if (!results) {
				row.put("addressCity", r[CITY].isEmpty() ? null : r[CITY]);
			}
			out.add(row);
		}
		return out;
	}

	private List<String[]> runnersOf(String race) {
		return runners(r -> r[RACE].equals(race));
	}

	/** those who finished the race, fastest (net time) first. */
	private List<String[]> finishers(String race) {
		List<String[]> out = runnersOf(race);
		out.removeIf(r -> r[NET].isEmpty());
		out.sort(Comparator.comparing((String[] r) -> Long.valueOf(r[NET])).thenComparing(r -> Long.valueOf(r[GROSS])));
		return out;
	}

	private List<String[]> runners(String username) {
		return runners(r -> r[ACCOUNT].equalsIgnoreCase(username));
	}

	private List<String[]> runners(Predicate<String[]> which) {
		List<String[]> out = new ArrayList<String[]>();
		synchronized (runners) {
			for (String[] r : runners) {
				if (which.test(r)) {
					out.add(r);
				}
			}
		}
		return out;
	}

	/** a finisher's result: place overall and in the age group, from the race's net times. */
	private Map<String, Object> result(String[] r) {
		List<String[]> finishers = finishers(r[RACE]);
		int place = finishers.indexOf(r) + 1;
		int placeAgeGroup = 0;
		for (String[] f : finishers.subList(0, place)) {
			placeAgeGroup += f[AGEGROUP].equals(r[AGEGROUP]) ? 1 : 0;
		}
		String meeting = meetingOf(r[RACE]);
		Map<String, Object> out = map("idMeeting", meeting);
		out.put("idParticipant", participant(r));
		out.put("meetingTitle", text(object(meetings.get(meeting)).get("title")));
		out.put("raceTitle", raceTitle(r[RACE]));
		out.put("ageGroup", r[AGEGROUP]);
		out.put("place", Long.valueOf(place));
		out.put("placeAgeGroup", Long.valueOf(placeAgeGroup));
		out.put("finishTimeNetSeconds", Long.valueOf(r[NET]));
		out.put("finishTimeGrossSeconds", Long.valueOf(r[GROSS]));
		return out;
	}

	/** a runner's id: "P", the meeting's number and the start number, e.g. P1002-0815. */
	private String participant(String[] r) {
		return "P" + meetingOf(r[RACE]).substring(1) + "-" + String.format("%04d", Long.valueOf(r[STARTNO]));
	}

	private String meetingOf(String race) {
		for (Map.Entry<String, Object> m : meetings.entrySet()) {
			if (raceOf(m.getKey(), race) != null) {
				return m.getKey();
			}
		}
		return "";
	}

	private Map<String, Object> raceOf(String meeting, String race) {
		for (Object r : list(object(meetings.get(meeting)).get("races"))) {
			if (text(object(r).get("idRace")).equals(race)) {
				return object(r);
			}
		}
		return null;
	}

	private String raceTitle(String race) {
		return text(raceOf(meetingOf(race), race).get("title"));
	}

	// ------------------------------------------------------------------------
	// certificate
	// ------------------------------------------------------------------------

	/** <idMeeting>/<idParticipant>/jpg answers where the image is; .../urkunde.jpg is the image. */
	private void certificate(HttpExchange ex, String[] parts) throws IOException {
		String[] runner = null;
		if (parts.length == 3) {
			for (String[] r : finishers(raceOfParticipant(parts[0], parts[1]))) {
				runner = participant(r).equals(parts[1]) ? r : runner;
			}
		}
		Map<String, String> params = LocalServer.params(LocalServer.query(ex));
		int width = Math.max(200, Math.min(2000, Integer.parseInt(params.getOrDefault("width", "800"))));
		if (runner == null) {
			LocalServer.notFound(ex);
		} else if (parts[2].equals("jpg")) {
			ex.getResponseHeaders().set("Location",
					base + CERTIFICATE + parts[0] + "/" + parts[1] + "/urkunde.jpg?width=" + width);
			LocalServer.send(ex, 200, "text/plain", "");
		} else if (parts[2].equals("urkunde.jpg")) {
			LocalServer.send(ex, 200, "image/jpeg", drawCertificate(result(runner), runner, width));
		} else {
			LocalServer.notFound(ex);
		}
	}

	/** the race of a participant id within the meeting, or "". */
	private String raceOfParticipant(String meeting, String idParticipant) {
		if (meetings.get(meeting) == null) {
			return "";
		}
		for (Object race : list(object(meetings.get(meeting)).get("races"))) {
			for (String[] r : runnersOf(text(object(race).get("idRace")))) {
				if (participant(r).equals(idParticipant)) {
					return r[RACE];
				}
			}
		}
		return "";
	}

	private static byte[] drawCertificate(Map<String, Object> result, String[] r, int width) throws IOException {
		int height = width * 297 / 210;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0xF0, 0x7D, 0x00));
		g.setStroke(new BasicStroke(width / 40f));
		g.drawRect(width / 20, width / 20, width - width / 10, height - width / 10);
		String[] lines = { "Urkunde", text(result.get("meetingTitle")), r[FIRSTNAME] + " " + r[LASTNAME],
				text(result.get("raceTitle")), "Platz " + result.get("place") + ", " + r[AGEGROUP] + ": Platz "
						+ result.get("placeAgeGroup"),
				"Zeit (netto): " + time(Long.parseLong(r[NET])), "Zeit (brutto): " + time(Long.parseLong(r[GROSS])) };
		int y = height / 5;
		for (int i = 0; i < lines.length; i++) {
			g.setColor(i == 0 ? new Color(0xF0, 0x7D, 0x00) : Color.DARK_GRAY);
			g.setFont(new Font(Font.SANS_SERIF, i < 3 ? Font.BOLD : Font.PLAIN, width / (i == 0 ? 10 : 22)));
			g.drawString(lines[i], (width - g.getFontMetrics().stringWidth(lines[i])) / 2, y);
			y += height / (i == 0 ? 6 : 12);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static String time(long s) {
		return String.format("%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
	}

	// ------------------------------------------------------------------------
	// registration: each POST carries all earlier steps; nextStep names the step to
	// repeat (the one posted, when its data is refused) or the next one
	// ------------------------------------------------------------------------

	private void registration(HttpExchange ex, String step, Map<String, Object> body) throws IOException {
		String meeting = text(object(body.get("step1")).get("idMeeting"));
		if (meetings.get(meeting) == null || !step.equals("step1") && !Arrays.asList(STEPS).contains(step)) {
			LocalServer.notFound(ex);
			return;
		}
		Map<String, Object> webLogin = object(body.get("webLogin"));
		Map<String, Object> account = checkLogin(text(webLogin.get("username")), text(webLogin.get("password")));
		if (step.equals("step1")) {
			json(ex, 200, map("step1", map("fields", participantFields(meeting, account))));
			return;
		}
		for (String s : STEPS) {
			List<Object> refused = refused(s, meeting, body);
			if (!refused.isEmpty()) {
				String key = s.equals("step4") ? "validatedGimmicks" : s.equals("step5") ? "validatedVouchers"
						: s.equals("step6") ? "validatedPayments" : "validated";
				Map<String, Object> out = map("nextStep", s);
				out.put(s, map(key, refused));
				json(ex, 200, out);
				return;
			}
			if (s.equals(step)) {
				break;
			}
		}
		Map<String, Object> out;
		if (step.equals("step2")) {
			out = map("nextStep", "step3");
			out.put("step3", map("gimmicks", forms.get("gimmicks")));
		} else if (step.equals("step4")) {
			out = map("nextStep", "step5");
			out.put("step4", map("vouchers", forms.get("vouchers")));
		} else if (step.equals("step5")) {
			out = map("nextStep", "step6");
			out.put("step5", map("creditCardTypes", forms.get("creditCardTypes")));
		} else if (step.equals("step6")) {
			out = map("nextStep", "step7");
			out.put("step6", summary(meeting, body));
		} else {
			register(meeting, body, account);
			out = map("nextStep", "done");
		}
		json(ex, 200, out);
	}

	/** the participant form with the meeting's races to choose and the account's data filled in. */
	private List<Object> participantFields(String meeting, Map<String, Object> account) {
		List<Object> out = new ArrayList<Object>();
		for (Object f : list(forms.get("participant"))) {
			Map<String, Object> field = new LinkedHashMap<String, Object>(object(f));
			if (field.get("name").equals("idRace")) {
				List<Object> races = new ArrayList<Object>();
				for (Object r : list(object(meetings.get(meeting)).get("races"))) {
					Map<String, Object> race = map("value", object(r).get("idRace"));
					race.put("labelText", object(r).get("title"));
					races.add(race);
				}
				field.put("listData", races);
			}
			if (account != null && account.get(field.get("name")) != null) {
				field.put("defaultValue", account.get(field.get("name")));
			}
			out.add(field);
		}
		return out;
	}

	/** what the portal refuses in one step's data, as validated entries (empty if all is well). */
	private List<Object> refused(String step, String meeting, Map<String, Object> body) {
		Map<String, String> values = values(object(body.get(step)));
		if (step.equals("step2")) {
			return validate(participantFields(meeting, null), values);
		} else if (step.equals("step4")) {
			return validate(fieldsOf("gimmicks"), values);
		} else if (step.equals("step5")) {
			List<Object> out = validate(fieldsOf("vouchers"), values);
			String code = text(values.get("voucherCode")).trim();
			if (out.isEmpty() && !code.isEmpty() && object(forms.get("voucherCodes")).get(code.toUpperCase()) == null) {
				out.add(error("voucherCode", "Der Gutscheincode ist ungültig."));
			}
			return out;
		} else if (step.equals("step6")) {
			return refusedPayment(object(body.get("step6")));
		}
		return validate(list(forms.get("final")), values);
	}

	private List<Object> refusedPayment(Map<String, Object> pay) {
		List<Object> out = new ArrayList<Object>();
		if ("bankCollection".equals(pay.get("paymentType"))) {
			Map<String, Object> account = object(pay.get("paymentAccount"));
			if (text(account.get("owner")).trim().isEmpty() || !text(account.get("accountNumber")).matches("\\d{1,10}")
					|| !text(account.get("bankCode")).matches("\\d{8}")) {
				out.add(error("paymentAccount",
						"Bitte gib Kontoinhaber, Kontonummer und Bankleitzahl (8 Ziffern) an."));
			}
		} else if ("creditCard".equals(pay.get("paymentType"))) {
			// the app sends the value of the chosen card type
			Map<String, Object> card = object(pay.get("paymentCreditCard"));
			String month = text(card.get("expiryMonth")), year = text(card.get("expiryYear"));
			if (cardType(text(card.get("type"))) == null) {
				out.add(error("type", "Bitte wähle einen Kreditkartentyp."));
			} else if (text(card.get("owner")).trim().isEmpty() || !text(card.get("creditCardNumber")).matches("\\d{12,19}")
					|| !text(card.get("securityCode")).matches("\\d{3,4}")) {
				out.add(error("creditCardNumber",
						"Bitte gib Karteninhaber, Kartennummer und Sicherheitsnummer an."));
			} else if (!month.matches("\\d{1,2}") || !year.matches("\\d{4}") || Integer.parseInt(month) < 1
					|| Integer.parseInt(month) > 12 || YearMonth.of(Integer.parseInt(year), Integer.parseInt(month))
							.isBefore(YearMonth.now())) {
				out.add(error("expiryMonth", "Die Kreditkarte ist abgelaufen."));
			}
		} else {
			out.add(error("paymentType", "Bitte wähle eine Zahlungsart."));
		}
		return out;
	}

	/** the card type with this value, or null. */
	private Map<String, Object> cardType(String value) {
		for (Object t : list(forms.get("creditCardTypes"))) {
			if (text(object(t).get("value")).equals(value)) {
				return object(t);
			}
		}
		return null;
	}

	/** the overview before the last step: participant data, fee, extras, voucher, total, payment. */
	private Map<String, Object> summary(String meeting, Map<String, Object> body) {
		Map<String, String> participant = values(object(body.get("step2")));
		Map<String, Object> race = raceOf(meeting, participant.get("idRace"));
		List<Object> items = new ArrayList<Object>();
		items.add(item("Veranstaltung", text(object(meetings.get(meeting)).get("title"))));
		for (Object f : participantFields(meeting, null)) {
			String shown = shown(object(f), participant.get(text(object(f).get("name"))));
			if (!shown.isEmpty()) {
				items.add(item(text(object(f).get("labelText")), shown));
			}
		}
		List<Object> costs = new ArrayList<Object>();
		BigDecimal total = new BigDecimal(text(race.get("fee")));
		costs.add(cost("Startgebühr", text(race.get("title")), total));
		Map<String, String> extras = values(object(body.get("step4")));
		for (Object g : list(forms.get("gimmicks"))) {
			for (Object f : list(object(g).get("fields"))) {
				String shown = text(extras.get(text(object(f).get("name")))).isEmpty() ? ""
						: shown(object(f), extras.get(text(object(f).get("name"))));
				if (!shown.isEmpty()) {
					BigDecimal price = new BigDecimal(text(object(g).get("price")));
					costs.add(cost(text(object(g).get("nameText")), object(f).get("labelText") + ": " + shown, price));
					total = total.add(price);
				}
			}
		}
		String code = text(values(object(body.get("step5"))).get("voucherCode")).trim().toUpperCase();
		if (!code.isEmpty()) {
			BigDecimal off = new BigDecimal(text(object(forms.get("voucherCodes")).get(code))).negate();
			costs.add(cost("Gutschein", code, off));
			total = total.add(off).max(BigDecimal.ZERO);
		}
		Map<String, Object> pay = object(body.get("step6"));
		String detail;
		if ("bankCollection".equals(pay.get("paymentType"))) {
			Map<String, Object> account = object(pay.get("paymentAccount"));
			detail = String.format("Der Betrag wird per Bankeinzug von Konto %s (BLZ %s) abgebucht.",
					text(account.get("accountNumber")), text(account.get("bankCode")));
		} else {
			Map<String, Object> card = object(pay.get("paymentCreditCard"));
			String number = text(card.get("creditCardNumber"));
			detail = String.format("Der Betrag wird von der Kreditkarte (%s, endet auf %s) abgebucht.",
					text(cardType(text(card.get("type"))).get("labelText")), number.substring(number.length() - 4));
		}
		Map<String, Object> out = map("participationItems", items);
		out.put("gimmickItems", costs);
		out.put("priceTotal", money(total));
		out.put("priceTotalCurrency", "EUR");
		out.put("paymentDetailText", detail);
		out.put("fields", forms.get("final"));
		return out;
	}

	/** keeps the registration: the runner joins the race, under the account if one is logged in. */
	private void register(String meeting, Map<String, Object> body, Map<String, Object> account) {
		Map<String, String> p = values(object(body.get("step2")));
		synchronized (runners) {
			long startNo = 0;
			for (String[] r : runners) {
				startNo = meetingOf(r[RACE]).equals(meeting) ? Math.max(startNo, Long.parseLong(r[STARTNO])) : startNo;
			}
			runners.add(new String[] { p.get("idRace"), Long.toString(startNo + 1), p.get("lastname").trim(),
					p.get("firstname").trim(), p.get("nationality"), text(p.get("city")).trim(),
					p.get("birthDate").substring(0, 4), "", "", "", account == null ? "" : text(account.get("username")) });
		}
	}

	// ------------------------------------------------------------------------
	// form fields
	// ------------------------------------------------------------------------

	/** the fields of all extras or vouchers. */
	private List<Object> fieldsOf(String kind) {
		List<Object> out = new ArrayList<Object>();
		for (Object g : list(forms.get(kind))) {
			out.addAll(list(object(g).get("fields")));
		}
		return out;
	}

	/** the sent fieldValues by name. */
	private static Map<String, String> values(Map<String, Object> step) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (Object v : list(step.get("fieldValues"))) {
			out.put(text(object(v).get("name")), object(v).get("value") == null ? null : text(object(v).get("value")));
		}
		return out;
	}

	/** checks the values against the fields' rules; one validated entry per refused field. */
	private List<Object> validate(List<Object> fields, Map<String, String> values) {
		List<Object> out = new ArrayList<Object>();
		for (Object o : fields) {
			Map<String, Object> f = object(o);
			String name = text(f.get("name")), label = text(f.get("labelText")), type = text(f.get("type"));
			String value = text(values.get(name)).trim();
			String msg = null;
			if (type.equals("boolean")) {
				msg = Boolean.TRUE.equals(f.get("required")) && !value.equals("true") ? "Bitte bestätige: " + label : null;
			} else if (value.isEmpty()) {
				msg = Boolean.TRUE.equals(f.get("required")) ? label + " ist ein Pflichtfeld." : null;
			} else if (f.get("maxLength") != null && value.length() > number(f.get("maxLength"), 0)) {
				msg = label + " darf höchstens " + f.get("maxLength") + " Zeichen lang sein.";
			} else if (type.equals("email") && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				msg = "Bitte gib eine gültige E-Mail-Adresse an.";
			} else if (type.equals("date_dmy") && !isDate(value)) {
				msg = "Bitte gib ein gültiges Datum an: " + label;
			} else if (shown(f, value).isEmpty()) {
				msg = "Bitte wähle einen Eintrag aus der Liste: " + label;
			}
			if (msg != null) {
				out.add(error(name, msg));
			}
		}
		return out;
	}

	private static boolean isDate(String value) {
		try {
			return LocalDate.parse(value).isBefore(LocalDate.now());
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** a value as the form shows it: the label of a chosen entry, a date as dd.MM.yyyy; "" if not a choice. */
	private String shown(Map<String, Object> field, String value) {
		String type = text(field.get("type"));
		value = text(value);
		List<Object> choices = type.equals("one_of") ? list(field.get("listData"))
				: type.equals("country") || type.equals("nationality") ? countries : null;
		if (choices != null) {
			for (Object c : choices) {
				if (text(object(c).get("value")).equals(value)) {
					return text(object(c).get("labelText"));
				}
			}
			return "";
		}
		if (type.equals("date_dmy") && isDate(value)) {
			return LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		}
		if (type.equals("boolean")) {
			return value.equals("true") ? "ja" : "nein";
		}
		return value;
	}

	// ------------------------------------------------------------------------
	// helpers
	// ------------------------------------------------------------------------

	private static Map<String, Object> body(HttpExchange ex) throws IOException {
		String text = LocalServer.body(ex);
		return text.isEmpty() ? new LinkedHashMap<String, Object>() : object(Json.parse(text));
	}

	private static void json(HttpExchange ex, int status, Object value) throws IOException {
		LocalServer.send(ex, status, "application/json", Json.write(value));
	}

	private static Map<String, Object> map(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	private static Map<String, Object> error(String name, String message) {
		Map<String, Object> e = map("name", name);
		e.put("messages", List.of(map("messageText", message)));
		return e;
	}

	private static Map<String, Object> item(String label, String value) {
		Map<String, Object> m = map("labelText", label);
		m.put("valueText", value);
		return m;
	}

	private static Map<String, Object> cost(String label, String value, BigDecimal price) {
		Map<String, Object> m = item(label, value);
		m.put("price", money(price));
		m.put("priceCurrency", "EUR");
		return m;
	}

	private static String money(BigDecimal amount) {
		return String.format(Locale.GERMANY, "%.2f", amount);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> object(Object o) {
		return o == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o == null ? new ArrayList<Object>() : (List<Object>) o;
	}

	private static String text(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	private static long number(Object o, long otherwise) {
		return o instanceof Number ? ((Number) o).longValue() : otherwise;
	}
}
