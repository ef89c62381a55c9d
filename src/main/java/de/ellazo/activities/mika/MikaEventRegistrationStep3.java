/*
 * Shows the bookable-extras page of the registration, built from the reply and the request passed
 * in the fragment arguments. MikaViewbuilder turns the reply into views under step3. Some views
 * are MikaGimmick containers that hold their own fields, so getFields flattens them and getParent
 * finds the container of a nested field. submitData writes an empty step3 idEvents list and the
 * form values as step4 into the shared request and sends it. checkResponse then either scrolls to
 * and reports the first rejected extra, or opens MikaEventRegistrationStep4 with the new reply and
 * request.
 */
package de.ellazo.activities.mika;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import de.ellazo.R;
import de.ellazo.activities.mika.core.IMikaViewEntity;
import de.ellazo.activities.mika.core.MikaStep;
import de.ellazo.activities.mika.core.MikaViewbuilder;
import de.ellazo.activities.mika.fields.MikaField;
import de.ellazo.activities.mika.gimmicks.MikaGimmick;
import de.ellazo.activities.tabbar.Tabbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MikaEventRegistrationStep3 extends MikaStep {
	public static final String TITLE = "MikaEventRegistration";
	public static final String ID = "MikaEventRegistrationStep3";

	// fuer jeden step erhalten wir daten vom webservice
	// aktuellen step (viewobjekte daraus generiert),
	// bzw. die daten werden uebertragen
	private JSONObject json_fields;
	/**
	 * json_fields holds the reply parsed from "data". json_request holds the accumulated request
	 * from "json", which this page extends and passes on.
	 */
	private JSONObject json_request;

	// Return new instance and set an bundle
	public static MikaEventRegistrationStep3 newInstance() {
		final MikaEventRegistrationStep3 f = new MikaEventRegistrationStep3();
		final Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setTitle("Buchbare Zusatzleistungen");
		// Daten von vorherigem screen erhalten (zb. daten vom vorherigem
		// screen)
		final Bundle extras = getArguments();
		// If either argument fails to parse, buildView is skipped and the page shows no generated
		// views.
		try {
			json_fields = new JSONObject(extras.getString("data"));
			json_request = new JSONObject(extras.getString("json"));
			// toString(3) logs the reply indented by three spaces per level.
			Log.i(ID, json_fields.toString(3));
			buildView(); // view erzeugen aus generischen Objekten die wir
							// vorher geparst haben
		} catch (final JSONException e) {
		}
		return mainview;
	}

	private void buildView() {
		final MikaViewbuilder builder = new MikaViewbuilder(this, "step3", getActivity());
		builder.execute(json_fields);
	}

	/*
	 * alle felder zurueckgeben, die felder innerhalb eines Gimmicks
	 * eingeschlossen
	 */
	@Override
	public ArrayList<IMikaViewEntity> getFields() {
		// Top-level MikaField entries are kept, each MikaGimmick is replaced by its own fields in
		// order, and any other entity type is dropped. For example, [A, gimmick G(x, y)] gives [A,
		// x, y].
		final ArrayList<IMikaViewEntity> ret = new ArrayList<IMikaViewEntity>();
		final ArrayList<IMikaViewEntity> tmpFields = super.getFields();
		final int count = tmpFields.size();
		for (int i = 0; i < count; i++) {
			final IMikaViewEntity field = tmpFields.get(i);
			if (field instanceof MikaField) {
				ret.add(field);
			} else if (field instanceof MikaGimmick) {
				final ArrayList<IMikaViewEntity> gimmickFields = ((MikaGimmick) field).getFields();
				final int count2 = gimmickFields.size();
				for (int j = 0; j < count2; j++) {
					ret.add(gimmickFields.get(j));
				}
			}
		}
		return ret;
	}
	
	/*
	 * bestimme die view zu einem gimmick
	 */
	private IMikaViewEntity getParent(final IMikaViewEntity child) {
		// Searches only the top-level list and returns the first gimmick whose fields contain the
		// child. It returns null for a top-level field or an unknown one.
		final ArrayList<IMikaViewEntity> tmpFields = super.getFields();
		final int count = tmpFields.size();
		for (int i = 0; i < count; i++) {
			final IMikaViewEntity field = tmpFields.get(i);
		if (field instanceof MikaGimmick) {
				final ArrayList<IMikaViewEntity> gimmickFields = ((MikaGimmick) field).getFields();
				if (gimmickFields.contains(child)) {
					return field;
				}
			}
		}
		return null;
	}

	// read all fields and perform checks
	@Override
	public void submitData() {
		try {
			// idEvents is sent as an empty array under step3.
			final JSONArray idEvents = new JSONArray();
			final JSONObject step3 = new JSONObject();
			step3.put("idEvents", idEvents);
			final JSONObject fields = getJSONForFields();

			// step3 and step4 are added to the request carried over from the earlier page, which
			// already holds step1 and step2; it is sent with the step4 key.
			json_request.put("step3", step3);
			json_request.put("step4", fields);
			submitData("step4", json_request);
		} catch (final JSONException e) {
		}
	}

	// check response if success - i.e. next step is available
	@Override
	public void checkResponse(final JSONObject result) {
		// Ignores a reply that arrives after the fragment is detached.
		if (getActivity() == null) return;
		try {
			if (result.has("nextStep")) {
				// A nextStep of step4 means the server kept the user on this page; the rejected
				// extras come back under validatedGimmicks.
				if (result.getString("nextStep").equalsIgnoreCase("step4")) {
					final JSONObject step4 = result.getJSONObject("step4");
					if (step4.has("validatedGimmicks")) {
						final JSONArray validated = step4
								.getJSONArray("validatedGimmicks");
						// Only the first entry and its first message are used; an empty array
						// shows nothing.
						if (validated.length() > 0) {
							// jetzt gucken wir an welcher stelle es zum fehler
							// gekommen ist
							// und wir scrollen dann zu der jeweiligen stelle im
							// view
							final String errmsg = validated.getJSONObject(0)
									.getJSONArray("messages").getJSONObject(0)
									.getString("messageText"); // muessen wir
																// eventuell
																// aendern:
																// Inhalt aus
																// erstem
																// messageObj
																// holen??
							final String errfield = validated.getJSONObject(0)
									.getString("name");
							// getFields here is the flattened override, so names inside gimmicks
							// are found too. It builds a new list on every call in the loop, and
							// the last match wins.
							IMikaViewEntity field = null;
							final int count = getFields().size();
							for (int i = 0; i < count; i++) {
								final IMikaViewEntity tmpField = getFields().get(
										i);
								if (tmpField.getName().equalsIgnoreCase(
										errfield)) {
									field = tmpField;
								}
							}

							if (field != null) {
								final View view = field.getView();
								final ScrollView s = (ScrollView) findViewById(R.id.scrollView_mika_event_registration);

								// A nested field's top is measured from its gimmick, so the
								// gimmick's top is added. For example, a field at 30 inside a
								// gimmick at 400 scrolls to 430, while a top-level field scrolls
								// to its own top.
								int y = view.getTop();
								Log.i("scroll", "y: " + y);
								final IMikaViewEntity parent = getParent(field);
								if (parent != null)  { // jetzt muss noch der top der aktuellen view geaddet werden
									y = y + (parent.getView()).getTop();
								}
								Log.i("scroll", "y: " + y);
								s.scrollTo(0, y);
							}
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									this.getActivity());
							builder.setTitle("Fehlerhafte Eingabe");
							builder.setMessage(errmsg);
							builder.setCancelable(false);
							builder.setNeutralButton("Okay", new android.content.DialogInterface.OnClickListener() {
	public void onClick(final DialogInterface dialog, final int id) {
		dialog.dismiss();
	}
});
							builder.show();
						}
					}
				} else // naechster step
				{
					Log.i("response", "alles okay");
					// Any other nextStep opens Step4 with this reply as "data" and the request,
					// now including step3 and step4, as "json"; its id joins Step4's ID with the
					// event id.
					final Fragment fragment = MikaEventRegistrationStep4
							.newInstance();
					fragment.getArguments().putLong("eventid",
							getEvent().getId());
					fragment.getArguments().putString("data",
							result.toString());
					fragment.getArguments().putString("json",
							json_request.toString());
					fragment.getArguments().putString(
							"title",
							getEvent().getTitle() + " - Anmeldung");
					fragment.getArguments().putString(
							"id",
							MikaEventRegistrationStep4.ID + "_"
									+ getEvent().getId());
					Tabbar.controller.replaceFragmentOnStack(fragment
							.getArguments().getString("title"),
							fragment.getArguments().getString("id"),
							fragment, true);
				}
			}
		} catch (final JSONException e) {

		}
	}
}
