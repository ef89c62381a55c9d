/*
 * Start-screen fragment. It takes the upcoming event from the application in onCreate, inflates
 * the layout and wires navigation clicks in onCreateView, and recomputes every section on each
 * onResume. onResume uses connectivity and a saved login flag to choose between the user's events
 * and results, both fetched through MikaUtil with stored credentials, and the generic next event
 * or account prompt. It then fills the training and last-tracking panels from content-provider
 * queries. Sections are switched with visibility rather than being added or removed, and every
 * lookup goes through mainview, so onCreateView must run before any display method.
 */
package de.ellazo.activities.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.EllaZoApplication;
import de.ellazo.activities.events.EventDetail;
import de.ellazo.activities.mika.MikaLoginActivity;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.activities.tracking.TrackingResult;
import de.ellazo.activities.training.TrainingStepDetail;
import de.ellazo.data.Event;
import de.ellazo.data.Training;
import de.ellazo.data.TrainingStep;
import de.ellazo.data.db.TrackingItem;
import de.ellazo.data.db.TrainingItem;
import de.ellazo.utils.connection.ConnectionUtil;
import de.ellazo.utils.mika.MikaUtil;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Fragment {
	
	// Fragement Data
	public static final String ID = "StartActivity";
	public static final String TITLE = "Start";	
	
	/* GUI Elements */
	private LinearLayout nextevents;
	private LinearLayout myevents;
	private LinearLayout myaccount;	
	private LinearLayout myresults;	
	private LinearLayout training;
	private LinearLayout nexttraining;
	/**
	 * Root of the inflated layout. The private findViewById resolves every id against it.
	 */
	private View mainview;
	
	/**
	 * Read only in onCreate, so later onResume calls keep showing the event captured at creation.
	 */
	protected Event nextevent;
	
	/**
	 * Sets the "id" and "title" arguments, the same keys this class reads from other fragments
	 * when it pushes them through Tabbar.controller.
	 */
	public static StartActivity newInstance(){
		StartActivity f = new StartActivity();
		Bundle args = new Bundle();
		args.putString("id", ID);
	    args.putString("title", TITLE);
	    f.setArguments(args);
	    return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the host application object is an EllaZoApplication; any other type fails the
		// cast.
		EllaZoApplication application = (EllaZoApplication) getActivity().getApplication();
		this.nextevent = application.getNextEvent();		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		mainview = inflater.inflate(R.layout.layout_start, container, false);
		
		nextevents = (LinearLayout) this.findViewById(R.id.linearLayout_start_nextevents);
		myevents = (LinearLayout) this.findViewById(R.id.linearLayout_start_myevents);
		myaccount = (LinearLayout) this.findViewById(R.id.linearLayout_start_account);	
		myresults = (LinearLayout) this.findViewById(R.id.linearLayout_start_myresults);
		training = (LinearLayout) this.findViewById(R.id.linearLayout_start_training);
		nexttraining = (LinearLayout) this.findViewById(R.id.linearLayout_start_nexttraining);
		
		// Must come after mainview is assigned, since the click targets are looked up through it.
		this.setupActions();
		
		return this.mainview;
	}
	
	@Override
	public void onResume() {		
		super.onResume();		
		// Holds the login flag and the stored account name and password used below.
		SharedPreferences pref = getActivity().getSharedPreferences("mika_pref", Activity.MODE_PRIVATE);		
		boolean online = ConnectionUtil.checkConnection(getActivity());
		boolean mikalogin = pref.getBoolean("mika_haslogin", false);
				
		if(online){
			if(mikalogin){						
				// A logged-in user sees no account prompt.
				myaccount.setVisibility(LinearLayout.GONE);
				
				// Both requests use the stored credentials, with empty strings when none are
				// saved.
				ArrayList<String> participations = MikaUtil.myParticipations(pref.getString("mika_account", ""), pref.getString("mika_password", ""));
				JSONArray results = MikaUtil.myResults(pref.getString("mika_account", ""), pref.getString("mika_password", ""));
			
				// A null or empty participation list falls back to the generic next-event panel.
				if(participations != null && participations.size() != 0){
					this.showMyParticipations(participations);
				}else{
					this.showNextEvent();
				}
				
				if(results != null && results.length() > 0){
					this.showMyResults(results);
				}else{
					myresults.setVisibility(LinearLayout.GONE);
				}
			}else{
				this.showNextEvent();				
				myevents.setVisibility(LinearLayout.GONE);
				myresults.setVisibility(LinearLayout.GONE);
			}			
		}else{
			// Offline, every server-backed section is hidden and a modal dialog is shown. The
			// training panels below are still filled because they come from content providers.
			nextevents.setVisibility(LinearLayout.GONE);
			myevents.setVisibility(LinearLayout.GONE);
			myaccount.setVisibility(LinearLayout.GONE);
			myresults.setVisibility(LinearLayout.GONE);
			this.showNoConnectionDialog();
		}
		
		this.showTraining();
		this.showLastTraining();
	}
	
	
	/**
	 * Throws if called before onCreateView has set mainview.
	 */
	private View findViewById(int id){
		return this.mainview.findViewById(id);
	}
		
	/*
	 * Show the next upcoming event.
	 **/
	private void showNextEvent(){
		LinearLayout container = (LinearLayout) this.findViewById(R.id.linearLayout_start_nextevents_container);		
		// Cleared first so repeated onResume calls do not stack duplicate rows.
		container.removeAllViews();
		
		if(this.nextevent != null){
			this.showEvent(this.nextevent, container, false);
			this.nextevents.setVisibility(LinearLayout.VISIBLE);
		}else{
			nextevents.setVisibility(LinearLayout.GONE);
		}
		// myevents is hidden on every path here, including when this method is the fallback from
		// showMyParticipations.
		this.myevents.setVisibility(LinearLayout.GONE);
	}
	
	private void showMyParticipations(ArrayList<String> participations){
		
		this.nextevents.setVisibility(LinearLayout.GONE);
		LinearLayout container = (LinearLayout) this.findViewById(R.id.linearLayout_start_myevents_container);
		container.removeAllViews();
		
		Event event;
		Event lastEvent = null;
		
		// Events are shown in the order getEvents returns them, not the order of the participation
		// ids.
		ArrayList<Event> allEvents = ((EllaZoApplication) this.getActivity().getApplication()).getEvents();	
		
		int alleventcount = allEvents.size();
		
		for(int i = 0; i < alleventcount; i++){
			event = allEvents.get(i);
			// Exact string match on the meeting id, unlike the case-insensitive match in
			// showMyResults. Example: events A, B, C with participations for A and C give rows A
			// then C.
			if(participations.contains(event.getIdMeeting())){				
				// Each match is drawn one step late, so the final match is drawn after the loop.
				// That final row is also drawn with last false.
				if(lastEvent != null){
					this.showEvent(lastEvent, container, false);
				}
				lastEvent = event;
			}
		}
		
		if(lastEvent != null){
			this.myevents.setVisibility(LinearLayout.VISIBLE);
			this.showEvent(lastEvent, container, false);
		}else{
			// No event matches any participation, so the generic next event is shown instead.
			this.showNextEvent();
		}
	}
	
	private void showMyResults(JSONArray results){		
		
		this.myaccount.setVisibility(LinearLayout.GONE);
		LinearLayout container = (LinearLayout) this.findViewById(R.id.linearLayout_start_myresults_container);
		container.removeAllViews();
		
		ArrayList<Event> allEvents = ((EllaZoApplication) this.getActivity().getApplication()).getEvents();		
		try {
			JSONObject result;			
			Event event;
			JSONObject lastResult = null;
			Event lastEvent = null;
			
			int count_results = results.length();
			int count_events = allEvents.size();
			
			for(int i=0; i<count_results; i++){
				
				result = results.getJSONObject(i);
				// Results without an idMeeting value are skipped.
				String result_id = result.optString("idMeeting", null);
				if(result_id == null){
					continue;
				}
				
				// Every event is checked for each result, so one result can produce several rows
				// if several events share its id.
				for(int j=0; j<count_events; j++){
					
					event = allEvents.get(j);
						
					if(result_id.equalsIgnoreCase(event.getIdMeeting())){
						
						// Rows lag one match behind so that only the final pair is drawn with the
						// last-row background. Example: results "a" and "b" against events "A" and
						// "B": a/A gets the normal background, b/B the last one.
						if(lastResult != null && lastEvent != null){
							this.showResult(lastEvent, lastResult, container, false);
						}
						lastResult = result;
						lastEvent = event;
					}
				}
			}
			
			if(lastResult != null && lastEvent != null){
				this.myresults.setVisibility(LinearLayout.VISIBLE);
				this.showResult(lastEvent, lastResult, container, true);
			}else{
				this.myresults.setVisibility(LinearLayout.GONE);
			}
		} catch (JSONException e) {		
		}		
	}	
	
	/**
	 * Builds one event row: title, formatted date, thumbnail or fallback image, a background
	 * chosen by last, and a click that opens EventDetail.
	 */
	private void showEvent(final Event event, LinearLayout pview, boolean last){
		
		LinearLayout view = (LinearLayout) ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_events_table_child, null);
		
		TextView title = (TextView) view.findViewById(R.id.tv_events_table_child_eventname);
		
		if(title != null){
			title.setText(event.getTitle());
		}
		
		TextView date = (TextView) view.findViewById(R.id.tv_events_table_child_eventdate);
		
		if(date != null){
			date.setText(event.getDateFormated());
		}
		
		byte[] image = event.getThumbnail();
		Drawable drw;
		
		if(image != null && image.length > 0){
			ByteArrayInputStream is = new ByteArrayInputStream(image);
			// createFromStream returns null when the bytes cannot be decoded. The null check below
			// then leaves the image view unchanged.
			drw = Drawable.createFromStream(is, event.getTitle());		
		}else{
			drw = getResources().getDrawable(R.drawable.fallback_events);
		}
		
		ImageView imageview = (ImageView) view.findViewById(R.id.image_events_table_child);
		if(imageview != null && drw != null){
			drw.setBounds(0, 0, drw.getIntrinsicWidth(), drw.getIntrinsicHeight());
			imageview.setImageDrawable(drw);
		}
		
		Drawable bg;
		
		if(last){
			bg = getResources().getDrawable(R.drawable.bg_table_child_last_white);
		}else{
			bg = getResources().getDrawable(R.drawable.bg_table_child);
		}
		
		view.setBackgroundDrawable(bg);
		
		view.setOnClickListener(new OnClickListener(){
					
			@Override
			public void onClick(View v) {
				
				Fragment fragment = EventDetail.newInstance();				
				// EventDetail.newInstance is expected to return arguments, since they are written
				// without a null check. The id "EventDetail_<id>" gives each event its own stack
				// entry.
				fragment.getArguments().putLong("eventid", event.getId());				
				fragment.getArguments().putString("title", event.getTitle());
				fragment.getArguments().putString("id", "EventDetail_" + event.getId());				
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
			}			
		});			
	
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		
		pview.addView(view, layoutParams);
	}
	
	/**
	 * Same row as showEvent, but the second line shows place, net finishing time and race title
	 * from the result JSON.
	 */
	private void showResult(final Event event, final JSONObject result, LinearLayout pview, boolean last){
		
		LinearLayout view = (LinearLayout) ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_events_table_child, null);
		
		TextView title = (TextView) view.findViewById(R.id.tv_events_table_child_eventname);
		
		if(title != null){
			title.setText(event.getTitle());
		}
		
		TextView date = (TextView) view.findViewById(R.id.tv_events_table_child_eventdate);
		
		if(date != null){			
			try {				
				// Example: place "3", 3725 seconds and race "10 km" give "3. Platz, 01:02:05, 10
				// km". If any key is missing, the layout's default text stays.
				date.setText(String.format("%s. Platz, %s, %s",
					result.getString("place"),
					this.getFormattedTime(result.getLong("finishTimeNetSeconds")),
					result.getString("raceTitle")
				) );				
			} catch (JSONException e) {			
			}
		}
		
		byte[] image = event.getThumbnail();
		Drawable drw;
		
		if(image != null && image.length > 0){
			ByteArrayInputStream is = new ByteArrayInputStream(image);
			drw = Drawable.createFromStream(is, event.getTitle());		
		}else{
			drw = getResources().getDrawable(R.drawable.fallback_events);
		}
		
		ImageView imageview = (ImageView) view.findViewById(R.id.image_events_table_child);
		if(imageview != null && drw != null){
			drw.setBounds(0, 0, drw.getIntrinsicWidth(), drw.getIntrinsicHeight());
			imageview.setImageDrawable(drw);
		}
		
		Drawable bg;
		
		if(last){
			bg = getResources().getDrawable(R.drawable.bg_table_child_last_white);
		}else{
			bg = getResources().getDrawable(R.drawable.bg_table_child);
		}
		
		view.setBackgroundDrawable(bg);
		
		view.setOnClickListener(new OnClickListener(){
					
			@Override
			public void onClick(View v) {
				
				Fragment fragment = EventDetail.newInstance();				
				fragment.getArguments().putLong("eventid", event.getId());				
				fragment.getArguments().putString("title", event.getTitle());
				fragment.getArguments().putString("id", "EventDetail_" + event.getId());				
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
			}			
		});			
	
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		
		pview.addView(view, layoutParams);
	}	
	
	private void showLastTraining(){
		
		final LinearLayout lasttraining = (LinearLayout) this.findViewById(R.id.linearLayout_start_lasttraining);
		String[] PROJECTION = new String[] { "_id", "TRAININGSTEP_ID", "dauer", "distanz", "finish_date" };
		// Sorted ascending by finish date, so moveToLast below selects the most recently finished
		// tracking.
		Cursor cursor = this.getActivity().managedQuery(Uri.parse("content://de.ellazo.trackingprovider/" + TrackingItem.CONTENT_URI_PATH + "/finished"), PROJECTION, null, null, "finish_date ASC");
		
		// With no finished tracking the whole last-training panel is hidden.
		if(cursor.getCount() == 0){
			lasttraining.setVisibility(LinearLayout.GONE);
		}else{
						 
			LinearLayout lasttraining_container = (LinearLayout) this.findViewById(R.id.linearLayout_start_lasttraining_container);
				
			TextView lasttraining_title = (TextView) this.findViewById(R.id.tv_start_lasttraining_title);
			TextView lasttraining_subtitle = (TextView) this.findViewById(R.id.tv_start_lasttraining_subtitle);
			
			cursor.moveToLast();
			final long trackingid = cursor.getLong(cursor.getColumnIndex("_id"));
			final long stepid = cursor.getLong(cursor.getColumnIndex("TRAININGSTEP_ID"));
			long dauer = cursor.getLong(cursor.getColumnIndex("dauer"));
			long distanz = cursor.getLong(cursor.getColumnIndex("distanz"));
			long date = cursor.getLong(cursor.getColumnIndex("finish_date"));
			
			if(lasttraining_container != null){				
				lasttraining_container.setOnClickListener(new OnClickListener(){
						
					@Override
					public void onClick(View v) {
						Fragment fragment = TrackingResult.newInstance();				
						fragment.getArguments().putLong("trackingid", trackingid);				
						fragment.getArguments().putLong("stepid", stepid);				
						// The title and id for the stack come from TrackingResult's own
						// newInstance arguments, since they are not set here.
						Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
					}				
				});
			}
			
			if(lasttraining_title != null){					
				Time time = new Time(Time.TIMEZONE_UTC);
				// dauer is in seconds and is converted to milliseconds. UTC keeps the time zone
				// from shifting the hours. The hour field wraps at 24, so only durations under a
				// day show fully.
				time.set(dauer * 1000);
				// km			
				int m = (int) distanz % 1000;
				int km = (int) (distanz - m)/1000;
				km = km % 1000;
				
				lasttraining_title.setText(String.format("%d,%03d km | %02d:%02d:%02d h", km, m, time.hour, time.minute, time.second));
			}
			
			if(lasttraining_subtitle != null){
				
				// finish_date is taken as epoch milliseconds. Day and month names follow the
				// device's default locale.
				SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
				lasttraining_subtitle.setText(formatter.format(new Date(date)));
			}
		}		
	}
	
	/* Show Dialog, if no Internet Connection is availiable */
	public void showNoConnectionDialog(){
		
		// Not cancelable: the dialog closes only through its ok button.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.dialog_noconerror_title));
		builder.setMessage(getResources().getString(R.string.dialog_noconerror_msg));
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener(){			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}			
		});			
		builder.show();
	}
	
	/**
	 * Turns seconds into h:mm:ss. Example: 3725 gives 1 hour, 2 minutes, 5 seconds, shown as
	 * "01:02:05". Hours are not capped, so 360000 seconds shows "100:00:00".
	 */
	private String getFormattedTime(long time){				
		long hours = time / 3600;		
		long rest = time % 3600;
		long minutes = rest / 60;		
		long seconds = rest % 60;	
		
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);	
	}	
	
	private void showTraining(){
		
		String[] PROJECTION = new String[] { "_id" };
		
		// Started trainings, oldest start first. The first active one that still has a next step
		// wins.
		Cursor cursor = this.getActivity().managedQuery(Uri.parse("content://de.ellazo.trainingprovider/" + TrainingItem.CONTENT_URI_PATH + "/started"), PROJECTION, null, null, "date_start ASC");
		
		// nexttraining is shown optimistically and switched back if no training yields a step.
		if(cursor.moveToFirst()){				
			this.training.setVisibility(LinearLayout.GONE);
			this.nexttraining.setVisibility(LinearLayout.VISIBLE);
			
			boolean showed = false;
			
			while(!cursor.isAfterLast()){
									
				long rowid = cursor.getLong(cursor.getColumnIndex("_id"));
				// Each row loads its full training through a separate call.
				final Training training = Training.getTraining(rowid, getActivity());				
				
				// Only trainings whose active flag equals 1 are considered.
				if(training.getIsActive() == 1){
					
					showed = this.showNextTrainingsEinheit(training);					
					if(showed){
						break;
					}
				}
				cursor.moveToNext();								
			}
			
			// No active training has a next step, so the generic training prompt is shown.
			if(!showed){
				this.training.setVisibility(LinearLayout.VISIBLE);
				this.nexttraining.setVisibility(LinearLayout.GONE);
			}			
		}else{
			this.training.setVisibility(LinearLayout.VISIBLE);
			this.nexttraining.setVisibility(LinearLayout.GONE);
		}
	}
	
	/**
	 * Fills the next-training panel and returns true only when Training.getNextStep finds a step.
	 * Example: week 2, sort 3 shows "2. Woche | 3. Trainingseinheit".
	 */
	private boolean showNextTrainingsEinheit(final Training training){
		
		boolean found = false;
		final TrainingStep trainingStep = Training.getNextStep(training.getID(), getActivity());
		
		if(trainingStep != null){
				
			TextView titleView = (TextView) nexttraining.findViewById(R.id.textView_start_nexttraining_title);
			titleView.setText(String.format("%d. Woche | %d. Trainingseinheit", trainingStep.getWeek_no(), trainingStep.getSort()));
			
			TextView subtitleView = (TextView) nexttraining.findViewById(R.id.textView_start_nexttraining_subtitle);
			subtitleView.setText(trainingStep.getTitle());				
			
			LinearLayout ll = (LinearLayout) nexttraining.findViewById(R.id.linearLayout_start_nexttraining_button);
			
			ll.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {					
					Fragment fragment = TrainingStepDetail.newInstance();				
					fragment.getArguments().putLong("stepid", trainingStep.getID());				
					// The detail screen opens in "edit" mode with the step id.
					fragment.getArguments().putString("mode", "edit");				
					fragment.getArguments().putString("title", training.getTitle());
					fragment.getArguments().putString("id", "TrainingStepDetail_" + trainingStep.getID());				
					Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
				}
			});
			
			found = true;
		}
		
		return found;
	}
	
	/**
	 * Wires the static navigation targets once per onCreateView. The account button pushes the
	 * login fragment, and the other targets switch tabs.
	 */
	private void setupActions(){
		
		/* Navigate to the Mika View */
		LinearLayout account = (LinearLayout) this.findViewById(R.id.linearLayout_start_account_button);
		account.setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				Fragment fragment = MikaLoginActivity.newInstance();
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
			}
		});
		
		/* Navigate to event search */
		LinearLayout allEvents = (LinearLayout) this.findViewById(R.id.linearLayout_start_allevents);
		allEvents.setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				// Both event links lead to the same events tab.
				Tabbar.controller.selectTab(Tabbar.Tabs.EVENTS);			
			}
		});
		
		/* Navigate to event search */
		LinearLayout allEvents2 = (LinearLayout) this.findViewById(R.id.linearLayout_start_allevents2);
		allEvents2.setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				Tabbar.controller.selectTab(Tabbar.Tabs.EVENTS);			
			}
		});
		
		/* Navigate to Training */
		LinearLayout training = (LinearLayout) this.findViewById(R.id.linearLayout_start_training_button);
		training.setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				Tabbar.controller.selectTab(Tabbar.Tabs.TRAINING);		
			}
		});
	}
}
