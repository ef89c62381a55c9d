/*
 * Shows one event's details in three switchable tabs, each backed by an HTML file in app-private
 * storage. On first selection, a tab starts a background task that downloads an XML document for
 * the event. The task parses the document into HTML, writes it to a file and marks the tab as
 * loaded. updateUI then points a WebView at that file. Later selections reuse the file without
 * another download. A shared counter keeps one progress dialog open while any download runs.
 */
package de.ellazo.activities.events;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import de.ellazo.R;
import de.ellazo.EllaZoApplication;
import de.ellazo.data.Event;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;

public class EventInfo extends Fragment {
	/**
	 * Stored under the "id" argument by newInstance, next to TITLE under "title".
	 */
	public static final String ID = "EventInfo";

	public static final String TITLE = "Event";

	/**
	 * The returned fragment carries only the "id" and "title" arguments; onCreateView also reads
	 * an "eventid" long from the same Bundle.
	 */
	public static EventInfo newInstance() {
		EventInfo f = new EventInfo();
		// Supply id and title as arguments.
		Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		f.setArguments(args);

		return f;
	}

	/**
	 * The three tabs; visibleView holds the selected one and decides which file updateUI loads.
	 */
	private enum Views {
		Infos, TBedingungen, Partner
	}
	private Event event;
	private Views visibleView;

	private Button button_infos;

	private Button button_tBedingungen;

	private Button button_partner;

	private View mainview;

	private String imagePath;

	/**
	 * Set only in a task's onPostExecute, so until a download has finished, selecting that tab
	 * starts a new one.
	 */
	private boolean infosLoaded;

	private boolean tBedingungenLoaded;

	private boolean partnerLoaded;

	private ProgressDialog dialog;

	/**
	 * Number of running downloads: two started tasks raise it to 2; the dialog stays up until both
	 * have lowered it back to 0.
	 */
	private int dialog_count;

	public EventInfo() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainview = inflater.inflate(R.layout.layout_event_info, container,
				false);

		// getEvent
		long eventid = getArguments().getLong("eventid");
		// The event comes from the application object by the "eventid" argument; Bundle.getLong
		// gives 0 when that key is missing.
		event = ((EllaZoApplication) getActivity().getApplication())
				.getEventWithID(eventid);

		// Create the UI.
		initializeUI();

		// Create the cache dir.
		imagePath = getActivity().getCacheDir().getAbsolutePath() + "/"
				+ getResources().getString(R.string.app_name) + "/";
		// Any existing directory is emptied and removed so each view creation starts with an empty
		// one; the loop deletes files only, not nested directories.
		File imageDir = new File(imagePath);
		if (imageDir.exists() && imageDir.canWrite()) {
			// delete all files.
			for (File f : imageDir.listFiles()) {
				f.delete();
			}
			// delete dir.
			imageDir.delete();
		}
		// Recreates the directory, whether or not it existed before.
		imageDir.mkdirs();

		// Must run after initializeUI, because switchViewTo restyles the buttons that initializeUI
		// looks up.
		switchViewTo(Views.Infos);

		return mainview;
	}

	/**
	 * Looks ids up in the inflated layout, so it only works after onCreateView has set mainview.
	 */
	private View findViewById(int id) {
		return mainview.findViewById(id);
	}

	/**
	 * Each of the three buttons selects its own tab through switchViewTo.
	 */
	private void initializeUI() {
		button_infos = (Button) findViewById(R.id.button_eventinfo_infos);
		button_tBedingungen = (Button) findViewById(R.id.button_eventinfo_tbedingungen);
		button_partner = (Button) findViewById(R.id.button_eventinfo_partner);

		button_infos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchViewTo(Views.Infos);

			}
		});
		button_tBedingungen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchViewTo(Views.TBedingungen);

			}
		});
		button_partner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchViewTo(Views.Partner);

			}
		});

	}

	/**
	 * File names here must match the names the tasks pass to saveHTMLToFile: "infos",
	 * "tBedingungen" and "partner". getFileStreamPath resolves them in the same private directory
	 * that openFileOutput writes to.
	 */
	private void updateUI() {
		WebView webview = (WebView) findViewById(R.id.webview_eventinfo_content);
		switch (visibleView) {
		case Infos:
			File f = getActivity().getFileStreamPath("infos");
			webview.loadUrl("file://" + f.getAbsolutePath());
			break;
		case TBedingungen:
			f = getActivity().getFileStreamPath("tBedingungen");
			webview.loadUrl("file://" + f.getAbsolutePath());
			break;
		case Partner:
			f = getActivity().getFileStreamPath("partner");
			webview.loadUrl("file://" + f.getAbsolutePath());
			break;
		}

	}

	/**
	 * visibleView is set before any download starts. When a task later calls updateUI, the WebView
	 * shows whichever tab is selected at that moment, which may not be the tab that started the
	 * task.
	 */
	private void switchViewTo(Views view) {
		visibleView = view;
		switch (view) {
		case Infos:
			if (!infosLoaded) {
				loadEventInfo();
			} else {
				updateUI();
			}
			// The selected tab gets the orange-background drawable and orange text style; the
			// other two get the white variants. The other two cases follow the same pattern.
			button_infos
					.setBackgroundResource(R.drawable.button_orange_white_border);
			button_tBedingungen
					.setBackgroundResource(R.drawable.button_white_orange_border);
			button_partner
					.setBackgroundResource(R.drawable.button_white_orange_border);

			button_infos.setTextAppearance(getActivity(),
					R.style.button_orange_text);
			button_tBedingungen.setTextAppearance(getActivity(),
					R.style.button_white_text);
			button_partner.setTextAppearance(getActivity(),
					R.style.button_white_text);
			break;
		case TBedingungen:
			if (!tBedingungenLoaded) {
				loadEventTBedingungen();
			} else {
				updateUI();
			}

			button_infos
					.setBackgroundResource(R.drawable.button_white_orange_border);
			button_tBedingungen
					.setBackgroundResource(R.drawable.button_orange_white_border);
			button_partner
					.setBackgroundResource(R.drawable.button_white_orange_border);

			button_infos.setTextAppearance(getActivity(),
					R.style.button_white_text);
			button_tBedingungen.setTextAppearance(getActivity(),
					R.style.button_orange_text);
			button_partner.setTextAppearance(getActivity(),
					R.style.button_white_text);
			break;
		case Partner:
			if (!partnerLoaded) {
				loadEventPartner();
			} else {
				updateUI();
			}

			button_infos
					.setBackgroundResource(R.drawable.button_white_orange_border);
			button_tBedingungen
					.setBackgroundResource(R.drawable.button_white_orange_border);
			button_partner
					.setBackgroundResource(R.drawable.button_orange_white_border);

			button_infos.setTextAppearance(getActivity(),
					R.style.button_white_text);
			button_tBedingungen.setTextAppearance(getActivity(),
					R.style.button_white_text);
			button_partner.setTextAppearance(getActivity(),
					R.style.button_orange_text);
			break;
		}
	}

	/**
	 * Creates the dialog once and reuses it. true increments the counter and false decrements it.
	 * The dialog shows while the count is above 0 and is dismissed otherwise.
	 */
	private void showProgressDialog(boolean show) {

		if (dialog == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.progress_pleasewait));
			dialog.setIndeterminate(true);
		}

		if (show) {
			dialog_count++;
		} else {
			dialog_count--;
		}

		if (dialog_count > 0) {
			// if still elements are present, show the dialog
			dialog.show();
		} else {
			// if no more elements are present to load, dismiss the dialog
			dialog.dismiss();
		}

	}

	/**
	 * Each call runs a new task instance, since an AsyncTask can only be executed once.
	 */
	private void loadEventInfo() {
		EventInfoXMLParser parser = new EventInfoXMLParser();
		parser.execute(event);
	}

	private void loadEventTBedingungen() {
		EventTBedingungenXMLParser parser = new EventTBedingungenXMLParser();
		parser.execute(event);
	}

	private void loadEventPartner() {
		EventPartnerXMLParser parser = new EventPartnerXMLParser();
		parser.execute(event);
	}

	/**
	 * Fetches the info XML and writes it as HTML to the "infos" file. Any failure still saves a
	 * file and marks the tab loaded.
	 */
	private class EventInfoXMLParser extends AsyncTask<Event, Void, Void> {

		private static final String FOOTER = "</body></html>";

		private static final String HEADER = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\""
				+
				"\"http://www.w3.org/TR/html4/loose.dtd\">"
				+
				"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body style=\"font-size: 75%; font-family: Arial\">";

		private static final String INFOS = "infos";
		private static final String INFO = "info";
		private static final String TITLE = "title";
		private static final String TEXT = "text";

		Event event;
		private StringBuilder htmlbody;
		/**
		 * Set as soon as any title or text element ends; it decides whether the fallback message
		 * is written.
		 */
		private boolean hasContent = false;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog counter is touched only
			// from that thread.
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Event... params) {
			event = params[0];

			setHTMLBody(new StringBuilder(HEADER));

			// For an event with id 42 the path ends in "events/42/info/infos_and_dates.xml",
			// appended to BASEURL.
			String url = EllaZoApplication.BASEURL + "events/"
					+ String.valueOf(event.getId()) + "/info/infos_and_dates.xml";
			AndroidHttpClient client = AndroidHttpClient
					.newInstance("Laufsport Android App");
			HttpParams httpParams = new BasicHttpParams();
			// Both connecting and waiting for data are limited to 15000 ms, that is 15 seconds
			// each.
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpConnectionParams.setSoTimeout(httpParams, 15000);
			HttpGet get = new HttpGet(url);
			get.setParams(httpParams);

			try {
				HttpResponse response = client.execute(get);
				// A missing or non-200 response throws HttpException; it is caught without
				// logging, and the header-only body gets the fallback message.
				if (response == null) {
					throw new HttpException();
				}
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new HttpException();
				}
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream in = response.getEntity().getContent();
					parse(in);
					entity.consumeContent();
				}
			} catch (IOException | RuntimeException e) {
				// Aborting releases the connection before the finally block closes the client.
				get.abort();
				e.printStackTrace();
			} catch (HttpException e) {
			} finally {
				if (client != null) {
					client.close();
				}
			}

			// Runs on success and on every caught failure, so a file always exists for updateUI to
			// load.
			saveFinalHTMLBody();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips the flag, the WebView and the dialog when the fragment is no longer attached
			// to an activity.
			if (getActivity() == null) {
				return;
			}
			infosLoaded = true;
			updateUI();
			showProgressDialog(false);
		}

		/**
		 * Expects <infos> containing <info> elements, each with <title> and <text> children. Other
		 * elements are ignored by the android.sax listeners.
		 */
		private void parse(InputStream in) {
			RootElement root = new RootElement(INFOS);
			Element info = root.getChild(INFO);

			root.setEndElementListener(new EndElementListener() {

				@Override
				public void end() {
					// The footer is added only when the closing root tag is reached.
					setHTMLBody(getHTMLBody().append(FOOTER));

				}
			});
			info.setEndElementListener(new EndElementListener() {

				@Override
				public void end() {
				}
			});
			info.getChild(TITLE).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							hasContent = true;
							// Title and text bodies are appended without HTML encoding, so any
							// markup in them is rendered by the WebView.
							setHTMLBody(getHTMLBody().append(body));
						}
					});
			info.getChild(TEXT).setEndTextElementListener(
					new EndTextElementListener() {

						@Override
						public void end(String body) {
							hasContent = true;
							setHTMLBody(getHTMLBody().append(body));

						}
					});

			try {
				// Parse the XML.
				Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Exception e) {
				// Wrapping parse errors as RuntimeException routes them into doInBackground's
				// IOException/RuntimeException handler.
				throw new RuntimeException(e);
			}

		}

		/**
		 * The builder is mutated in place by append, so the setter calls in the listeners store
		 * the same object again.
		 */
		private StringBuilder getHTMLBody() {
			return htmlbody;
		}

		private void setHTMLBody(StringBuilder htmlbody) {
			this.htmlbody = htmlbody;
		}

		/**
		 * With content, the body is saved as built. Without content, a placeholder message and the
		 * footer are appended first.
		 */
		private void saveFinalHTMLBody() {
			String html;
			if (hasContent) {
				html = getHTMLBody().toString();
				saveHTMLToFile(html, INFOS);
			} else {
				html = getHTMLBody().append("keine Infos gefunden")
						.append(FOOTER).toString();
				saveHTMLToFile(html, INFOS);
			}

		}

	}

	/**
	 * Same flow and XML layout as the info task, but downloads terms_and_conditions.xml and saves
	 * to "tBedingungen". It differs on a non-200 status, where it cancels instead of writing a
	 * file.
	 */
	private class EventTBedingungenXMLParser extends AsyncTask<Event, Void, Void> {

		private static final String FOOTER = "</body></html>";

		private static final String HEADER = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\""
				+
				"\"http://www.w3.org/TR/html4/loose.dtd\">"
				+
				"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body style=\"font-size: 75%; font-family: Arial\">";

		private static final String INFOS = "infos";
		private static final String INFO = "info";
		private static final String TITLE = "title";
		private static final String TEXT = "text";

		Event event;
		private StringBuilder htmlbody;
		private boolean hasContent = false;

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Event... params) {
			event = params[0];

			setHTMLBody(new StringBuilder(HEADER));

			AndroidHttpClient client = AndroidHttpClient
					.newInstance("Laufsport Android App");
			try {
				String url = EllaZoApplication.BASEURL + "events/"
						+ String.valueOf(event.getId()) + "/info/terms_and_conditions.xml";
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				HttpConnectionParams.setSoTimeout(httpParams, 15000);
				HttpGet get = new HttpGet(url);
				get.setParams(httpParams);
				HttpResponse response = client.execute(get);
				// Cancelling skips saveFinalHTMLBody and onPostExecute. Only onCancelled runs, so
				// tBedingungenLoaded stays false and the next selection downloads again.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					cancel(false);
					return null;
				}
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream in = response.getEntity().getContent();
					parse(in);
					entity.consumeContent();
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			} finally {
				if (client != null) {
					client.close();
				}
			}

			saveFinalHTMLBody();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() == null) {
				return;
			}
			tBedingungenLoaded = true;
			updateUI();
			showProgressDialog(false);
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after cancel, so the dialog counter is
		 * still lowered.
		 */
		@Override
		protected void onCancelled() {
			showProgressDialog(false);
		}

		private void parse(InputStream in) {
			RootElement root = new RootElement(INFOS);
			Element info = root.getChild(INFO);

			root.setEndElementListener(new EndElementListener() {

				@Override
				public void end() {
					setHTMLBody(getHTMLBody().append(FOOTER));

				}
			});
			info.setEndElementListener(new EndElementListener() {

				@Override
				public void end() {
				}
			});
			info.getChild(TITLE).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							hasContent = true;
							setHTMLBody(getHTMLBody().append(body));
						}
					});
			info.getChild(TEXT).setEndTextElementListener(
					new EndTextElementListener() {

						@Override
						public void end(String body) {
							hasContent = true;
							setHTMLBody(getHTMLBody().append(body));

						}
					});

			try {
				// Parse the XML.
				Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}

		private StringBuilder getHTMLBody() {
			return htmlbody;
		}

		private void setHTMLBody(StringBuilder htmlbody) {
			this.htmlbody = htmlbody;
		}

		private void saveFinalHTMLBody() {
			String html;
			if (hasContent) {
				html = getHTMLBody().toString();
				saveHTMLToFile(html, "tBedingungen");
			} else {
				html = getHTMLBody().append("keine Infos gefunden")
						.append(FOOTER).toString();
				saveHTMLToFile(html, "tBedingungen");
			}

		}

	}

	/**
	 * Turns partner.xml into a centred table with one image row per <partner> and saves it to
	 * "partner". A non-200 status cancels the task the same way as the terms task.
	 */
	private class EventPartnerXMLParser extends AsyncTask<Event, Void, Void> {

		/**
		 * Closes the table that HEADER opens.
		 */
		private static final String FOOTER = "</table></body></html>";

		private static final String HEADER = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\""
				+
				"\"http://www.w3.org/TR/html4/loose.dtd\">"
				+
				"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body style=\"font-size: 75%; font-family: Arial\"><table align=\"center\" cellpadding=\"10\">";

		private static final String PARTNERS = "partners";
		private static final String PARTNER = "partner";
		private static final String NAME = "name";
		private static final String PICTURE = "picture";

		Event event;
		private StringBuilder htmlbody;
		/**
		 * Picture text of the partner currently being parsed, written out when that partner
		 * element ends.
		 */
		private String picture;
		private boolean hasContent = false;

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Event... params) {
			event = params[0];

			setHTMLBody(new StringBuilder(HEADER));

			AndroidHttpClient client = AndroidHttpClient
					.newInstance("Laufsport Android App");
			try {
				String url = EllaZoApplication.BASEURL + "events/"
						+ String.valueOf(event.getId()) + "/info/partner.xml";
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
				HttpConnectionParams.setSoTimeout(httpParams, 15000);
				HttpGet get = new HttpGet(url);
				get.setParams(httpParams);
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					cancel(false);
					return null;
				}
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream in = response.getEntity().getContent();
					parse(in);
					entity.consumeContent();
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			} finally {
				if (client != null) {
					client.close();
				}
			}

			saveFinalHTMLBody();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() == null) {
				return;
			}
			partnerLoaded = true;
			updateUI();
			showProgressDialog(false);
		}

		@Override
		protected void onCancelled() {
			showProgressDialog(false);
		}

		private void parse(InputStream in) {
			RootElement root = new RootElement(PARTNERS);
			Element partner = root.getChild(PARTNER);

			root.setEndElementListener(new EndElementListener() {

				@Override
				public void end() {
					setHTMLBody(getHTMLBody().append(FOOTER));

				}
			});
			partner.setStartElementListener(new StartElementListener() {

				@Override
				public void start(Attributes attributes) {
					// Cleared at each partner start, so a partner without a <picture> gets an
					// empty src instead of the previous partner's image.
					picture = "";
				}
			});
			partner.setEndElementListener(new EndElementListener() {

				@Override
				public void end() {

					// TextUtils.htmlEncode escapes the value: a picture "a&b.png" becomes <img
					// src="a&amp;b.png"> inside a centred row.
					setHTMLBody(getHTMLBody().append(
							String.format(
									"<tr align=\"center\"><td><img src=\"%s\"></td></tr>",
									TextUtils.htmlEncode(picture))));
				}
			});
			partner.getChild(NAME).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							// Names are not rendered; a name only counts as content, which
							// suppresses the placeholder message.
							hasContent = true;
						}
					});
			partner.getChild(PICTURE).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							hasContent = true;
							picture = body;
						}
					});

			try {
				// Parse the XML.
				Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}

		private StringBuilder getHTMLBody() {
			return htmlbody;
		}

		private void setHTMLBody(StringBuilder htmlbody) {
			this.htmlbody = htmlbody;
		}

		private void saveFinalHTMLBody() {
			String html;
			if (hasContent) {
				html = getHTMLBody().toString();
				saveHTMLToFile(html, "partner");
			} else {
				html = getHTMLBody().append("keine Infos gefunden")
						.append(FOOTER).toString();
				saveHTMLToFile(html, "partner");
			}

		}

	}

	/**
	 * Called from the tasks' background threads. It writes the HTML as UTF-8, matching the charset
	 * declared in each HEADER. Open and write errors are ignored, so a failed write leaves
	 * whatever file was there before.
	 */
	private void saveHTMLToFile(String html, String filename) {

		FileOutputStream out = null;
		OutputStreamWriter osw = null;

		Context context = getActivity();
		// Without an attached activity there is no Context to open the file with, so nothing is
		// written.
		if (context == null) {
			return;
		}
		try {
			// openFileOutput truncates an existing file of the same name, so each download
			// replaces the tab's previous HTML.
			out = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
			osw = new OutputStreamWriter(out, "utf-8");
			osw.write(html);
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		} finally {
			// The writer is flushed and closed first so its buffered characters reach the stream
			// before the stream itself is closed.
			if (osw != null) {
				try {
					osw.flush();
					osw.close();
				} catch (IOException ex) {
				}
			}

			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException ex) {
				}
			}
		}

	}

}
