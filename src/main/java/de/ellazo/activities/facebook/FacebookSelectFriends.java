/*
 * Lets the user pick friends from the Facebook "me/friends" list and returns the picks to the
 * caller as a JSON string. onCreate reads previously chosen ids from the "selected_friends" extra,
 * sets up a multi-choice list with a search field, shows a wait dialog and starts an asynchronous
 * request with this activity as its listener. onComplete parses the response, marks friends whose
 * ids were passed in, and posts the sorting and adapter filling to the UI thread. The adapter
 * keeps a shown list and, once filtering starts, a full list; addFriends reads the full list.
 */
package de.ellazo.activities.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import de.ellazo.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSelectFriends extends Activity implements AsyncFacebookRunner.RequestListener {

	private ProgressDialog waitdialog;
	private ListView facebook_resultlist;
	private EditText searchfield;
	private FacebookFriendsAdapter adapter;
	/**
	 * Ids passed in by the caller. Null when the extra is missing or its JSON cannot be parsed;
	 * null means no friend starts checked.
	 */
	private ArrayList<String> selected_friends;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_facebook_friends);

		Bundle extras = this.getIntent().getExtras();
		if( extras != null )
		{
			if( extras.containsKey("selected_friends") )
			{
				try {
					// Expects a JSON array of objects with an "id" key, the same shape addFriends
					// returns, so an earlier result can be passed back in. The list is created
					// before the loop, so on a bad element the ids read so far remain: if element
					// 2 lacks "id", the ids of elements 0 and 1 are kept.
					JSONArray tmpSelectedFriends = new JSONArray(extras.getString("selected_friends"));
					int count = tmpSelectedFriends.length();
					this.selected_friends = new ArrayList<String>(count);
					for( int i = 0; i < count; i++ )
					{
						this.selected_friends.add(tmpSelectedFriends.getJSONObject(i).getString("id"));
					}

				} catch (JSONException e)
				{
				}
			}
		}

		// initialize waitdialog
		waitdialog = new ProgressDialog(this);
		waitdialog.setMessage(getResources().getString(R.string.progress_pleasewait));
		waitdialog.setIndeterminate(true);

		// initialize list
		adapter = new FacebookFriendsAdapter(this);
		facebook_resultlist = (ListView) findViewById(R.id.listView_facebook_dialog_resultlist);
		facebook_resultlist.setItemsCanFocus(false);
		facebook_resultlist.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		facebook_resultlist.setAdapter(adapter);

		// initialize searchfield
		searchfield = (EditText) findViewById(R.id.editText_facebook_dialog_searchfield);
		searchfield.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering runs asynchronously; the shown list is only replaced when the filter's
				// publishResults runs.
				adapter.getFilter().filter(s);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// start search
		waitdialog.show();
		// Returns at once; the answer arrives through onComplete or one of the error callbacks,
		// and each of these paths cancels waitdialog.
		new AsyncFacebookRunner(FacebookDialog.getFacebook()).request("me/friends", FacebookSelectFriends.this);
	}

	@Override
	public void onBackPressed() {
		this.abbrechen(null);
	}

	public void abbrechen(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Shared by every error path. It finishes with RESULT_OK but sets no intent, so the caller
	 * gets no "result" extra.
	 */
	public void requestEndsWithError() {
		waitdialog.cancel();
		this.setResult(RESULT_OK);
		this.finish();
	}

	public void addFriends(View v)
	{
		JSONArray ret = new JSONArray();
		// Once a filter has run, getAllItems returns the full list rather than the shown one.
		for( Friend f : adapter.getAllItems() )
		{
			if( f.isSelected() )
				ret.put(f.toJSON());
		}

		Intent intent = new Intent();
		intent.putExtra("result", ret.toString());
		// FB_RESULT_OK is 1, like RESULT_FIRST_USER; the caller gets a JSON array of {id, name}
		// objects for every checked friend, including ones hidden by the current filter.
		this.setResult(FacebookDialog.FB_RESULT_OK, intent);
		this.finish();
	}

	@Override
	public void onComplete(String response, Object state) {
		Log.i("fb friends", "response: " + response);

		// finish() does not stop this method, so it returns after the error call.
		if( response == null ) {
			this.requestEndsWithError();
			return;
		}
		// Each add below is posted to the UI thread, and the sorting runnable is posted after
		// them, so it runs after all of them.
		final ArrayList<Friend> tmpFriends = new ArrayList<Friend>();
		try {

			JSONObject json = new JSONObject(response);
			// Same as above: without "data" it returns after the error call.
			if( !json.has("data") ) {
				this.requestEndsWithError();
				return;
			}

			JSONArray data = json.getJSONArray("data");
			int count = data.length();
			for( int i = 0; i < count; i++ )
			{
				JSONObject obj = data.getJSONObject(i);
				String id = obj.getString("id");
				String name = obj.getString("name");

				final Friend friend = new Friend(id, name);
				// A linear search through the passed-in ids for each friend.
				if( selected_friends != null && selected_friends.contains(id) )
					friend.setSelected(true);
				else
					friend.setSelected(false);

				Runnable run = new Runnable()
					{
						@Override
						public void run() {
							tmpFriends.add(friend);
						}
					};
					runOnUiThread(run);
			}

		} catch (JSONException e)
		{
			// This path does not return. The final runnable still runs, so friends parsed before
			// the failing element are added and the dialog is cancelled, while
			// requestEndsWithError has already finished the activity.
			this.requestEndsWithError();
		}

		Runnable run = new Runnable() {

			@Override
			public void run() {
				// Sorts by name through Friend.compareTo, before anything reaches the adapter.
				Collections.sort(tmpFriends);
				for( Friend f : tmpFriends )
					adapter.add(f);
				waitdialog.cancel();
			}
		};
		runOnUiThread(run);
	}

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
	private class Friend implements Comparable<Friend> {
		private String id;
		private String name;
		private boolean selected;

		public Friend(String id, String name)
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
		 * @return the selected
		 */
		public boolean isSelected() {
			return selected;
		}

		/**
		 * @param selected the selected to set
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Includes the enclosing activity, so Friend objects from different activity instances
			// never hash or compare equal.
			result = prime * result + ((getOuterType() == null) ? 0 : getOuterType().hashCode());
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if( this == obj )
				return true;
			if( obj == null )
				return false;
			if( !(obj instanceof Friend) )
				return false;
			Friend other = (Friend) obj;
			if( !getOuterType().equals(other.getOuterType()) )
				return false;
			if( id == null )
			{
				if( other.id != null )
					return false;
			} else if( !id.equals(other.id) )
				return false;
			if( name == null )
			{
				if( other.name != null )
					return false;
			} else if( !name.equals(other.name) )
				return false;
			return true;
		}

		private FacebookSelectFriends getOuterType() {
			return FacebookSelectFriends.this;
		}

		@Override
		public int compareTo(Friend c) {
			// Orders by name alone with case-sensitive String order, so "Zoe" comes before "adam".
			// Two different friends with the same name compare as 0 even though equals returns
			// false.
			return name.compareTo(c.getName());
		}

		public JSONObject toJSON()
		{
			JSONObject ret = new JSONObject();
			try {
				// Writes the same "id" key that onCreate reads back from the "selected_friends"
				// extra.
				ret.put("id", id);
				ret.put("name", name);
			} catch (JSONException e)
			{
			}
			return ret;
		}

		public String toString() {
			return name;
		}
	}

	private class FacebookFriendsAdapter extends ArrayAdapter<Friend> {

		/**
		 * The list currently shown. getCount, getItem and getItemId all read it, and
		 * publishResults replaces it.
		 */
		private List<Friend> mObjects = new ArrayList<Friend>();
		private final Object mLock = new Object();

		/**
		 * The full list. It is null until the first filter run; after that, add writes here
		 * instead of to mObjects, so a newly added friend only shows after the next filter result
		 * is published.
		 */
		private List<Friend> friends;

		private LayoutInflater inflater;
		private MyArrayFilter filter;

		FacebookFriendsAdapter(Context context) {
			super(context, R.layout.layout_facebook_friends_row);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mObjects.size();
		}

		@Override
		public void add(Friend object) {
			if( friends != null ) {
				synchronized (mLock) {
					friends.add(object);
					notifyDataSetChanged();
				}
			} else {
				mObjects.add(object);
				notifyDataSetChanged();
			}

		}

		@Override
		public Friend getItem(int position) {
			return mObjects.get(position);
		}

		public List<Friend> getAllItems()
		{
			if( friends != null ) {
				synchronized (mLock) {
					return friends;
				}
			} else {
				return mObjects;
			}
		}

		@Override
		public long getItemId(int position) {
			// Ids are parsed as longs; a non-numeric id would throw NumberFormatException here.
			return Long.valueOf(mObjects.get(position).getId());
		}

		@Override
		public boolean hasStableIds() {
			// Lets the multi-choice ListView track checked rows by id rather than by position,
			// which changes when filtering.
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call; convertView is not reused.
			LinearLayout row = (LinearLayout) inflater.inflate(
					R.layout.layout_facebook_friends_row, parent, false);

			if( row == null ) {
				row = null;
			} else {


				Friend f = getItem(position);
				TextView title = (TextView) row.findViewById(R.id.textView_facebook_result_title);
				title.setText(f.getName());

				CheckBox selected = (CheckBox) row.findViewById(R.id.checkBox_facebook_result_select);
				selected.setChecked(f.isSelected());
				// The tag carries the Friend so that the listener updates the right object.
				// mObjects and friends hold the same Friend objects, so a check survives filtering
				// and is seen by addFriends.
				selected.setTag(f);
				selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Friend f = (Friend) buttonView.getTag();
						f.setSelected(isChecked);
						FacebookFriendsAdapter.this.notifyDataSetChanged();
					}
				});

			}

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
				FilterResults results = new FilterResults();

				if( friends == null ) {
					synchronized (mLock) {
						// The first filter run copies the shown list into friends. From then on,
						// friends is the source for every filter.
						friends = new ArrayList<Friend>(mObjects);
					}
				}

				if( prefix == null || prefix.length() == 0 ) {
					ArrayList<Friend> list;
					synchronized (mLock) {
						// An empty prefix returns a copy of the full list, so clearing the search
						// field shows every friend again.
						list = new ArrayList<Friend>(friends);
						results.values = list;
						results.count = list.size();
					}
				} else {
					// Matches the start of the whole name or of any space-separated word. For
					// prefix "sm", "john smith" fails the first test, is split into "john" and
					// "smith", and matches on "smith". Only spaces split; other whitespace does
					// not.
					String prefixString = prefix.toString().toLowerCase();

					List<Friend> values = friends;
					int count = values.size();

					ArrayList<Friend> newValues = new ArrayList<Friend>(count);

					for( int i = 0; i < count; i++ )
					{
						Friend value = values.get(i);
						String valueText = value.toString().toLowerCase();

						// First match against the whole friend, non-whitespace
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
				// Replaces the shown list. A count of zero invalidates the view instead of only
				// notifying a change.
				mObjects = (List<Friend>) results.values;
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
