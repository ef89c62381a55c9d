/*
 * Shows one JSON-described voucher as an Android view. The view is inflated on the first getView
 * call: it reads the voucher id and description, then creates child field entities from the
 * "fields" array through MikaField.factory and adds their views. getValue merges the children's
 * value maps. The name and children exist only after getView has run once, so getName and getValue
 * depend on that call order.
 */
package de.ellazo.activities.mika.vouchers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.mika.core.IMikaViewEntity;
import de.ellazo.activities.mika.fields.MikaField;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MikaVoucher implements IMikaViewEntity {

	/**
	 * JSON keys that createView reads. The child array uses the literal key "fields".
	 */
	public static final String NAME = "idVoucher";
	public static final String TEXT = "descriptionText"; 
	
	protected String name;
	protected String value;

	private View view;
	private JSONObject fielddata;
	private Activity activity;
	private ArrayList<IMikaViewEntity> fields;

	/**
	 * Only wraps the constructor. Parsing is deferred until getView.
	 */
	public static MikaVoucher factory(final JSONObject jsonObject, final Activity activity) {
		return new MikaVoucher(jsonObject, activity);
	}

	public MikaVoucher(final JSONObject fielddata, final Activity activity) {
		super();
		this.fielddata = fielddata;
		this.activity = activity;
		this.fields = new ArrayList<IMikaViewEntity>();
	}

	@Override
	public View getView() {
		// The view is cached after the first build. Rebuilding it would add the same child fields
		// to the list again.
		if (this.view == null) {
			this.createView();
		}
		return this.view;
	}

	@Override
	public String getName() {
		// Null before the first getView call, or when the JSON lacks NAME.
		return this.name;
	}

	@Override
	public HashMap<String, String> getValue() {

		// Merged in list order, so on duplicate keys the last field's value wins. Empty until the
		// view has been built.
		HashMap<String, String> ret = new HashMap<String, String>();
		int count = this.fields.size();

		for (int i = 0; i < count; i++) {
			IMikaViewEntity field = this.fields.get(i);
			ret.putAll(field.getValue());
		}
		return ret;
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public ArrayList<IMikaViewEntity> getFields() {
		return this.fields;
	}

	private void createView() {
		// No parent is given when inflating, so root layout params apply only once a caller
		// attaches the view.
		this.view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_mika_voucher, null);

		TextView text = (TextView) this.view.findViewById(R.id.textView_mika_voucher_text);
		LinearLayout ll = (LinearLayout) this.view.findViewById(R.id.linearLayout_voucher);

		try {

			if (this.fielddata.has(NAME)) {
				this.name = this.fielddata.getString(NAME);
			}

			if (text != null && this.fielddata.has(TEXT)) {
				text.setText(this.fielddata.getString(TEXT));
			}

			// Without the container no children are created, but the name and description are
			// already set at this point.
			if (ll == null) {
				return;
			}

			if (this.fielddata.has("fields")) {
				JSONArray jsonfields = this.fielddata.getJSONArray("fields");
				int fieldcount = jsonfields.length();

				for (int i = 0; i < fieldcount; i++) {
					// A null from the factory drops that entry. Children created before a
					// JSONException stay in the list, because the exception ends the loop early.
					IMikaViewEntity field = MikaField.factory(jsonfields.getJSONObject(i), this.activity);
					if (field != null) {
						this.fields.add(field);
						ll.addView(field.getView());
					}
				}
			}

		} catch (JSONException e) {}
	}
}
