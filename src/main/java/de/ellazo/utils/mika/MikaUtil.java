package de.ellazo.utils.mika;

import de.ellazo.EllaZoApplication;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Account calls against the mika:timing api: login, lost password, own participations and results.
 * The calls are synchronous; every failure gives false or null.
 */
@SuppressWarnings("deprecation")
public class MikaUtil {

	/**
	 * Checks the account's login data with mika.
	 *
	 * @return true only if mika answers loggedIn:true
	 */
	public static boolean mikaLogin(String account, String password) {
		try {
			JSONObject result = post("weblogin/login", createRequest(account, password), account, password);
			if (result != null) {
				// A missing loggedIn counts as false.
				return result.optBoolean("loggedIn", false);
			}
		} catch (JSONException e) {
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Asks mika to send the account's password by e-mail.
	 *
	 * @return mika's answer as it is ({"validated":[...]}, empty if the request was accepted), or null
	 */
	public static JSONObject mikaLostPassword(String account) {
		try {
			// Lost password needs no password, so it is sent empty. The account goes both into
			// webLogin and into the top-level username.
			JSONObject json = createRequest(account, "");
			json.put("username", account);
			return post("weblogin/lostpassword", json, account, "");
		} catch (JSONException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Loads the meetings the account is registered for.
	 *
	 * @return the idMeeting of each participation, or null
	 */
	public static ArrayList<String> myParticipations(String account, String password) {
		try {
			JSONObject result = post("meetinginfo/myparticipations", createRequest(account, password), account,
					password);
			if (result != null) {
				// A missing participations array gives null. An empty array gives an empty list,
				// so null means failure and empty means none.
				JSONArray participations = result.getJSONArray("participations");
				ArrayList<String> ret = new ArrayList<String>();
				int count = participations.length();
				for (int i = 0; i < count; i++) {
					// A single entry without idMeeting makes the whole result null. Duplicates are
					// kept.
					ret.add(participations.getJSONObject(i).getString("idMeeting"));
				}
				return ret;
			}
		} catch (JSONException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Loads the account's results.
	 *
	 * @return the result objects, or null
	 */
	public static JSONArray myResults(String account, String password) {
		try {
			JSONObject result = post("meetinginfo/myresults", createRequest(account, password), account, password);
			if (result != null) {
				// A missing results array gives null.
				return result.getJSONArray("results");
			}
		} catch (JSONException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Builds the request body with callData and webLogin.
	 */
	private static JSONObject createRequest(String account, String password) throws JSONException {
		JSONObject callData = new JSONObject();
		// Every request body carries apiVersion 1.
		callData.put("apiVersion", 1);
		callData.put("apiKey", "YOUR_API_KEY");

		JSONObject webLogin = new JSONObject();
		webLogin.put("username", account);
		webLogin.put("password", password);

		JSONObject json = new JSONObject();
		json.put("callData", callData);
		json.put("webLogin", webLogin);
		return json;
	}

	/**
	 * POSTs json to BASEURL_MIKA + method, authorized with the account's mika api key.
	 *
	 * @return the answer if mika replies 200 with a JSON object, else null
	 */
	private static JSONObject post(String method, JSONObject json, String account, String password)
			throws JSONException, IOException {
		// Each call builds its own registry, connection manager and client. Nothing is shared
		// between calls.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams hparams = new BasicHttpParams();
		hparams.setParameter("http.conn-manager.max-total", Integer.valueOf(30));
		hparams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
		// With expect-continue off, the body goes out with the headers instead of waiting for a
		// 100 Continue.
		hparams.setParameter("http.protocol.expect-continue", Boolean.FALSE);
		HttpProtocolParams.setVersion(hparams, HttpVersion.HTTP_1_1);
		// 15 s to connect, and at most 15 s between reads.
		HttpConnectionParams.setConnectionTimeout(hparams, 15000);
		HttpConnectionParams.setSoTimeout(hparams, 15000);

		ClientConnectionManager cm = new SingleClientConnManager(hparams, schemeRegistry);
		HttpClient httpclient = new DefaultHttpClient(cm, hparams);

		HttpPost httppost = new HttpPost(EllaZoApplication.BASEURL_MIKA + method);
		httppost.setHeader(new BasicHeader("Content-Type", "application/json"));
		// The Authorization header is derived from the same account and password as the body.
		httppost.setHeader(new BasicHeader("Authorization", EllaZoApplication.getMikaApiKey(account, password)));
		// The body is encoded as UTF-8. The Content-Type header above names no charset.
		httppost.setEntity(new StringEntity(json.toString(), "UTF-8"));

		try {
			HttpResponse response = httpclient.execute(httppost);
			// Any status other than 200 gives null without reading the body.
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String content = EntityUtils.toString(response.getEntity(), "UTF-8");
				// nextValue tells an object apart from an array or a plain value; only an object
				// is returned. An empty body throws JSONException, which the public methods turn
				// into false or null.
				Object value = new JSONTokener(content).nextValue();
				if (value instanceof JSONObject) {
					return (JSONObject) value;
				}
			}
			return null;
		} finally {
			// Shutdown runs in finally, so the connection is closed on every path, exceptions
			// included.
			cm.shutdown();
		}
	}
}
