package de.ellazo.activities.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import de.ellazo.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick one Facebook place near the last known position. The chosen place is
 * returned as a JSON object {"id", "name"} in the extra "result".
 */
public class FacebookSelectPlace extends Activity implements AsyncFacebookRunner.RequestListener {

	// search radius around the position, in metres
	private static final String SEARCH_DISTANCE = "1000";

	/**
	 * Shown while the place search runs; both the success and the error path cancel it on the UI
	 * thread.
	 */
	private ProgressDialog waitdialog;
	private ListView facebook_resultlist;
	private EditText searchfield;
	private TextView selected_place_text;
	private FacebookPlacesAdapter adapter;
	// id of the place passed in by the caller; it is selected once the list has loaded
	private String selected_place_id;
	// the place the user has chosen, kept while a filter hides it
	private Place selected_place;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_facebook_places);

		// The caller may pass its current place as a JSON string in "selected_place". Only its id
		// is read, and unreadable JSON leaves nothing preselected.
		Bundle extras = this.getIntent().getExtras();
		if( extras != null )
		{
			if( extras.containsKey("selected_place") )
			{
				try {
					JSONObject tmpSelectedPlace = new JSONObject(extras.getString("selected_place"));
					this.selected_place_id = tmpSelectedPlace.getString("id");
				} catch (JSONException e)
				{
				}
			}
		}

		// initialize waitdialog
		waitdialog = new ProgressDialog(this);
		waitdialog.setMessage(getResources().getString(R.string.progress_pleasewait));
		waitdialog.setIndeterminate(true);

		// initialize selected place
		selected_place_text = (TextView) findViewById(R.id.textView_facebook_dialog_selected_place);
		// This runs before any place is loaded, so the text shows "keiner" until one is chosen.
		showSelectedPlace();

		// initialize list
		adapter = new FacebookPlacesAdapter(this);
		facebook_resultlist = (ListView) findViewById(R.id.listView_facebook_dialog_resultlist);
		// Rows take no focus, so a tap reaches the list's item click listener and not only the
		// radio button.
		facebook_resultlist.setItemsCanFocus(false);
		facebook_resultlist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		facebook_resultlist.setAdapter(adapter);
		// a tap on the row chooses the place as well as a tap on its radio button
		facebook_resultlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectPlace(adapter.getItem(position));
			}
		});

		// initialize searchfield
		searchfield = (EditText) findViewById(R.id.editText_facebook_dialog_searchfield);
		searchfield.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering runs on a worker thread and its result arrives later through
				// publishResults.
				adapter.getFilter().filter(s);
				// This redraws with the current mObjects at once; the filtered list replaces it
				// later in publishResults.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// the search needs a position: GPS first, else the network position
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if( location == null )
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if( location == null )
		{
			// without a position there is nothing to search around
			this.requestEndsWithError();
			return;
		}

		// start search
		waitdialog.show();
		// type, center and distance ask the Graph API search for places within SEARCH_DISTANCE
		// metres of center.
		Bundle params = new Bundle();
		params.putString("type", "place");
		// String concatenation keeps the decimal point, e.g. "48.137154,11.576124"
		params.putString("center", location.getLatitude() + "," + location.getLongitude());
		params.putString("distance", SEARCH_DISTANCE);
		// The places load asynchronously; onComplete and the error callbacks fire on a background
		// thread.
		new AsyncFacebookRunner(FacebookDialog.getFacebook()).request("search", params, "GET", FacebookSelectPlace.this, null);
	}

	@Override
	public void onBackPressed() {
		// Back acts like the cancel button: RESULT_CANCELED and no result.
		this.abbrechen(null);
	}

	/**
	 * Click handler of the cancel button. v is not used, so callers may pass null.
	 */
	public void abbrechen(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Reports RESULT_OK without a "result" extra, like FacebookSelectFriends. RESULT_OK (-1) is
	 * FacebookDialog.FB_RESULT_ERROR, so the caller shows its error dialog. May be called from
	 * any thread.
	 */
	public void requestEndsWithError() {
		// The error callbacks run on the request's background thread, but the dialog and finish
		// must run on the UI thread.
		Runnable run = new Runnable() {
			@Override
			public void run() {
				waitdialog.cancel();
				FacebookSelectPlace.this.setResult(RESULT_OK);
				FacebookSelectPlace.this.finish();
			}
		};
		runOnUiThread(run);
	}

	/**
	 * Click handler of the confirm button. The chosen place goes back as {"id","name"} JSON in
	 * "result" with FB_RESULT_OK.
	 */
	public void addPlace(View v)
	{
		// nothing chosen: the same as cancel, so the caller keeps its earlier place
		if( selected_place == null )
		{
			this.abbrechen(v);
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("result", selected_place.toJSON().toString());
		this.setResult(FacebookDialog.FB_RESULT_OK, intent);
		this.finish();
	}

	/**
	 * Chooses the place, shows it above the list and checks its radio button.
	 */
	private void selectPlace(Place place)
	{
		selected_place = place;
		showSelectedPlace();
		// This redraws the rows, so only the chosen place's radio button stays checked.
		adapter.notifyDataSetChanged();
	}

	private void showSelectedPlace()
	{
		if( selected_place != null )
			selected_place_text.setText(selected_place.getName());
		else
			selected_place_text.setText("keiner");
	}

	@Override
	public void onComplete(String response, Object state) {
		Log.i("fb places", "response: " + response);

		// A missing response is handled like a failed request.
		if( response == null )
		{
			this.requestEndsWithError();
			return;
		}

		// The places are parsed into a local list first, so a reply that fails halfway adds
		// nothing to the adapter.
		final ArrayList<Place> tmpPlaces = new ArrayList<Place>();
		try {

			JSONObject json = new JSONObject(response);
			// Without "data" the reply counts as failed. An empty "data" array instead gives an
			// empty list and no error.
			if( !json.has("data") )
			{
				this.requestEndsWithError();
				return;
			}

			JSONArray data = json.getJSONArray("data");
			int count = data.length();
			for( int i = 0; i < count; i++ )
			{
				JSONObject obj = data.getJSONObject(i);
				// One entry without "id" or "name" fails the whole reply, not just that entry.
				String id = obj.getString("id");
				String name = obj.getString("name");

				tmpPlaces.add(new Place(id, name));
			}

		} catch (JSONException e)
		{
			this.requestEndsWithError();
			return;
		}

		// The adapter is filled on the UI thread, in the order Facebook sends (nearest first).
		Runnable run = new Runnable() {

			@Override
			public void run() {
				for( Place p : tmpPlaces )
				{
					adapter.add(p);
					// preselect the place the caller passed in
					if( selected_place == null && p.getId().equals(selected_place_id) )
						selectPlace(p);
				}
				waitdialog.cancel();
			}
		};
		runOnUiThread(run);
	}

	/**
	 * Every transport or API failure ends the activity the same way, through requestEndsWithError.
	 */
	@Override
	public void onIOException(IOException e, Object state) {
		this.requestEndsWithError();
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		this.requestEndsWithError();
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		this.requestEndsWithError();
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		this.requestEndsWithError();
	}

	/**
	 * Represents a item of the result list
	 * 
	 */
	private class Place {
		private String id;
		private String name;

		public Place(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * The keys are literals and the values are strings, so put does not throw here. A null id
		 * or name leaves that key out.
		 */
		public JSONObject toJSON()
		{
			JSONObject ret = new JSONObject();
			try {
				ret.put("id", id);
				ret.put("name", name);
			} catch (JSONException e)
			{
			}
			return ret;
		}

		/**
		 * The filter matches against this text, so search works on the name alone.
		 */
		public String toString() {
			return name;
		}
	}

	/**
	 * Keeps its own display list, mObjects, in place of ArrayAdapter's. getCount, getItem and the
	 * filter all work on mObjects and places.
	 */
	private class FacebookPlacesAdapter extends ArrayAdapter<Place> {

		/**
		 * mObjects is what the list displays; it is replaced by each filter result, so after the
		 * first filter it holds only the visible subset.
		 */
		private List<Place> mObjects = new ArrayList<Place>();
		/**
		 * Guards the copies between places and mObjects. The filter copies on its worker thread
		 * while add runs on the UI thread.
		 */
		private final Object mLock = new Object();

		/**
		 * Stays null until the first filter runs, then holds the full unfiltered list; add()
		 * switches to it so filtered-out places are not lost.
		 */
		private List<Place> places;

		private LayoutInflater inflater;
		/**
		 * Created on the first getFilter call and reused, so the master-list snapshot is taken
		 * only once.
		 */
		private MyArrayFilter filter;

		FacebookPlacesAdapter(Context context) {
			super(context, R.layout.layout_facebook_placess_row);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mObjects.size();
		}

		@Override
		public void add(Place object) {
			// After the first filter, a new place goes to the master list only. mObjects picks it
			// up with the next filter result.
			if( places != null ) {
				synchronized (mLock) {
					places.add(object);
					notifyDataSetChanged();
				}
			} else {
				mObjects.add(object);
				notifyDataSetChanged();
			}

		}

		@Override
		public Place getItem(int position) {
			return mObjects.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so each row gets a fresh radio button listener
			// bound to its own Place.
			View row = inflater.inflate(
					R.layout.layout_facebook_placess_row, parent, false);

			Place p = getItem(position);
			TextView title = (TextView) row.findViewById(R.id.textView_facebook_result_title);
			title.setText(p.getName());

			RadioButton selected = (RadioButton) row.findViewById(R.id.radioButton_facebook_result_select);
			// The check is by reference: only the very Place object that was chosen is checked.
			selected.setChecked(p == selected_place);
			// The tag carries the Place so the listener chooses the item of this row.
			selected.setTag(p);
			// The listener is set after setChecked, so restoring the checked state does not itself
			// call selectPlace.
			selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if( isChecked )
						selectPlace((Place) buttonView.getTag());
				}
			});

			return row;
		}

		@Override
		public android.widget.Filter getFilter() {
			if( this.filter == null )
				this.filter = new MyArrayFilter();
			return this.filter;
		}

		private class MyArrayFilter extends android.widget.Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				// Runs on the filter's worker thread, not on the UI thread.
				FilterResults results = new FilterResults();

				// The first filter call snapshots mObjects as the master list; later filters
				// always search that snapshot, not the current filtered subset.
				if( places == null ) {
					synchronized (mLock) {
						places = new ArrayList<Place>(mObjects);
					}
				}

				// An empty search shows a copy of the full list.
				if( prefix == null || prefix.length() == 0 ) {
					ArrayList<Place> list;
					synchronized (mLock) {
						list = new ArrayList<Place>(places);
						results.values = list;
						results.count = list.size();
					}
				} else {
					// Both sides are lower-cased, so case is ignored. E.g. "bier" matches
					// "Augustiner Bierhalle" by its second word.
					String prefixString = prefix.toString().toLowerCase();

					ArrayList<Place> values;
					synchronized (mLock) {
						values = new ArrayList<Place>(places);
					}
					int count = values.size();

					ArrayList<Place> newValues = new ArrayList<Place>(count);

					for( int i = 0; i < count; i++ )
					{
						Place value = values.get(i);
						String valueText = value.toString().toLowerCase();

						// First match against the whole place name, non-whitespace
						// sequence
						if( valueText.startsWith(prefixString) )
						{
							newValues.add(value);
						} else
						{
							// Not match, try to split the string with
							// whitespace
							// chars
							String[] words = valueText.split(" ");
							int wordCount = words.length;

							for( int k = 0; k < wordCount; k++ )
							{
								if( words[k].startsWith(prefixString) )
								{
									newValues.add(value);
									break;
								}
							}
						}
					}
					results.values = newValues;
					results.count = newValues.size();
				}

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The result becomes the display list. An empty result invalidates the list view
				// instead of only refreshing it.
				mObjects = (List<Place>) results.values;
				if( results.count > 0 )
				{
					notifyDataSetChanged();
				} else
				{
					notifyDataSetInvalidated();
				}
			}

		};
	}

}
