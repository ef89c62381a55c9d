/*
 * Shows paged, searchable result lists for the races of one event inside a tab fragment.
 * onCreateView looks up the event from the "eventid" argument, adds one button per race that has a
 * short description, and selects the first button, which starts the first load. Each load
 * (showRace) copies the selected race id, the row offset and the search term into
 * RaceLoaderProperties. It then runs a RaceLoader that posts a JSON request and feeds each parsed
 * Result into the shared adapter on the UI thread. Selecting a race or starting a search clears
 * the list and restarts at offset 0, while the footer button appends the next PAGECOUNT rows.
 */
package de.ellazo.activities.events;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.ellazo.R;
import de.ellazo.EllaZoApplication;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.Event;
import de.ellazo.data.Race;
import de.ellazo.data.Result;
import de.ellazo.data.utils.ResultsListAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EventResults extends Fragment {
	
	/**
	 * newInstance stores ID and TITLE in the arguments Bundle under the keys "id" and "title".
	 */
	public static final String ID = "EventResults";
	public static final String TITLE = "Event";
	
	private Event event;
	private ArrayList<Button> racebuttons;

	private Race selectedRace;
	private ResultsListAdapter adapter;
	/**
	 * Despite its name, this is a row offset sent as pageStart, not a page number; after two
	 * footer taps it is 40.
	 */
	private int page;
	/**
	 * Sent as searchTerm with every request; it is the empty string while no search is active.
	 */
	private String searchstring;
	/**
	 * Rows requested per call (pageMaxCount), and also the step the footer adds to page.
	 */
	private final static int PAGECOUNT = 20;
	
	private ProgressDialog dialog;
	/**
	 * Number of loaders currently between onPreExecute and onPostExecute; the dialog stays open
	 * while it is above zero.
	 */
	private int dialog_count;
	
	/**
	 * Only id and title are set here, but onCreateView also reads a long "eventid" argument, which
	 * Bundle.getLong returns as 0 when it is absent.
	 */
	public static EventResults newInstance() {
	      EventResults f = new EventResults();
	      Bundle b = new Bundle();
	      b.putString("id", ID);
	      b.putString("title", TITLE);
	      f.setArguments(b);
	  
	      return f; 
	}
	
	public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	}
	
	/**
	 * Set only in onCreateView; the private findViewById searches inside it, so that helper must
	 * not run before inflation.
	 */
	private View mainview;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainview = inflater.inflate(R.layout.layout_event_lists, container, false);
		
		//wird beim erstellen an diesen Tab übergeben
		long eventid = getArguments().getLong("eventid");
		event = ((EllaZoApplication)getActivity().getApplication()).getEventWithID(eventid);
		
		page = 0;
		searchstring = "";
		// The adapter must exist before initializeUI, because adding the first race button starts
		// a loader that writes into it.
		adapter = new ResultsListAdapter(getActivity());
		Button moreButton = new Button(getActivity());
		moreButton.setText("mehr...");
		moreButton.setBackgroundColor(Color.TRANSPARENT);
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No reset here, so the next rows are appended; for example, offset 0 becomes 20
				// and the request asks for rows starting at 20.
				page+=PAGECOUNT;
				showRace();
			}
		});
		ListView lv = (ListView)findViewById(R.id.listView_event_content);
		
		lv.setClickable(false);
		
		// The footer is added before setAdapter, because older Android versions reject footers
		// added after an adapter is set.
		lv.addFooterView(moreButton, null, true);
		lv.setAdapter(adapter);
		initializeUI();
		
		final LinearLayout searchbar = (LinearLayout)findViewById(R.id.linearLayout_event_searchbar);
		
		final LinearLayout buttonbar = (LinearLayout)findViewById(R.id.linearLayout_event_racecontainer);
		
		final EditText searchfield = (EditText)findViewById(R.id.editText_event_search);
		
		// The extra button belongs to the shared Tabbar; this fragment takes over its image and
		// listener, and onDestroyView hides it again.
		ImageButton extraButton = Tabbar.controller.getExtraButton();
		
		extraButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_suche));
		extraButton.setVisibility(View.VISIBLE);
		extraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both bars share one slide-out animation. The search bar is set to GONE only in
				// onAnimationEnd, so it stays visible while it slides. The search is then cleared
				// and the current race reloads from offset 0.
				if (searchbar.getVisibility()==View.VISIBLE) {
					Animation anim_to = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_out100);
					anim_to.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							searchbar.setVisibility(View.GONE);
						}
					});
					searchbar.startAnimation(anim_to);
					buttonbar.startAnimation(anim_to);
					adapter.reset();
					page = 0;
					searchstring = "";
					showRace();
				} else {
					// The bar is made visible right away so that both entry animations play on a
					// shown view.
					Animation anim_ti = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_in100);
					Animation anim_ai = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_fade_in);
					searchbar.startAnimation(anim_ai);
					buttonbar.startAnimation(anim_ti);
					searchbar.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchfield.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is handled, and returning true consumes it. Other
				// actions, or any exception during the reload, return false so the default editor
				// handling applies.
				if (actionId==EditorInfo.IME_ACTION_SEARCH) {
					try {
						adapter.reset();
						page = 0;
						searchstring = v.getText().toString();
						showRace();
						return true;
					} catch (Exception e) {}
				}
				return false;
			}
		});
		
		return mainview;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hides the shared button so that other tabs do not show this fragment's search icon.
		Tabbar.controller.getExtraButton().setVisibility(View.INVISIBLE);
	}
	
	private View findViewById(int id) {
		return mainview.findViewById(id);
	}
	
	private void initializeUI() {
		for (final Race race : event.getRaces())
			addRace(race);
	}
	
	private void addRace(final Race race) {
		// A race without a short description gets no button, so it can never be selected or
		// loaded.
		if (race.getShortDescription()==null || race.getShortDescription().length()==0)
			return;
		
		final Button button = new Button(getActivity());
		button.setText(race.getShortDescription());
		button.setBackgroundResource(R.drawable.button_white_orange_border);
		button.setTextAppearance(getActivity(), R.style.button_white_text);
		
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// reset clears the list and the offset but keeps searchstring, so a newly chosen
				// race loads filtered by the current search term.
				reset();
				selectedRace = race;
				showRace();
				// The clicked button is found by identity against v, then restyled as selected,
				// and every other button is restyled as unselected.
				for (Button b : getRaceButtons()) {
					if (b==v) {
						b.setBackgroundResource(R.drawable.button_orange_white_border);
						b.setTextAppearance(getActivity(), R.style.button_orange_text);
					} else {
						b.setBackgroundResource(R.drawable.button_white_orange_border);
						b.setTextAppearance(getActivity(), R.style.button_white_text);
					}
				}
			}
		});
		// A weight of 1 on each button shares the container width equally among all race buttons.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		layoutParams.setMargins(5, 0, 5, 0);
		
		LinearLayout container = (LinearLayout)findViewById(R.id.linearLayout_event_racecontainer);
		container.addView(button, layoutParams);
		
		container.invalidate();
		
		getRaceButtons().add(button);
		// Only the first button added gets the selected style and starts a load; later buttons
		// wait for a click.
		if (getRaceButtons().size()==1) {
			button.setBackgroundResource(R.drawable.button_orange_white_border);
			button.setTextAppearance(getActivity(), R.style.button_orange_text);
			reset();
			selectedRace = race;
			showRace();
		}
	}
	
	/**
	 * Creates the list on first use, so callers never see null.
	 */
	private ArrayList<Button> getRaceButtons() {
		if (racebuttons==null)
			racebuttons = new ArrayList<Button>();
		return racebuttons;
	}
	
	private void reset() {
		page = 0;
		adapter.reset();
	}
	
	private void showRace() {
		// Nothing is loaded while no race is selected: an event whose races all lack a short
		// description gets no race button, yet search and the footer still call this.
		if (selectedRace==null)
			return;
		// The values are copied at this moment, so later changes to page or searchstring do not
		// affect a loader that is already running. Overlapping loaders each append their rows to
		// the same adapter as they arrive.
		RaceLoaderProperties properties = new RaceLoaderProperties(selectedRace.getId(), page, searchstring);
		RaceLoader loader = new RaceLoader();
		loader.execute(properties);
	}
	
	private class RaceLoader extends AsyncTask<RaceLoaderProperties, Result, Void> {
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog counter is raised before
			// any row arrives.
			showProgressDialog(true);
		}
		
		@Override
		protected Void doInBackground(RaceLoaderProperties... params) {
			RaceLoaderProperties properties = params[0];
			try {
				// The authentication block is nested under "callData" in the request body.
				JSONObject calldata = new JSONObject();
				calldata.put("apiVersion", 1);
				calldata.put("apiKey", "YOUR_API_KEY");
				calldata.put("client", "ellazo");
				calldata.put("username", "testuser");
				calldata.put("password", "secret");
				
				JSONObject data = new JSONObject();
				data.put("callData", calldata);
				data.put("idRace", properties.getRaceid());
				data.put("searchTerm", properties.getSearch());
				data.put("pageStart", properties.getPage());
				data.put("pageMaxCount", PAGECOUNT);
				data.put("orderBy", "place_no_sex_asc");
				
				// Every load builds its own scheme registry, connection manager and client, and
				// the single-connection manager serves just this one request.
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				
				HttpParams httpParams = new BasicHttpParams();
				httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
				httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
				// With expect-continue off, the body is sent at once instead of waiting for a 100
				// Continue reply.
				httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				
				ClientConnectionManager cm = new SingleClientConnManager(httpParams, schemeRegistry);
				HttpClient client = new DefaultHttpClient(cm, httpParams);
				
				HttpPost request = new HttpPost(EllaZoApplication.BASEURL_MIKA_ROOT + "sps/SportsProPortal/rest/appapi/meetinginfo/results");
				request.setHeader(new BasicHeader("Content-Type", "application/json"));
				request.setHeader(new BasicHeader("Content-Encoding", "UTF-8"));

				StringEntity se = new StringEntity(data.toString(), HTTP.UTF_8);
				request.setEntity(se);
				
				HttpResponse response = client.execute(request);
				// A null response ends the load with no rows added.
				if (response==null)
					return null;
				
				int code = response.getStatusLine().getStatusCode();
				// Only status 200 is parsed. Any other status falls through to the final return
				// null, leaving the list unchanged and showing no message.
				if (code==HttpStatus.SC_OK) {
					String jsdatastring = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					JSONObject jsdata = (JSONObject) new JSONTokener(jsdatastring).nextValue();
					JSONArray results = jsdata.getJSONArray("results");
					
					for (int i=0,count=results.length();i<count;i++) {
						JSONObject resultobj = results.getJSONObject(i);
						
						Result newRes = new Result();
						newRes.setPlace(resultobj.getInt("place"));
						newRes.setLastname(resultobj.getString("lastname"));
						newRes.setFirstname(resultobj.getString("firstname"));
						newRes.setAddressCountry(resultobj.getString("nationality"));
						newRes.setFinishTimeNetSeconds(resultobj.getInt("finishTimeNetSeconds"));
						// A JSON null startNo becomes 0. Any other missing field throws
						// JSONException, which ends the loop, but rows already published stay in
						// the list.
						newRes.setStartNo(resultobj.isNull("startNo") ? 0 : resultobj.getInt("startNo"));
						newRes.setAgeGroup(resultobj.getString("ageGroup"));
						// Hands each Result to onProgressUpdate on the UI thread, so the adapter
						// is only touched from that thread.
						publishProgress(newRes);
					}
					return null; //success
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Result... values) {
			// Each publishProgress call passes exactly one Result, so only index 0 is read.
			adapter.addItem(values[0]);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// doInBackground returns null on success and on every caught error, so this decrement
			// follows each such load.
			showProgressDialog(false);
		}
		
	}
	
	/**
	 * A holder for one request's race id, row offset and search term, filled once in the
	 * constructor and read by the loader.
	 */
	private class RaceLoaderProperties {
		
		private String raceid;
		private int page;
		private String search;
		
		public RaceLoaderProperties(String raceid, int page, String search) {
			this.raceid = raceid;
			this.page = page;
			this.search = search;
		}
		
		public String getRaceid() {
			return raceid;
		}
		
		public int getPage() {
			return page;
		}
		
		public String getSearch() {
			return search;
		}
		
	}
	
	private void showProgressDialog(boolean show) {
		// The dialog is created once, on first use, from the current activity and reused
		// afterwards.
		if (dialog==null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.progress_pleasewait));
			dialog.setIndeterminate(true);
		}
		
		// With overlapping loads, the counter goes 1, then 2; after the first load finishes it is
		// 1 and the dialog stays; after the second it is 0 and the dialog is dismissed.
		if (show)
			dialog_count++;
		else
			dialog_count--;
		
		if (dialog_count>0)
			dialog.show();
		else
			dialog.dismiss();
	}
}
