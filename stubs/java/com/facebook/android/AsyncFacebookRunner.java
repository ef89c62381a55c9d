// Stand-in for the old Facebook Android SDK's AsyncFacebookRunner: runs Graph requests of a
// Facebook session on a new background thread and reports to a RequestListener there.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends Graph requests in the background; the listener is called on that background thread.
 */
public class AsyncFacebookRunner {
	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		// without a session the requests go out without an access token
		this.fb = fb != null ? fb : new Facebook(null);
	}

	/** GET request of graphPath, without parameters or state. */
	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	/**
	 * Sends the request on a new thread and hands the answer's body to listener.onComplete; an
	 * answer with an "error" object goes to onFacebookError.
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = fb.request(graphPath, parameters, httpMethod);
					FacebookError error = graphError(response);
					if (error != null)
						listener.onFacebookError(error, state);
					else
						listener.onComplete(response, state);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}

	/** The error of a JSON answer with an "error" object, else null. */
	private static FacebookError graphError(String response) {
		if (response == null)
			return null;
		try {
			JSONObject error = new JSONObject(response).optJSONObject("error");
			if (error != null)
				return new FacebookError(error.optString("message", error.toString()));
		} catch (JSONException e) {
			// not a JSON object: handed on as it is
		}
		return null;
	}

	/** Callbacks of a request; called on the request's background thread. */
	public static interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
