package de.ellazo.utils.tinyurl;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import de.ellazo.EllaZoApplication;

/**
 * Builds the request URL for the tinyurl.com API, encoding the long URL as UTF-8.
 */
public class TinyURL {
	// Creates a short URL by making an HTTP request to the TinyURL API and
	// returns the response body, or null on failure.

	public static String getShortURL(String longURL) {
		String result = null;
		try {
			// Create an instance of HttpClient.
			HttpClient httpclient = new DefaultHttpClient();

			// Create a method instance.
			HttpGet get = new HttpGet(String.format(
					EllaZoApplication.BASEURL_TINYURL + "api-create.php?url=%s",
					longURL == null ? null : URLEncoder.encode(longURL, "UTF-8")));
			// Execute the method.
			HttpResponse response = httpclient.execute(get);
			// Any exception or non-200 status leaves the result null; callers must handle null.
			if (response != null) {
				StatusLine s = response.getStatusLine();
				if (s.getStatusCode() == HttpStatus.SC_OK) {
					// Read the response body.
					result = EntityUtils.toString(response.getEntity(),
							"UTF-8");
				}
			}
		} catch (Exception e) {
		}
		return result;
	}
}
