/*
 * Shows a prepared run summary in a map-based activity, lets the user tag friends and a place
 * through two picker activities, and then publishes the run. onCreate restores a Facebook session
 * from this activity's preferences into a static field, and starts a login first when the stored
 * token is missing or expired. post uploads the run and its route as JSON to the run server on a
 * background thread. On a 200 reply it sends the returned body as the training_session of a Graph
 * action. The RequestListener callbacks here receive that action's outcome and switch to the UI
 * thread, then show a toast and finish or show an error dialog.
 */
package de.ellazo.activities.facebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.ellazo.EllaZoApplication;
import de.ellazo.R;
import de.ellazo.data.Tracking;
import de.ellazo.data.db.BreadcrumbItem;
import de.ellazo.utils.map.TrackingPathOverlay;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookDialog extends MapActivity implements AsyncFacebookRunner.RequestListener {

	// Facebook App ID
	private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Preference keys for the token and its expiry; when read back, an expiry of 0 is treated as
	 * not stored.
	 */
	private static final String FB_ACCESS_TOKEN = "FB_ACCESS_TOKEN";
	private static final String FB_ACCESS_EXPIRES = "FB_ACCESS_EXPIRES";
	/**
	 * Static, so getFacebook hands out the session of the most recently created instance; each
	 * onCreate replaces it.
	 */
	private static Facebook facebook;
	private SharedPreferences mPrefs;

	/**
	 * Request codes for startActivityForResult, which onActivityResult dispatches on; the auth
	 * code is also passed to authorize so the SDK's login result comes back under it.
	 */
	private static final int FACEBOOK_AUTH_ACTIVITY = 1;
	public static final int FACEBOOK_FRIENDS_ACTIVITY = 2;
	public static final int FACEBOOK_PLACE_ACTIVITY = 3;

	/**
	 * Result codes the picker activities must return. They differ from Activity's own codes: a
	 * picker ending with Activity.RESULT_OK, which is -1, lands in the error branch, while
	 * RESULT_CANCELED, which is 0, is ignored.
	 */
	public static final int FB_RESULT_CANCELED = 0;
	public static final int FB_RESULT_OK = 1;
	public static final int FB_RESULT_ERROR = -1;

	private String fb_msg;
	private byte[] fb_image_bytes;
	/**
	 * Friend selection as a JSON array of objects, each read for name and id; null or empty means
	 * nobody is tagged.
	 */
	private JSONArray selected_friends;
	/**
	 * Chosen place as a JSON object read for name and id; null means no place is attached.
	 */
	private JSONObject selected_place;
	private boolean insertMapImage;

	// tracking id des laufs, der gepostet wurde
	private long tracking_id;
	/**
	 * Loaded in onCreate only when a tracking_id extra is present; post reads distance, duration,
	 * average speed and finish date from it.
	 */
	private Tracking tracking;

	private TextView textField_fb_msg;
	private ImageView fb_imageView;

	private Drawable fb_imageDrawable;

	/**
	 * Only cancelled, in the success and error paths, and only when it is not null.
	 */
	private ProgressDialog waitdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_facebook_dialog);

		// zusätzliche Daten von vorheriger Activtiy abholen
		final Bundle extras = getIntent().getExtras();
		// Both extras are optional; without tracking_id the tracking stays null and the id stays
		// 0.
		if (extras != null) {
			if (extras.containsKey("fb_msg")) {
				this.fb_msg = extras.getString("fb_msg");
			}

			if (extras.containsKey("tracking_id")) {
				this.tracking_id = extras.getLong("tracking_id");
				this.tracking = Tracking.getTracking(this.tracking_id, this);
			}
		}

		// A new session object replaces the static one on every creation, so its state comes only
		// from what is restored below.
		FacebookDialog.facebook = new Facebook(FB_APP_ID);

		// getPreferences is private to this activity class, so only its instances share the stored
		// token.
		this.mPrefs = this.getPreferences(MODE_PRIVATE);
		final String access_token = this.mPrefs.getString(FB_ACCESS_TOKEN, null);
		final long expires = this.mPrefs.getLong(FB_ACCESS_EXPIRES, 0);

		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}

		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		// isSessionValid checks the token and expiry just restored. When it is false the SDK login
		// flow starts and reports back through onActivityResult under FACEBOOK_AUTH_ACTIVITY.
		if (!facebook.isSessionValid()) {
			// Login
			String permissions[] = { "publish_stream", "user_photos" };
			facebook.authorize(FacebookDialog.this, permissions, FACEBOOK_AUTH_ACTIVITY, new Facebook.DialogListener() {

				@Override
				public void onComplete(Bundle values) {
					// Persisting the token and expiry lets the next launch skip the login while
					// the session is still valid.
					SharedPreferences.Editor editor = FacebookDialog.this.mPrefs.edit();
					editor.putString(FB_ACCESS_TOKEN, facebook.getAccessToken());
					editor.putLong(FB_ACCESS_EXPIRES, facebook.getAccessExpires());
					editor.commit();
				}

				@Override
				public void onFacebookError(FacebookError e) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(FacebookDialog.this);
					builder.setTitle("Fehler!");
					builder.setMessage(String.format("Bei der Anmeldung bei Facebook trat ein Fehler auf:\n%s", e.getMessage()));
					builder.setCancelable(true);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
					builder.show();
				}

				@Override
				public void onError(DialogError e) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(FacebookDialog.this);
					builder.setTitle("Fehler!");
					builder.setMessage(String.format("Bei der Anmeldung bei Facebook trat ein Fehler auf:\n%s", e.getMessage()));
					builder.setCancelable(true);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
					builder.show();
				}

				@Override
				public void onCancel() {
				}
			});
		}

		// The UI is built right away, even while a login is still pending.
		this.buildUI();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the SDK refresh the token when needed; with a null listener nothing here writes a
		// refreshed token back to the preferences.
		facebook.extendAccessTokenIfNeeded(this, null);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Bundle extras;

		switch (requestCode) {
			case FACEBOOK_AUTH_ACTIVITY:
				// result of Facebook authorization
				FacebookDialog.facebook.authorizeCallback(requestCode, resultCode, data);
				break;

			case FACEBOOK_FRIENDS_ACTIVITY:
				switch (resultCode) {
					case FB_RESULT_OK:
						// result of friend selection
						if (data != null) {
							extras = data.getExtras();
							if (extras != null && extras.containsKey("result")) {
								try {
									this.selected_friends = new JSONArray(extras.getString("result"));
									// update UI
									this.updateUI();
								} catch (JSONException e) {
								}

							}
						}
						break;

					case FB_RESULT_CANCELED:
						break;

					// Any code other than 0 or 1, including Activity.RESULT_OK, shows the error
					// dialog.
					case FB_RESULT_ERROR:
					default:
						final AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Fehler!");
						builder.setMessage("Deine Freundesliste konnte nicht geladen werden. Probier es gleich noch einmal.");
						builder.setCancelable(true);
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
						builder.show();
						break;
				}
				break;

			case FACEBOOK_PLACE_ACTIVITY:
				switch (resultCode) {
					case FB_RESULT_OK:
						// result of place selection
						if (data != null) {
							extras = data.getExtras();
							if (extras != null && extras.containsKey("result")) {
								try {
									this.selected_place = new JSONObject(extras.getString("result"));
									// update UI
									this.updateUI();
								} catch (JSONException e) {
								}

							}
						}
						break;

					case FB_RESULT_CANCELED:
						break;

					case FB_RESULT_ERROR:
					default:
						final AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Fehler!");
						builder.setMessage("Die Orte in Deiner Nähe konnten nicht geladen werden. Probier es gleich noch einmal.");
						builder.setCancelable(true);
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
						builder.show();
						break;
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same confirmation as the cancel button instead of closing at once.
		this.abbrechen(null);
	}

	private void buildUI() {
		this.textField_fb_msg = (TextView) this.findViewById(R.id.textView_faceboog_dialog_msg);
		// Shows the plain message; updateUI appends friends and place later.
		this.textField_fb_msg.setText(this.fb_msg);

		this.fb_imageView = (ImageView) this.findViewById(R.id.imageView_facebook_dialog_img);

	}

	/**
	 * Rebuilds the shown text from fb_msg plus the current selections. With friends A and B and a
	 * place P, the text is fb_msg, a blank line, "mit: A, B", another blank line and "hier: P".
	 * Each button icon switches to its selected variant when its selection exists.
	 */
	private void updateUI() {
		// A friend or place without a name throws JSONException, which skips the text update and
		// keeps the previous text.
		try {
			final ImageButton addFriends = (ImageButton) this.findViewById(R.id.imageButton_faceboog_dialog_add_person);
			final ImageButton addPlace = (ImageButton) this.findViewById(R.id.imageButton_faceboog_dialog_add_place);
			String friendsMsg = "";
			String placeMsg = "";

			if (this.selected_friends != null && this.selected_friends.length() > 0) {
				final int count = this.selected_friends.length();
				final String[] names = new String[count];

				for (int i = 0; i < count; i++) {
					names[i] = this.selected_friends.getJSONObject(i).getString("name");
				}

				// bilde den String mit allen Freunamen
				final String strNames = TextUtils.join(", ", names);
				friendsMsg = "\n\nmit: " + strNames;

				addFriends.setImageDrawable(this.getResources().getDrawable(R.drawable.fb_add_person_selected));
			} else {
				addFriends.setImageDrawable(this.getResources().getDrawable(R.drawable.fb_add_person));
			}

			if (this.selected_place != null) {
				final String name = this.selected_place.getString("name");
				placeMsg = "\n\nhier: " + name;
				addPlace.setImageDrawable(this.getResources().getDrawable(R.drawable.fb_add_place_selected));
			} else {
				addPlace.setImageDrawable(this.getResources().getDrawable(R.drawable.fb_add_place));
			}

			// zeige die neue Facebook Nachricht an
			final String newPublication = this.fb_msg.concat(friendsMsg).concat(placeMsg);

			this.textField_fb_msg.setText(newPublication);

		} catch (JSONException e) {
		}
	}

	/**
	 * Adds one TrackingPathOverlay per part of the tracking, as the partsForTracking query lists
	 * them, so a run split into three parts gives three overlays.
	 */
	private void loadBreadcrumbs(final MapView mapView, final long tracking_id) {
		Uri partsUri = Uri.withAppendedPath(BreadcrumbItem.CONTENT_URI, "partsForTracking/" + tracking_id);
		// managedQuery ties the cursor to this activity's lifecycle, which is why it is not closed
		// here.
		Cursor cursor = this.managedQuery(partsUri, null, null, null, null);

		TrackingPathOverlay tracking_overlay;
		while (cursor.moveToNext()) {
			final int part = cursor.getInt(cursor.getColumnIndex("part"));
			tracking_overlay = new TrackingPathOverlay(this, tracking_id, part);
			mapView.getOverlays().add(tracking_overlay);
		}
	}

	/**
	 * Fits the map to the union of all TrackingPathOverlay bounds. Each getRect array is read as
	 * top, bottom, left, right in GeoPoint microdegrees; the first overlay seeds the box and later
	 * ones widen it.
	 */
	private void zoomToRect(final MapView mapView) {
		int top = 0, bottom = 0, left = 0, right = 0;
		boolean first = true;
		int[] rect;
		for (final Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof TrackingPathOverlay) {
				rect = ((TrackingPathOverlay) overlay).getRect();

				if (first) {
					top = rect[0];
					bottom = rect[1];
					left = rect[2];
					right = rect[3];
					first = false;
				} else {
					top = Math.max(top, rect[0]);
					bottom = Math.min(bottom, rect[1]);
					left = Math.min(left, rect[2]);
					right = Math.max(right, rect[3]);
				}
			}
		}

		// Centre and span come from the merged box: top 52,000,000 and bottom 51,000,000 give a
		// centre latitude of 51,500,000 and a latitude span of 1,000,000. Without any such overlay
		// every bound stays 0.
		mapView.getController().setCenter(new GeoPoint(bottom + (top - bottom) / 2, left + (right - left) / 2));
		mapView.getController().zoomToSpan(top - bottom, right - left);
	}

	/**
	 * Renders the map into its drawing cache and returns it as JPEG bytes at quality 100; returns
	 * null when no view is given.
	 */
	private byte[] getMapAsJPG(final MapView mapView) {
		if (mapView == null) {
			return null;
		}

		mapView.setDrawingCacheEnabled(true);
		mapView.setWillNotCacheDrawing(false);
		// Destroying the old cache first makes buildDrawingCache render the map as it looks now
		// rather than reuse an older bitmap.
		mapView.destroyDrawingCache();
		mapView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		mapView.buildDrawingCache();
		final Bitmap bm = mapView.getDrawingCache();

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Returns the session set by the latest onCreate, or null before any instance has been
	 * created.
	 */
	public static Facebook getFacebook() {
		return FacebookDialog.facebook;
	}

	/**
	 * Click handler that gathers all run data on the UI thread, then does the network work on a
	 * new thread. Tracking must be loaded, since its fields are read first.
	 */
	public void post(final View v) {

		try {
			// Build a string containing the km value, e.g. "8,250"
			final long distance = this.tracking.getDistanz();
			// Splits the distance into whole kilometres and a remainder: 8250 gives m 250 and km
			// 8, so the title reads "8,250 km Lauf" and the distance field is 8.25.
			final int m = (int) distance % 1000;
			final int km = ((int) (distance - m) / 1000) % 1000;
			final String strDistance = String.format("%d,%03d", km, m);
			final int newDistance = (km * 1000) + m;

			// build the POST object
			final JSONObject postData = new JSONObject();
			postData.put("userid", 1234567890);
			postData.put("title", String.format("%s km Lauf", strDistance));
			postData.put("description", this.fb_msg);
			postData.put("distance", newDistance / 1000f);
			postData.put("duration", this.tracking.getDauer());
			postData.put("speed", this.tracking.getSpeed_avg());

			// query geopoints of tracking
			final JSONArray route = new JSONArray();

			// get polyline of track (from db)
			Uri partsUri = Uri.withAppendedPath(BreadcrumbItem.CONTENT_URI, "partsForTracking/" + this.tracking_id);
			final String[] PROJECTION = { "part" };
			Cursor cursor = this.getContentResolver().query(partsUri, PROJECTION, null, null, null);

			Uri waypointsUri;
			while (cursor.moveToNext()) {
				final int part = cursor.getInt(cursor.getColumnIndex("part"));
				waypointsUri = Uri.withAppendedPath(BreadcrumbItem.CONTENT_URI, "breadcrumbsForTracking/" + this.tracking_id
						+ "/andPart/" + part);

				final String[] WAYPOINTS_PROJECTION = { "lat", "lng" };

				final String sortOrder = "timestamp ASC";
				final Cursor waypointsCursor = this.getContentResolver().query(waypointsUri, WAYPOINTS_PROJECTION, null, null, sortOrder);

				// all geopoints of one part (segment)
				while (waypointsCursor.moveToNext()) {
					final double lat = waypointsCursor.getDouble(waypointsCursor.getColumnIndex("lat"));
					final double lng = waypointsCursor.getDouble(waypointsCursor.getColumnIndex("lng"));

					// add the point to the overall trackpolyline/array
					final JSONObject routePart = new JSONObject();
					routePart.put("lat", String.valueOf(lat));
					routePart.put("lng", String.valueOf(lng));
					// Altitude is sent as a fixed value, and lat and lng are sent as strings.
					routePart.put("alt", "100.0");
					// just an index
					routePart.put("sort", waypointsCursor.getPosition());

					route.put(routePart);
				}

				waypointsCursor.close();
			}

			cursor.close();

			postData.put("route", route);

			// Network I/O runs off the UI thread in this runnable; postData is final so the
			// runnable can read it.
			Runnable run = new Runnable() {

				@Override
				public void run() {
					AndroidHttpClient client = AndroidHttpClient.newInstance("Laufsport Android App");
					try {
						HttpParams httpParams = new BasicHttpParams();
						// The connect and read timeouts are both 15 seconds; a timeout surfaces as
						// an IOException and shows the error dialog.
						HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
						HttpConnectionParams.setSoTimeout(httpParams, 15 * 1000);

						final HttpPost httpPost = new HttpPost(EllaZoApplication.BASEURL_RUNS + "run");

						httpPost.setParams(httpParams);

						httpPost.setHeader(new BasicHeader("Content-Type", "application/json"));
						httpPost.setHeader(new BasicHeader("Content-Encoding", "UTF-8"));
						StringEntity se = new StringEntity(postData.toString(), "UTF-8");
						httpPost.setEntity(se);

						// The target host comes from the same URL, and the context carries
						// credentials registered for any scope, so execute can answer an
						// authentication challenge.
						URL urlObj = new URL(EllaZoApplication.BASEURL_RUNS + "run");

						HttpHost host = new HttpHost(urlObj.getHost(), urlObj.getPort(),
								urlObj.getProtocol());
						UsernamePasswordCredentials creds = new UsernamePasswordCredentials("USERNAME", "PASSWORD");
						CredentialsProvider cp = new BasicCredentialsProvider();
						cp.setCredentials(AuthScope.ANY, creds);
						HttpContext credContext = new BasicHttpContext();
						credContext.setAttribute(ClientContext.CREDS_PROVIDER, cp);
						HttpResponse response = client.execute(host, httpPost, credContext);

						// check statuscode from http response
						final int statusCode = response.getStatusLine().getStatusCode();

						// Any status other than 200 goes through the HttpException catch, which
						// shows the error dialog.
						if (statusCode == HttpStatus.SC_OK) {
							final HttpEntity entity = response.getEntity();

							// A 200 reply without a body ends the thread with no Facebook request
							// and no dialog.
							if (entity != null) {
								// The reply body becomes the training_session value of the Graph
								// action.
								final String ogurl = EntityUtils.toString(response.getEntity(), "UTF-8");

								// create AsyncFacebookRunner to send post request
								final AsyncFacebookRunner runner = new AsyncFacebookRunner(FacebookDialog.facebook);
								final Bundle params = new Bundle();
								params.putString("training_session", ogurl);

								// calc start and end time in facebook format
								final Date enddate = FacebookDialog.this.tracking.getFinish_date();
								final long endtime = enddate.getTime();
								// Start is finish minus the duration, taken as seconds: a finish
								// at 10:30:00 with a duration of 1800 gives a start at 10:00:00.
								final long starttime = endtime - (FacebookDialog.this.tracking.getDauer() * 1000L);
								final Date startdate = new Date(starttime);

								// The Z pattern appends the numeric zone offset, such as +0100, to
								// both timestamps.
								final SimpleDateFormat date2string = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

								params.putString("start_time", date2string.format(startdate));
								params.putString("end_time", date2string.format(enddate));

								// get additional text message from user
								final EditText user_msg = (EditText) FacebookDialog.this
										.findViewById(R.id.editText_faceboog_dialog_usermsg);

								// The optional free text comes from the edit field; an empty field
								// adds no message parameter.
								if (user_msg != null) {
									final String user_msg_str = user_msg.getText().toString();

									if (!TextUtils.isEmpty(user_msg_str)) {
										params.putString("message", user_msg_str);
									}
								}

								// maybe friends were selected
								if (FacebookDialog.this.selected_friends != null && FacebookDialog.this.selected_friends.length() > 0) {
									// Friend ids are joined with commas and no spaces, so ids 11
									// and 22 give tags "11,22".
									final int friendcount = FacebookDialog.this.selected_friends.length();
									final String[] fbids = new String[friendcount];

									// create an string array of ids
									for (int i = 0; i < friendcount; i++) {
										fbids[i] = FacebookDialog.this.selected_friends.getJSONObject(i).getString("id");
									}

									// tag the friends
									params.putString("tags", TextUtils.join(",", fbids));
								}

								// maybe selected_place was selected
								if (FacebookDialog.this.selected_place != null) {
									// publish the location
									params.putString("place", FacebookDialog.this.selected_place.getString("id"));
								}

								// try to send to facebook
								runner.request("me/spstest:run", params, "POST", FacebookDialog.this, null);
								Log.i("post", "params: " + params);
								// Releases the response body before the client is closed in the
								// finally block.
								entity.consumeContent();
							}
						} else {
							// throw exception
							throw new HttpException("statusCode: " + statusCode);
						}

					} catch (HttpException e) {
						e.printStackTrace();
						FacebookDialog.this.showErrorDialog();
					} catch (IOException e) {
						e.printStackTrace();
						FacebookDialog.this.showErrorDialog();
					} catch (JSONException e) {
						e.printStackTrace();
						FacebookDialog.this.showErrorDialog();
					} finally {
						// The client is closed after both success and failure.
						if (client != null) {
							client.close();
						}
					}

				}
			};

			new Thread(run).start();

		} catch (JSONException e1) {
			// A JSON failure while building the payload is only logged; no thread starts and no
			// dialog appears.
			e1.printStackTrace();
		}

		return;

	}

	/**
	 * Asks for confirmation before closing; the dialog is not cancelable, so the user must answer
	 * Ja or Nein.
	 */
	public void abbrechen(final View v) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Abbrechen?");
		builder.setMessage("Möchtest du wirklich abbrechen?");
		builder.setCancelable(false);
		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				FacebookDialog.this.finish();
			}
		});
		builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Opens the friend picker with the current selection as a JSON string so it can be
	 * preselected; the answer comes back in onActivityResult under FACEBOOK_FRIENDS_ACTIVITY.
	 */
	public void addFriends(final View v) {
		// starts activity to select facebook friends
		Intent fb_intent = new Intent(this, FacebookSelectFriends.class);

		// if one or more friends were selected, load these automaticly
		if (this.selected_friends != null) {
			fb_intent.putExtra("selected_friends", this.selected_friends.toString());
		}

		this.startActivityForResult(fb_intent, FACEBOOK_FRIENDS_ACTIVITY);
	}

	/**
	 * Same pattern as addFriends for the place picker, answered under FACEBOOK_PLACE_ACTIVITY.
	 */
	public void addPlace(final View v) {
		// starts activity to select a facebook place
		Intent fb_intent = new Intent(this, FacebookSelectPlace.class);

		// if a place was selected, pass it on
		if (this.selected_place != null) {
			fb_intent.putExtra("selected_place", this.selected_place.toString());
		}
		this.startActivityForResult(fb_intent, FACEBOOK_PLACE_ACTIVITY);
	}

	/**
	 * Click handler with an empty body, so pressing it has no effect.
	 */
	public void addMap(final View v) {
	}

	/**
	 * MapActivity requires this answer; false reports that no route directions are displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Receives the Graph response text. A reply counts as success only when it parses as JSON and
	 * has an id field; a null, unparsable or id-less reply shows the error dialog.
	 */
	@Override
	public void onComplete(final String response, final Object state) {
		if (response == null) {
			// show some error message
			Log.i("error", "response == null");
			this.showErrorDialog();
			return;
		}

		// parse json response
		try {
			final JSONObject json = new JSONObject(response);
			Log.i("json", json.toString(3));

			if (json.has("id")) {
				// finish activity
				Runnable run = new Runnable() {

					@Override
					public void run() {

						// remove waitdialog
						if (FacebookDialog.this.waitdialog != null) {
							FacebookDialog.this.waitdialog.cancel();
						}

						// show toast
						Toast.makeText(FacebookDialog.this.getApplicationContext(), "Nachricht erfolgreich gepostet", Toast.LENGTH_LONG).show();
						// finish dialog
						FacebookDialog.this.finish();

					}
				};

				// The listener may run off the UI thread, so the toast and finish are posted to
				// it.
				this.runOnUiThread(run);
			} else {
				Log.i("error", "!json.has(id)");
				this.showErrorDialog();
			}

		} catch (JSONException e1) {
			Log.i("error", "JSONException");
			this.showErrorDialog();
		}
	}

	/**
	 * Shared failure path for the upload and the Graph request; it posts to the UI thread because
	 * its callers run on worker threads.
	 */
	private void showErrorDialog() {

		Runnable run = new Runnable() {

			@Override
			public void run() {

				// remove waitdialog
				if (FacebookDialog.this.waitdialog != null) {
					FacebookDialog.this.waitdialog.cancel();
				}

				final AlertDialog.Builder builder = new AlertDialog.Builder(FacebookDialog.this);
				builder.setTitle("Fehler!");
				builder.setMessage("Deine Nachricht konnte leider nicht auf Facebook gepostet werden. Probier es gleich noch einmal.");
				builder.setCancelable(true);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		};

		this.runOnUiThread(run);
	}

	/**
	 * The remaining listener callbacks log their kind and fall back to the same error dialog.
	 */
	@Override
	public void onIOException(final IOException e, final Object state) {
		Log.i("error", "onIOException");
		this.showErrorDialog();
	}

	@Override
	public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
		Log.i("error", "onFileNotFoundException");
		this.showErrorDialog();
	}

	@Override
	public void onMalformedURLException(final MalformedURLException e, final Object state) {
		Log.i("error", "onMalformedURLException");
		this.showErrorDialog();
	}

	@Override
	public void onFacebookError(final FacebookError e, final Object state) {
		Log.i("error", "onFacebookError " + e.getMessage());
		this.showErrorDialog();
	}

}
