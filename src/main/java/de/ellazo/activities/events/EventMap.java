/*
 * Shows the routes of one event on a map, each route selectable by a button. onCreateView looks up
 * the event and sets up the map, then PlanXMLParser downloads the event's plan list and publishes
 * each entry as a Plan, which addPlan turns into a button. The first button added is selected at
 * once, and showPlan starts a KMLParser that streams the route's coordinates as GeoPoints into the
 * shared PathOverlay and then zooms the map to their bounding box. Both task types share one
 * progress dialog through a counter. If the plan list yields no plans, an alert sends the user
 * back.
 */
package de.ellazo.activities.events;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import de.ellazo.R;
import de.ellazo.EllaZoApplication;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.Event;
import de.ellazo.utils.map.PathOverlay;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EventMap extends Fragment {

	// STANDARD VALUES
	public static final String ID = "EventMap";
	public static final String TITLE = "Event";

	// DIALOGS
	private ProgressDialog dialog;
	/**
	 * Number of show requests not yet matched by a hide request; the shared dialog is visible
	 * while this is above zero.
	 */
	private int dialog_count;

	// PRIVATE
	private ArrayList<Button> planButtons;
	private PathOverlay pathOverlay;
	private Event event;
	private View mainview;

	/**
	 * Only "id" and "title" are stored here, while onCreateView reads "eventid" from the same
	 * arguments bundle.
	 */
	public static EventMap newInstance() {
		EventMap f = new EventMap();
		Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainview = inflater.inflate(R.layout.layout_event_map, container, false);

		// Bundle.getLong returns 0 when no "eventid" entry is present.
		long eventid = getArguments().getLong("eventid");
		event = ((EllaZoApplication) getActivity().getApplication())
				.getEventWithID(eventid);

		initializeUI();
		return mainview;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Clear the map view reference held by the MapActivity
		try {
			// getDeclaredField throws rather than returning null when the field is absent, and set
			// throws if the host activity is not a MapActivity; both cases end in the catch below
			// and leave the view destroyed as usual.
			Field mMapViewField = MapActivity.class
					.getDeclaredField("mMapView");
			if (mMapViewField != null) {
				mMapViewField.setAccessible(true);
				mMapViewField.set(getActivity(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*******************************************************************
	 * INITIALIZE **
	 ******************************************************************/

	private View findViewById(int id) {
		return mainview.findViewById(id);
	}

	/**
	 * The overlay comes from getPathOverlay, so a recreated view reuses the same overlay object.
	 * addPlans runs last because plan loading needs the map and its overlay already in place.
	 */
	private void initializeUI() {
		getMapView().setBuiltInZoomControls(true);
		getMapView().displayZoomControls(true);
		getMapView().setClickable(true);
		getMapView().getOverlays().add(getPathOverlay());
		addPlans();
	}

	private void addPlans() {
		PlanXMLParser parser = new PlanXMLParser();
		parser.execute(new Event[] { event });
	}

	/*******************************************************************
	 * LAYOUT **
	 ******************************************************************/

	private MapView getMapView() {
		return (MapView) findViewById(R.id.mapview_eventmap_map);
	}

	/**
	 * Created once per fragment and shared by every KMLParser run; showPlan clears it before a new
	 * route is loaded.
	 */
	private PathOverlay getPathOverlay() {
		if (pathOverlay == null) {
			pathOverlay = new PathOverlay(getActivity());
		}
		return pathOverlay;
	}

	/**
	 * Holds the buttons in the order their plans were published. It is used for the highlight
	 * toggle and for the empty check in showPlanOrError.
	 */
	private ArrayList<Button> getPlanButtons() {
		if (planButtons == null) {
			planButtons = new ArrayList<Button>();
		}
		return planButtons;
	}

	private void addPlan(final Plan plan) {
		Button button = new Button(getActivity());
		button.setText(plan.getDescription());
		button.setBackgroundResource(R.drawable.button_white_orange_border);
		button.setTextAppearance(getActivity(), R.style.button_white_text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlan(plan);
				// Restyles every button so that only the clicked one is orange and all others are
				// white.
				for (Button button : getPlanButtons()) {
					if (button == v) {
						button.setBackgroundResource(R.drawable.button_orange_white_border);
						button.setTextAppearance(getActivity(),
								R.style.button_orange_text);
					} else {
						button.setBackgroundResource(R.drawable.button_white_orange_border);
						button.setTextAppearance(getActivity(),
								R.style.button_white_text);
					}
				}
			}
		});

		// Every button gets weight 1, so the buttons share the container's free space equally.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		layoutParams.setMargins(5, 0, 5, 0);
		LinearLayout container = (LinearLayout) findViewById(R.id.linearLayout_eventmap_plancontainer);
		container.addView(button, layoutParams);
		container.invalidate();

		getPlanButtons().add(button);
		// A size of 1 means this is the first plan published, so it is selected and loaded without
		// a click. With three kml_file entries, the first route loads at once and the other two
		// wait for a click.
		if (getPlanButtons().size() == 1) {
			button.setBackgroundResource(R.drawable.button_orange_white_border);
			button.setTextAppearance(getActivity(), R.style.button_orange_text);
			showPlan(plan);
		}
	}

	private void showPlan(Plan plan) {
		// The old route is removed before the download starts, so points from the new task are not
		// drawn onto the previous path.
		getPathOverlay().clear();
		KMLParser parser = new KMLParser();
		parser.execute(new Plan[] { plan });
	}

	/**
	 * Runs only from PlanXMLParser.onPostExecute, which is also reached after a download or parse
	 * exception because doInBackground catches it. A non-200 status cancels the task instead, so
	 * this never runs in that case.
	 */
	protected void showPlanOrError() {
		if (getPlanButtons().size() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Keine Strecken gefunden");
			builder.setMessage("Für dieses Event stehen zur Zeit keine Strecken zur Verfügung.");
			// Not cancelable, so the Okay button, which navigates back, is the only way to close
			// the alert.
			builder.setCancelable(false);
			builder.setPositiveButton("Okay",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Tabbar.controller.goBack();
						}
					});
			builder.show();
		}
	}

	/*******************************************************************
	 * DIALOGS **
	 ******************************************************************/

	protected void showProgressDialog(boolean show) {
		// Created lazily on first use and reused afterwards, so all tasks show and dismiss the
		// same dialog.
		if (dialog == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources()
					.getString(R.string.progress_pleasewait));
			dialog.setIndeterminate(true);
		}

		// Trace: the plan task raises the count to 1, the first KMLParser started from its
		// progress update raises it to 2, the plan task ends at 1 and the dialog stays, and the
		// route task ends at 0 and dismisses it.
		if (show) {
			dialog_count++;
		} else {
			dialog_count--;
		}

		if (dialog_count > 0) {
			dialog.show();
		} else {
			dialog.dismiss();
		}
	}

	/*******************************************************************
	 * Private Class **
	 ******************************************************************/

	private class KMLParser extends AsyncTask<Plan, GeoPoint, Void> {

		/**
		 * Bounding box of the parsed points in microdegrees. The first point sets all four edges,
		 * and later points only widen them.
		 */
		boolean firstPoint = true;
		int right;
		int left;
		int top;
		int bottom;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Plan... params) {
			Plan kml = params[0];
			AndroidHttpClient client = AndroidHttpClient
					.newInstance("ExampleShop Laufsport Android App");

			try {
				String url = kml.getUrl();

				HttpParams httpParameters = new BasicHttpParams();
				// Connection and read timeouts of 15 seconds each.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
				HttpConnectionParams.setSoTimeout(httpParameters, 15000);

				HttpGet get = new HttpGet(url);
				get.setParams(httpParameters);

				HttpResponse response = client.execute(get);

				// For any status other than 200 the task is cancelled and nothing is parsed;
				// onCancelled lowers the progress counter.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so
					// no zoom happens.
					cancel(false);
					return null;
				}

				final HttpEntity entity = response.getEntity();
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
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// zoomToSpan takes the latitude span first, then the longitude span. With top
			// 52,520,000 and bottom 52,500,000, the latitude span is 20,000 and the center
			// latitude is 52,510,000. If no point was parsed, all edges remain 0, so both spans
			// are 0 and the center is 0,0.
			getMapView().getController().zoomToSpan(Math.abs(top - bottom),
					Math.abs(left - right));
			getMapView().getController().animateTo(
					new GeoPoint((top + bottom) / 2, (left + right) / 2));
			getMapView().invalidate();
			showProgressDialog(false);
		}

		@Override
		protected void onCancelled() {
			showProgressDialog(false);
		}

		@Override
		protected void onProgressUpdate(GeoPoint... values) {
			super.onProgressUpdate(values);
			// add fills only index 0 of the published array, so only the first element is read.
			getPathOverlay().addPoint(values[0]);
		}

		private void parse(InputStream in) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// Never load external entities
				db.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId,
							String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Document doc = db.parse(in);

				// Every coordinates element anywhere in the document is read, and the points of
				// all of them are joined into one path.
				NodeList nl = doc.getElementsByTagName("coordinates");
				for (int i = 0; i < nl.getLength(); i++) {
					Node rootNode = nl.item(i);
					NodeList childs = rootNode.getChildNodes();
					for (int j = 0; j < childs.getLength(); j++) {
						Node child = childs.item(j);

						String txt = child.getNodeValue();

						// Whitespace runs collapse to single spaces before splitting, so "
						// 13.4,52.5,0\n 13.41,52.51,0 " gives the two tuples "13.4,52.5,0" and
						// "13.41,52.51,0".
						String[] parts = txt.trim().replaceAll("\\s+", " ")
								.split(" ");
						for (String part : parts) {
							add(part);
						}
					}
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void add(String part) {
			String[] coordinates = part.trim().split(",");
			GeoPoint[] ret = new GeoPoint[2];
			// Tuples are ordered longitude, latitude, optional altitude, and the altitude is
			// ignored. "13.4,52.5,0" gives lat 52,500,000 and lng 13,400,000, and the int cast
			// truncates any further digits.
			int lat = (int) (Double.parseDouble(coordinates[1]) * 1E6);
			int lng = (int) (Double.parseDouble(coordinates[0]) * 1E6);
			ret[0] = new GeoPoint(lat, lng);

			if (firstPoint) {
				right = left = lng;
				top = bottom = lat;
				firstPoint = false;
			} else {
				// Since left is never greater than right, a point cannot lie beyond both edges, so
				// else-if is enough; top and bottom work the same way.
				if (lng < left) {
					left = lng;
				} else if (right < lng) {
					right = lng;
				}

				if (top < lat) {
					top = lat;
				} else if (lat < bottom) {
					bottom = lat;
				}
			}

			publishProgress(ret);
		}

	}

	/**
	 * Holds one route as parsed from the plan list: the KML address that KMLParser downloads and
	 * the button label.
	 */
	private class Plan {

		private String url;
		private String description;

		public Plan(String url, String description) {
			this.url = url;
			this.description = description;
		}

		public String getUrl() {
			return url;
		}

		public String getDescription() {
			return description;
		}

	}

	private class PlanXMLParser extends AsyncTask<Event, Plan, Void> {

		/**
		 * Expected structure: a kml_files root containing kml_file elements, each with url and
		 * description children.
		 */
		private static final String FILES = "kml_files";
		private static final String FILE = "kml_file";
		private static final String URL = "url";
		private static final String DESCRIPTION = "description";

		/**
		 * Scratch values for the kml_file currently being parsed. They are reset to empty at its
		 * start, so a missing child yields an empty string rather than the previous entry's value.
		 */
		private String url;
		private String description;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Event... params) {
			Event event = params[0];
			AndroidHttpClient client = AndroidHttpClient
					.newInstance("ExampleShop Laufsport Android App");

			try {
				// For example, event id 7 gives BASEURL followed by "events/7/info/plan.xml".
				String url = EllaZoApplication.BASEURL + "events/"
						+ String.valueOf(event.getId()) + "/info/plan.xml";

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
				HttpConnectionParams.setSoTimeout(httpParameters, 15000);

				HttpGet get = new HttpGet(url);
				get.setParams(httpParameters);

				HttpResponse response = client.execute(get);

				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					cancel(false);
					return null;
				}

				final HttpEntity entity = response.getEntity();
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
			return null;
		}

		@Override
		protected void onProgressUpdate(Plan... values) {
			super.onProgressUpdate(values);
			// getActivity is null once the fragment is detached, and addPlan needs the activity to
			// build buttons.
			if (getActivity() == null) {
				return;
			}
			addPlan(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Returns before any dialog or UI work when the fragment is detached.
			if (getActivity() == null) {
				return;
			}
			showProgressDialog(false);
			showPlanOrError();
		}

		@Override
		protected void onCancelled() {
			showProgressDialog(false);
		}

		public void parse(InputStream in) {
			// Listeners fire while Xml.parse streams the input, so each Plan is published as soon
			// as its kml_file element closes, before the rest of the document is read.
			RootElement root = new RootElement(FILES);
			Element file = root.getChild(FILE);

			file.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					url = "";
					description = "";
				}
			});

			file.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					Plan plan = new Plan(url, description);
					publishProgress(plan);
				}
			});

			file.getChild(URL).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							url = body;
						}
					});

			file.getChild(DESCRIPTION).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							description = body;
						}
					});

			try {
				// Any parse failure is rethrown unchecked and caught in doInBackground like a
				// failed download.
				Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}

}
