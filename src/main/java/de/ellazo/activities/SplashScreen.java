/*
 * Shows a progress bar while events load, then opens the Tabbar activity. onCreate inflates the
 * layout and starts loading; when a connection exists, an EventsXMLParser is given this activity
 * as its caller, which it can use through the callback methods below to report progress, set the
 * current year and reach the shared adapter held by the application object. Finishing, an error or
 * having no connection all lead to the same launch of Tabbar and the end of this activity.
 */
package de.ellazo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import de.ellazo.R;
import de.ellazo.EllaZoApplication;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.utils.ExpandableEventsListAdapter;
import de.ellazo.utils.connection.ConnectionUtil;
import de.ellazo.utils.events.EventsXMLParser;
import de.ellazo.utils.events.IEventsXMLParserCaller;

/**
 * activity to show while data loads.
 * 
 * loads the data and creates the layout.
 * 
 * waits until loading is finished and then launches the {@link Tabbar}
 * {@link Activity}.
 */
public class SplashScreen extends Activity implements IEventsXMLParserCaller {

	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_splashscreen);

		progressBar =
				(ProgressBar) findViewById(R.id.progressbar_splashscreen);

		loadEvents();
	}

	/**
	 * loads events if an internet connection is present.
	 */
	private void loadEvents() {
		// Without a connection the parser is skipped and the done callback runs at once, so the
		// app still moves on to Tabbar.
		if (ConnectionUtil.checkConnection(getBaseContext())) {
			EventsXMLParser r = new EventsXMLParser(this);
			r.execute(EllaZoApplication.BASEURL + "all_events.xml");
		} else {
			eventsParserDone();
		}

	}

	@Override
	public void eventsParserDone() {
		final Intent launchpadIntent =
				new Intent(getApplicationContext(), Tabbar.class);
		startActivity(launchpadIntent);
		// Finishing removes the splash screen, so Back from Tabbar does not return to it.
		finish();
	}

	@Override
	public ExpandableEventsListAdapter getAdapter() {
		return ((EllaZoApplication) getApplication()).getAdapter();
	}

	@Override
	public void showProgressDialog(boolean show) {
		// no dialog shown here.
	}

	@Override
	public void setCurYear(int curYear) {
		((EllaZoApplication) getApplication()).setCurYear(curYear);
	}

	@Override
	public void setProgressIndex(long cur, long max) {
		if (progressBar != null) {
			// The long values are cast to int, and the maximum is set before the progress so the
			// new value is bounded by the new maximum.
			progressBar.setMax((int) max);
			progressBar.setProgress((int) cur);
		}
	}

	@Override
	public void showErrorDialog() {
		// An error leads to the same Tabbar launch as success; no dialog is shown.
		final Intent launchpadIntent =
				new Intent(getApplicationContext(), Tabbar.class);

		startActivity(launchpadIntent);
		finish();
	}
}
