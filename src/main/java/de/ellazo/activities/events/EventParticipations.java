/*
 * Shows a paged, searchable list of the participants in one race of an event, fetched from a
 * remote JSON API. onCreateView looks up the event from the "eventid" argument, builds the list
 * with a "mehr..." footer, wires the tab bar's extra button to toggle a search bar, and adds a
 * button for each race that has a short description, loading the first one at once. Every load
 * goes through showRace, which copies selectedRace, page and searchstring into a
 * RaceLoaderProperties and starts a RaceLoader. The loader posts the request on a background
 * thread and hands each parsed Result to the adapter on the UI thread. The click handlers change
 * the shared page, searchstring and selectedRace fields, and reset the adapter before a fresh
 * query.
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
import de.ellazo.data.utils.ParticipationsListAdapter;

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

public class EventParticipations extends Fragment {

	public static final String ID = "EventParticipations";
	public static final String TITLE = "Event";

	/**
	 * Used both as the pageMaxCount sent to the server and as the step added to page by the footer
	 * button, so page is an item offset and not a page number: after two taps page is 40 and the
	 * request asks for items from offset 40.
	 */
	private static final int PAGECOUNT = 20;

	private Event event;
	private ParticipationsListAdapter adapter;
	private Race selectedRace;
	private ProgressDialog dialog;
	/**
	 * Number of loads whose progress dialog is still requested; the shared dialog stays up while
	 * this is above zero.
	 */
	private int dialog_count;
	private ArrayList<Button> racebuttons;
	
	private int page;
	private String searchstring;
	
	private View mainview;
	
	/**
	 * Only "id" and "title" are stored here; onCreateView also reads a long under "eventid", which
	 * callers must add to the arguments themselves, since getLong yields 0 when the key is absent.
	 */
	public static EventParticipations newInstance(){
		EventParticipations f = new EventParticipations();
		Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title",  TITLE);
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
		mainview = inflater.inflate(R.layout.layout_event_lists, container, false);
		
        long eventid = getArguments().getLong("eventid");
        event = ((EllaZoApplication)getActivity().getApplication()).getEventWithID(eventid);
		
        page = 0;
        searchstring = "";
        adapter = new ParticipationsListAdapter(getActivity());
        
        initializeUI();
        
		return mainview;
	}
	
	/**
	 * Resolves ids inside the inflated root, so it works only after onCreateView has assigned
	 * mainview.
	 */
	private View findViewById(int id){
		return mainview.findViewById(id);
	}
	
	private void initializeUI(){
        final Button moreButton = new Button(getActivity());
        moreButton.setText("mehr...");
        moreButton.setBackgroundColor(Color.TRANSPARENT);
        moreButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The adapter is not reset here, so the next page's rows are appended below the
				// ones already shown.
				page += PAGECOUNT;
				showRace();
			}
		});
        
        ListView lv = (ListView)findViewById(R.id.listView_event_content);
        lv.setClickable(false);
        // setting footer for showing more results
        lv.addFooterView(moreButton, null, true);
        lv.setAdapter(adapter);
        
        final LinearLayout searchbar = (LinearLayout)findViewById(R.id.linearLayout_event_searchbar);
        final LinearLayout buttonbar = (LinearLayout)findViewById(R.id.linearLayout_event_racecontainer);
        final EditText searchfield = (EditText)findViewById(R.id.editText_event_search);

        // The extra button belongs to the shared tab bar; it is shown and given a search icon
        // here, and hidden again in onDestroyView.
        ImageButton extraButton = Tabbar.controller.getExtraButton();
        extraButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_suche));
        extraButton.setVisibility(View.VISIBLE);
        
        extraButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing the search bar uses one animation for both bars, but only the search bar
				// is set to GONE, and only once the animation ends so the slide-out stays visible.
				// It also clears the search term and reloads the selected race from offset 0.
				if(searchbar.getVisibility() == View.VISIBLE){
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
				}else{
			        // Opening fades the search bar in and slides the race bar; the search bar
			        // becomes visible at once so the fade can be seen.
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
				boolean handled = false;
				// Only the search action is consumed; any other action returns false so the
				// editor's default handling still runs.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					adapter.reset();
					page = 0;
					searchstring = v.getText().toString();
					showRace();
					handled = true;
				}
				
				return handled;
			}
		});
        
        // Races without a short description get no button, so the race loaded first is the first
        // one in this order that has a description.
        for (final Race race : event.getRaces()) {
			addRace(race);
		}
	}
	
	private void addRace(final Race race){
		if(race.getShortDescription() == null || race.getShortDescription().length() == 0)
			return;
		Button b = new Button(getActivity());
		b.setText(race.getShortDescription());
		b.setBackgroundResource(R.drawable.button_white_orange_border);
		b.setTextAppearance(getActivity(), R.style.button_white_text);
		b.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list is cleared and the offset reset so rows from the new race do not mix
				// with the old ones; searchstring is kept, so an active search applies to the
				// newly chosen race too.
				reset();
				selectedRace = race;
				showRace();
				// Every race button is restyled on each click: the clicked one gets the orange
				// style and all others the white one.
				for (Button button : getRaceButtons()) {
					if(button == v){
						button.setBackgroundResource(R.drawable.button_orange_white_border);
						button.setTextAppearance(getActivity(), R.style.button_orange_text);
					}
					else{
						button.setBackgroundResource(R.drawable.button_white_orange_border);
						button.setTextAppearance(getActivity(), R.style.button_white_text);
					}
				}
			}
		});
		// A weight of 1 with each button splits the container's width evenly between the race
		// buttons.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		lp.setMargins(5, 0, 5, 0);
		LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout_event_racecontainer);
		ll.addView(b, lp);
		ll.invalidate();
		getRaceButtons().add(b);
		// A size of one means this is the first button added, so it is highlighted and its race is
		// loaded without a click.
		if(getRaceButtons().size() == 1){
			b.setBackgroundResource(R.drawable.button_orange_white_border);
			b.setTextAppearance(getActivity(), R.style.button_orange_text);
			reset();
			selectedRace = race;
			showRace();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // The button is only hidden; its click listener still points at this fragment's views
        // until another screen sets a new one.
        ImageButton extraButton = Tabbar.controller.getExtraButton();
        extraButton.setVisibility(View.INVISIBLE);
	}
	
	private ArrayList<Button> getRaceButtons() {
		if(racebuttons == null)
			racebuttons = new ArrayList<Button>();
		return racebuttons;
	}
	
	private void reset(){
		page = 0;
		adapter.reset();
	}
	
	private void showRace(){
		// Nothing is loaded while no race is selected: an event whose races all lack a short
		// description gets no race button, yet search and the footer still call this.
		if(selectedRace == null)
			return;
		RaceLoaderProperties properties= new RaceLoaderProperties(selectedRace.getId(), page, searchstring);
		RaceLoader loader = new RaceLoader();
		loader.execute(properties);
	}
	
	/**
	 * Reference-counts overlapping loads on a single, lazily created dialog. For example, two
	 * loads raise the count to 2; when the first finishes it drops to 1 and the dialog stays, and
	 * when the second finishes it reaches 0 and the dialog is dismissed.
	 */
	private void showProgressDialog(boolean show) {
		if (dialog == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.progress_pleasewait));
			dialog.setIndeterminate(true);
		}
		if (show)
			dialog_count++;
		else
			dialog_count--;
		if (dialog_count > 0) {
			dialog.show();
		} else {
			dialog.dismiss();
		}
	}
	
	/**
	 * Runs one participations request per execute call and streams each parsed participant to the
	 * UI as a progress value; it returns no result.
	 */
	private class RaceLoader extends AsyncTask<RaceLoaderProperties, Result, Void>{

		protected void onPreExecute() {
			showProgressDialog(true);
		}
		
		@Override
		protected Void doInBackground(RaceLoaderProperties... params) {
			// showRace always passes exactly one properties object, so only the first element is
			// read.
			RaceLoaderProperties properties = params[0];
            try {
                // Account credentials are nested under "callData", while the race id, search term,
                // start offset and page size sit at the top level of the request body.
                JSONObject callData = new JSONObject();

                callData.put("apiVersion", 1);
                callData.put("apiKey", "YOUR_API_KEY");
                callData.put("client", "YOUR_CLIENT_ID");
                callData.put("username", "YOUR_USERNAME");
                callData.put("password", "YOUR_PASSWORD");

                JSONObject json = new JSONObject();
                json.put("callData", callData);
                json.put("idRace", properties.getRaceid());
                json.put("searchTerm", properties.getSearch());
                json.put("pageStart", properties.getPage());
                json.put("pageMaxCount", PAGECOUNT);

        		// Each task builds its own client and single-connection manager, so no connection
        		// is shared between loads.
        		SchemeRegistry schemeRegistry = new SchemeRegistry();
        		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
        				80));
        		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),
        				443));
        		HttpParams httpparams = new BasicHttpParams();
        		httpparams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
        		httpparams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
        		httpparams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);  
        		HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
        		
        		ClientConnectionManager cm = new SingleClientConnManager(httpparams,
        				schemeRegistry);
        		
        		HttpClient httpclient = new DefaultHttpClient(cm, httpparams);
                HttpPost httppost = new HttpPost(EllaZoApplication.BASEURL_MIKA_ROOT + "sps/SportsProPortal/rest/appapi/meetinginfo/participations");
                httppost.setHeader(new BasicHeader("Content-Type",
                		               "application/json"));
                httppost.setHeader(new BasicHeader("Content-Encoding",
                               "UTF-8"));  
                StringEntity se = new StringEntity(json.toString(),
                		                                      HTTP.UTF_8);

        		httppost.setEntity(se);

        		HttpResponse response = httpclient.execute(httppost);
        		if (response == null) {
        			return null;
        		}
        		
        		// Responses other than 200 add no rows and show no message; onPostExecute still
        		// runs and releases the dialog.
        		int statusCode = response.getStatusLine().getStatusCode();

        		if (statusCode == HttpStatus.SC_OK) {
    				String content = EntityUtils.toString(response.getEntity(),
    						HTTP.UTF_8);
    				JSONTokener tokener = new JSONTokener(content);
    				// The body is read as a JSON object holding a "participations" array of
    				// participant objects.
    				JSONObject obj = (JSONObject)tokener.nextValue();
    				JSONArray results = obj.getJSONArray("participations");
    				int count = results.length();
    				// Each participant is published as soon as it is parsed; a missing field makes
    				// getString or getInt throw, which ends the loop, but rows already published
    				// stay in the list.
    				for(int i = 0; i < count; i++){
    					JSONObject result = results.getJSONObject(i);
    					Result newRes = new Result();
    					newRes.setLastname(result.getString("lastname"));
    					newRes.setFirstname(result.getString("firstname"));
    					newRes.setAddressCountry(result.getString("nationality"));
    					newRes.setAddressCity(result.getString("addressCity"));
    					newRes.setAgeGroup(result.getString("ageGroup"));
    					newRes.setBirthYear(result.getInt("birthYear"));
    					publishProgress(newRes);
    				}
    			}
			} catch (JSONException e) {
				// Failures are only printed; control falls through to return null, so
				// onPostExecute still lowers the dialog count.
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
			// Runs on the UI thread; doInBackground publishes one Result per call, so only the
			// first value is present.
			adapter.addItem(values[0]);
		}
		@Override
		protected void onPostExecute(Void result) {
			// Pairs with the count raised in onPreExecute, on both the success and the failure
			// path.
			showProgressDialog(false);
		}
		
	}
	
	/**
	 * Holds a copy of the query values taken when the load starts, so later changes to the
	 * fragment's page or searchstring do not alter a request that is already running.
	 */
	private class RaceLoaderProperties{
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
}
