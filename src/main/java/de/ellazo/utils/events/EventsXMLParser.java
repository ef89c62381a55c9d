package de.ellazo.utils.events;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import de.ellazo.EllaZoApplication;
import de.ellazo.data.Event;
import de.ellazo.data.utils.ExpandableEventsListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;

/**
 * Loads the list of all events from the url given to execute, replaces the application's events
 * with them through the caller's adapter and then fetches each event's thumbnail.
 * 
 * The list is UTF-8 XML; id_meeting, thumbnail and link may be left out:
 * 
 * <pre>
 * &lt;events&gt;
 *   &lt;event&gt;
 *     &lt;id&gt;123&lt;/id&gt;
 *     &lt;title&gt;Stadtlauf&lt;/title&gt;
 *     &lt;date&gt;2014-05-24 10:00:00&lt;/date&gt;
 *     &lt;url&gt;https://host/sport/laufsport/events/123/event.xml&lt;/url&gt;
 *     &lt;thumbnail&gt;https://host/sport/laufsport/events/123/thumb.jpg&lt;/thumbnail&gt;
 *     &lt;id_meeting&gt;ABC123&lt;/id_meeting&gt;
 *     &lt;link&gt;https://host/stadtlauf&lt;/link&gt;
 *   &lt;/event&gt;
 *   ...
 * &lt;/events&gt;
 * </pre>
 * 
 * <ul>
 * <li>id: the event's number, used in the per-event urls; must be a whole number.</li>
 * <li>date: the start, "yyyy-MM-dd HH:mm:ss" in the device's time zone, like the dates of the
 * event detail XML. An event whose date is missing or unreadable is left out.</li>
 * <li>url: absolute url of the event's detail XML (root &lt;event&gt;, read by EventDetail).</li>
 * <li>thumbnail: absolute url of the list image; it is downloaded into the event. An image that
 * cannot be loaded leaves the event without one.</li>
 * <li>id_meeting: the mika meeting id of events with registration, participants and results at
 * mika.</li>
 * <li>link: the event's public web page, used for sharing.</li>
 * </ul>
 * 
 * A non-200 answer, an IO error or a list that cannot be parsed leaves the application's events
 * as they were and ends with {@link IEventsXMLParserCaller#showErrorDialog()}; otherwise it ends
 * with {@link IEventsXMLParserCaller#eventsParserDone()}.
 */
public class EventsXMLParser extends AsyncTask<String, Long, Boolean> {

	private static final String EVENTS = "events";
	private static final String EVENT = "event";
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String DATE = "date";
	private static final String URL = "url";
	private static final String THUMBNAIL = "thumbnail";
	private static final String ID_MEETING = "id_meeting";
	private static final String LINK = "link";

	/**
	 * SimpleDateFormat is not thread safe; each task owns one and uses it only on its background
	 * thread.
	 */
	private final SimpleDateFormat FORMATTER = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private IEventsXMLParserCaller caller;

	/**
	 * The parsed events and, at the same index, their thumbnail urls (null if none).
	 */
	private ArrayList<Event> events = new ArrayList<Event>();
	/**
	 * This list must grow in step with events, so that index i of both belongs to one event. Only
	 * the event end listener adds to either list.
	 */
	private ArrayList<String> thumbnailURLs = new ArrayList<String>();

	/**
	 * These hold the state of the <event> element being read. Both are reset at each <event>
	 * start.
	 */
	private Event tmpEvent;
	private String tmpThumbnailURL;
	/**
	 * Makes onProgressUpdate hand the events to the adapter exactly once, on the first update.
	 */
	private boolean eventsAdded;

	public EventsXMLParser(IEventsXMLParserCaller caller) {
		this.caller = caller;
	}

	@Override
	protected void onPreExecute() {
		caller.showProgressDialog(true);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		AndroidHttpClient httpClient = null;
		try {
			httpClient = AndroidHttpClient
					.newInstance(EllaZoApplication.USERAGENT);
			// Only params[0] is loaded.
			HttpResponse response = httpClient.execute(createRequest(params[0]));

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return false;
			}

			boolean parsed = parse(entity.getContent());
			// The body is drained after parsing, even when parsing failed, so the connection can
			// be reused for the thumbnail requests on the same client.
			entity.consumeContent();
			if (!parsed) {
				return false;
			}

			// The first progress report hands the parsed events to the UI thread, which puts
			// them into the application; the thumbnails are fetched afterwards.
			int count = events.size();
			// With an empty list this single report still comes, so the adapter is cleared and
			// left empty.
			publishProgress(0L, (long) count);

			// Thumbnails load one after another. Each report is (done, total): after the third of
			// ten events it is (3, 10).
			for (int i = 0; i < count; i++) {
				String thumbnailURL = thumbnailURLs.get(i);
				if (!TextUtils.isEmpty(thumbnailURL)) {
					events.get(i).setThumbnail(
							loadThumbnail(httpClient, thumbnailURL));
				}
				// Progress is reported for every event, including those without a thumbnail.
				publishProgress((long) (i + 1), (long) count);
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The thumbnails share this client, so it is closed only after the last one, and on
			// every failure path too.
			if (httpClient != null) {
				httpClient.close();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// Progress updates arrive in order, so the first update seen is the (0, count) report. The
		// adapter gets the same Event objects whose thumbnails are set later on the background
		// thread.
		if (!eventsAdded) {
			eventsAdded = true;

			// The year is read from the device clock at the moment the events are handed over.
			caller.setCurYear(Calendar.getInstance().get(Calendar.YEAR));

			ExpandableEventsListAdapter adapter = caller.getAdapter();
			// Clearing first replaces the previous events instead of adding to them.
			adapter.clear();
			for (Event e : events) {
				adapter.addEvent(e);
			}
		}

		// values[0] is the number of events done, values[1] the total.
		caller.setProgressIndex(values[0], values[1]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The progress dialog is hidden before either end callback runs.
		caller.showProgressDialog(false);

		if (result) {
			caller.eventsParserDone();
		} else {
			caller.showErrorDialog();
		}
	}

	/**
	 * @param url the url to get
	 * @return a GET request with 15 seconds connect and read timeouts
	 */
	private HttpGet createRequest(String url) {
		HttpParams httpParameters = new BasicHttpParams();
		// Connect timeout is 15 s. The socket timeout limits the wait between reads, not the whole
		// download, so a slow transfer can take longer.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);
		HttpGet request = new HttpGet(url);
		request.setParams(httpParameters);
		return request;
	}

	/**
	 * @param httpClient the client to load with
	 * @param url the image url
	 * @return the image bytes or null if the image could not be loaded
	 */
	private byte[] loadThumbnail(AndroidHttpClient httpClient, String url) {
		try {
			HttpResponse response = httpClient.execute(createRequest(url));
			HttpEntity entity = response.getEntity();

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				if (entity != null) {
					// The body of a failed answer is drained so the client's connection can serve
					// the next thumbnail.
					entity.consumeContent();
				}
				return null;
			}

			if (entity != null) {
				// The whole image is read into memory.
				return EntityUtils.toByteArray(entity);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// not a valid url
			e.printStackTrace();
		}
		// This is also reached for a 200 answer without a body.
		return null;
	}

	/**
	 * parses the events list into events and thumbnailURLs.
	 * 
	 * @param in the XML
	 * @return false if the XML could not be read or parsed
	 */
	private boolean parse(InputStream in) {
		RootElement docRoot = new RootElement(EVENTS);
		Element event = docRoot.getChild(EVENT);

		event.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// A fresh Event and a reset thumbnail url per <event>, so nothing carries over
				// from the previous one.
				tmpEvent = new Event();
				tmpThumbnailURL = null;
			}
		});
		event.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Years and months are built from the date, so an event without one is dropped.
				if (tmpEvent.getDate() != null) {
					events.add(tmpEvent);
					thumbnailURLs.add(tmpThumbnailURL);
				}
			}
		});

		event.getChild(ID).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// A value that is not a number fails the whole list.
						tmpEvent.setId(Long.parseLong(body.trim()));
					}
				});

		event.getChild(TITLE).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// Unlike the other fields, the title is not trimmed.
						tmpEvent.setTitle(body);
					}
				});

		event.getChild(DATE).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						try {
							// An unreadable date leaves the date null, so the end listener drops
							// the event. SimpleDateFormat is lenient here: "2014-02-30 10:00:00"
							// becomes March 2. Text after the pattern is ignored.
							tmpEvent.setDate(FORMATTER.parse(body.trim()));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});

		event.getChild(URL).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						tmpEvent.setUrl(body.trim());
					}
				});

		event.getChild(THUMBNAIL).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// An empty element gives "", which doInBackground skips like a missing
						// one.
						tmpThumbnailURL = body.trim();
					}
				});

		event.getChild(ID_MEETING).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						tmpEvent.setIdMeeting(body.trim());
					}
				});

		event.getChild(LINK).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						tmpEvent.setLink(body.trim());
					}
				});

		try {
			// Only the registered elements get listeners; any other element is ignored.
			Xml.parse(in, Xml.Encoding.UTF_8, docRoot.getContentHandler());
		} catch (Exception e) {
			// Unlike the detail parsers, a broken list is reported instead of rethrown, and the
			// events read so far are not used.
			e.printStackTrace();
			// events and thumbnailURLs keep what was read up to the error, but doInBackground
			// returns before using them.
			return false;
		}

		return true;
	}
}
