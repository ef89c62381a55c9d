/*
 * Background task that posts a JSON request for one registration step and returns the parsed JSON
 * response to its caller. onPreExecute and onPostExecute run on the UI thread and bracket the call
 * with caller.showProgressDialog(true) and (false). doInBackground builds the body from the login
 * stored in "mika_pref" and the caller's event, sends it, and parses a 200 response. Every caught
 * failure yields null, which handleResponse receives like any other result. The step string given
 * to the constructor selects the final URL path segment.
 */
package de.ellazo.activities.mika.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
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
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import de.ellazo.EllaZoApplication;

@SuppressWarnings("deprecation")
public class MikaRequest extends AsyncTask<Void, Void, JSONObject> {
	private final IMikaRequestCaller caller;
	private final Activity activity;
	/**
	 * Last path segment of the request URL, appended after singleregistration/.
	 */
	private String step;

	public MikaRequest(final IMikaRequestCaller caller, final String step, final Activity activity){
		this.caller = caller;
		this.step = step;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute(){
		// Paired with showProgressDialog(false) in onPostExecute, so the caller's count returns to
		// its prior value.
		caller.showProgressDialog(true);
	}

	@Override
	protected JSONObject doInBackground(final Void... params) {
		JSONObject result = null;

		try {
			// Get MIKA Account login saved in sharedpreferences
			final SharedPreferences pref = activity.getSharedPreferences("mika_pref", Context.MODE_PRIVATE);

			// create json object which will get parsed into the json request
			// callData
			final JSONObject callData = new JSONObject();
			// The body has three top-level objects: callData with version and key, webLogin with
			// the stored credentials, and step1 with the event's meeting id.
			callData.put("apiVersion", 1);
			callData.put("apiKey", "YOUR_API_KEY");

			// webLogin
			final JSONObject webLogin = new JSONObject();
			// Reads the login that MikaLoginActivity saved; missing keys default to "".
			webLogin.put("username", pref.getString("mika_account", ""));
			webLogin.put("password", pref.getString("mika_password", ""));

			// step1
			final JSONObject step1 = new JSONObject();
			// Precondition: caller.getEvent() returns an event, since its meeting id is read here.
			step1.put("idMeeting", caller.getEvent().getIdMeeting());

			// create main json object:
			final JSONObject json = new JSONObject();
			json.put("callData", callData);
			json.put("webLogin", webLogin);
			json.put("step1", step1);

			// start request
			final SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Both schemes are registered so the request works whether BASEURL_MIKA_ROOT uses http
			// or https.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			final HttpParams hparams = new BasicHttpParams();

			// Set the maximum number of connections.
			final int MAX_TOTAL_CONNECTIONS = 30;
			hparams.setParameter("http.conn-manager.max-total", new Integer(MAX_TOTAL_CONNECTIONS));

			// Set the maximum number of connections per route (host:port) to the same number.
			hparams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(MAX_TOTAL_CONNECTIONS));

			// Disable using "Expect: 100-Continue".
			hparams.setParameter("http.protocol.expect-continue", Boolean.FALSE);

			HttpProtocolParams.setVersion(hparams, HttpVersion.HTTP_1_1);

			// A new connection manager and client are built on every execution, so no connection
			// is shared between tasks.
			final ClientConnectionManager cm = new SingleClientConnManager(hparams, schemeRegistry);

			final HttpClient httpclient = new DefaultHttpClient(cm, hparams);

			// The URL is BASEURL_MIKA_ROOT, then the singleregistration path, then step.
			final HttpPost httppost = new HttpPost(EllaZoApplication.BASEURL_MIKA_ROOT + "sps/SportsProPortal/rest/appapi/singleregistration/"+step);

			// set http headers
			httppost.setHeader(new BasicHeader("Content-Type", "application/json"));
			httppost.setHeader(new BasicHeader("Content-Encoding", "UTF-8"));

			// The body is encoded as UTF-8 to match the declared encoding header.
			final StringEntity se = new StringEntity(json.toString(), "UTF-8");
			httppost.setEntity(se);

			final HttpResponse response = httpclient.execute(httppost);

			if (response != null) {
				final StatusLine status_line = response.getStatusLine();
				final int status_code = status_line.getStatusCode();

				// Only status 200 is parsed; any other status leaves result null.
				if (status_code == HttpStatus.SC_OK) {
					final String responseTxt = EntityUtils.toString(response.getEntity(), "UTF-8");
					// nextValue may return a JSONArray or a plain value; the cast then throws
					// ClassCastException, which is caught, so only a JSON object body gives a
					// non-null result.
					result = (JSONObject) new JSONTokener(responseTxt).nextValue();
				}
			}
		} catch (JSONException | UnsupportedEncodingException ex) {
		} catch (final ClientProtocolException ex) {
		} catch (final IOException ex) {
		} catch (final ClassCastException ex) {
		}

		// Null after any caught exception, a non-200 status or a non-object body.
		return result;
	}

	@Override
	protected void onPostExecute(final JSONObject result) {
		// handleResponse runs before the progress count drops; both run on the UI thread after
		// doInBackground returns.
		caller.handleResponse(result);
		caller.showProgressDialog(false);
	}
}
