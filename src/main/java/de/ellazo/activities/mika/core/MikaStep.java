/*
 * Abstract base fragment for one step of an event registration form: subclasses add field views
 * and a submit button, then send the collected values. onCreateView must run first, because it
 * resolves the event from the "eventid" argument and creates the fields list and the container
 * that addField and addSubmitButton write into. getJSONForFields flattens the field values, and
 * submitData(step, json) passes them to a MikaSubmit task with this fragment as its caller.
 * Subclasses supply checkResponse and the no-argument submitData that the submit button calls. A
 * counted progress dialog is shared across overlapping tasks.
 */
package de.ellazo.activities.mika.core;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.EllaZoApplication;
import de.ellazo.data.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MikaStep extends Fragment implements IMikaSubmitCaller, IMikaViewbuilderCaller {
	protected View                   mainview;

	private Event                    event;
	/**
	 * Every field added through addField, in insertion order; getJSONForFields walks this list.
	 */
	private ArrayList<IMikaViewEntity> fields;
	private LinearLayout             fieldcontainer;

	/**
	 * Count of open progress requests; only showProgressDialog changes it.
	 */
	private int                      dialog_count;
	private ProgressDialog           dialog;

	// ------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------

	public MikaStep() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mainview = inflater.inflate(R.layout.layout_mika_event_registration, container, false);

		// Bundle.getLong returns 0 when "eventid" is missing, so the lookup then runs with id 0.
		final long eventid = getArguments().getLong("eventid");
		event = ((EllaZoApplication) getActivity().getApplication()).getEventWithID(eventid);

		// A fresh list is created on every view creation, so fields from an earlier view are
		// dropped when the view is rebuilt.
		setFields(new ArrayList<IMikaViewEntity>());
		setFieldcontainer((LinearLayout) findViewById(R.id.linearLayout_mika_event_registration_content));
		return mainview;
	}

	// ------------------------------------------------------------------------
	// view operations
	// ------------------------------------------------------------------------

	protected View findViewById(final int id) {
		return mainview.findViewById(id);
	}

	/**
	 * Null text or a missing title view leaves the view as it is; otherwise the text is set and
	 * the view made visible.
	 */
	public void setTitle(final String text) {
		final TextView title = (TextView) findViewById(R.id.textView_mika_eventreg_title);
		if (title != null) {
			if (text != null) {
				title.setText(text);
				title.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Same rule as setTitle, for the message view.
	 */
	public void setMsg(final String text) {
		final TextView msg = (TextView) findViewById(R.id.textView_mika_eventreg_msg);
		if (msg != null) {
			if (text != null) {
				msg.setText(text);
				msg.setVisibility(View.VISIBLE);
			}
		}
	}

	// ------------------------------------------------------------------------
	// getter & setter
	// ------------------------------------------------------------------------

	@Override
	public Event getEvent() {
		return event;
	}

	public void setEvent(final Event e) {
		event = e;
	}

	@Override
	public void addField(final IMikaViewEntity field) {
		// Null fields are ignored. Otherwise the field is both recorded for submission and its
		// view appended to the container, so list and container keep the same order.
		if (field != null) {
			fields.add(field);
			fieldcontainer.addView(field.getView());
			fieldcontainer.invalidate();
		}
	}

	@Override
	public void addSubmitButton() {
		// Returns without adding anything when detached, since the Button needs the activity as
		// its Context.
		if (getActivity() == null) return;
		final Button submit = new Button(getActivity());
		submit.setText("weiter");
		submit.setBackgroundResource(R.drawable.button_orange);
		submit.setTextColor(getResources().getColor(R.color.white));
		submit.setPadding(25, 10, 25, 15);

		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Calls the subclass's no-argument submitData.
				submitData();
			}
		});

		// Full width, wrapped height, with 5-pixel side margins.
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(5, 0, 5, 0);

		fieldcontainer.addView(submit, layoutParams);
		fieldcontainer.invalidate();
	}

	/**
	 * Starts a MikaSubmit task for the given step, with this fragment as its IMikaSubmitCaller and
	 * the JSON as its single execute argument.
	 */
	public void submitData(final String step, final JSONObject json) {
		final MikaSubmit submit = new MikaSubmit(this, step, getActivity());
		submit.execute(json);
	}

	/**
	 * Flattens every entry of every field's value map into {"name":key,"value":val}; for example,
	 * one field with two entries yields two objects under "fieldValues". Order within a field
	 * follows HashMap iteration, which is unspecified.
	 */
	public JSONObject getJSONForFields() {
		final JSONObject data = new JSONObject();
		final JSONArray jsonFields = new JSONArray();

		try {
			final int count = getFields().size();
			for (int i = 0; i < count; i++) {
				final IMikaViewEntity field = getFields().get(i);
				final HashMap<String, String> values = field.getValue();
				final Iterator<Map.Entry<String, String>> iterator = values.entrySet().iterator();

				while (iterator.hasNext()) {
					final JSONObject jsonField = new JSONObject();

					final Map.Entry<String, String> next = iterator.next();
					final String key = next.getKey();
					final String val = next.getValue();

					jsonField.put("name", key);
					jsonField.put("value", val);
					jsonFields.put(jsonField);
				}
			}

			// With no fields the result is {"fieldValues":[]}; if a JSONException occurs, the
			// object is returned without this key.
			data.put("fieldValues", jsonFields);
		} catch (final JSONException e) {
		}

		return data;
	}

	@Override
	public void showProgressDialog(final boolean show) {
		// Created lazily on first call, which needs the fragment to be attached.
		if (dialog == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.progress_pleasewait));
			dialog.setIndeterminate(true);
		}

		// The dialog stays shown while the count is positive: two overlapping tasks take it 1, 2,
		// 1, 0, and only the last finish dismisses it.
		if (show == true) {
			dialog_count ++;
		} else {
			dialog_count --;
		}

		if (dialog_count > 0) {
			dialog.show();
		} else {
			dialog.dismiss();
		}
	}

	// ------------------------------------------------------------------------
	// continue
	// ------------------------------------------------------------------------

	public ArrayList<IMikaViewEntity> getFields() {
		return fields;
	}

	public void setFields(final ArrayList<IMikaViewEntity> f) {
		fields = f;
	}

	public LinearLayout getFieldcontainer() {
		return fieldcontainer;
	}

	public void setFieldcontainer(final LinearLayout c) {
		fieldcontainer = c;
	}

	// ------------------------------------------------------------------------
	// abstract methods
	// ------------------------------------------------------------------------

	public abstract void checkResponse(JSONObject response);
	/**
	 * Called by the button that addSubmitButton adds.
	 */
	public abstract void submitData();
}
