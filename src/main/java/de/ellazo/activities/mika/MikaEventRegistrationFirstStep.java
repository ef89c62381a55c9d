/*
 * Runs the participant-data page of an event registration. It first builds one JSON request
 * holding call data, the stored web-login credentials and the meeting id, then either asks for a
 * login or goes straight to requesting step1. A login typed into the dialog is saved to the
 * mika_pref preferences and checked on a background AsyncTask; on success it is copied into the
 * request before step1 is loaded. The step1 reply is handed to MikaViewbuilder, and submitData
 * adds the form values as step2. checkResponse then either scrolls to and reports the first
 * rejected field, or opens MikaEventRegistrationStep3 with the reply and the accumulated request.
 */
package de.ellazo.activities.mika;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.mika.core.IMikaRequestCaller;
import de.ellazo.activities.mika.core.IMikaViewEntity;
import de.ellazo.activities.mika.core.MikaRequest;
import de.ellazo.activities.mika.core.MikaStep;
import de.ellazo.activities.mika.core.MikaViewbuilder;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.utils.mika.MikaUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IMikaRequestCaller so that loadData can pass this fragment as the caller of its
 * MikaRequest.
 */
public class MikaEventRegistrationFirstStep extends MikaStep implements
		IMikaRequestCaller {
	public static final String TITLE = "MikaEventRegistration";
	public static final String ID = "MikaEventRegistrationFirstStep";
	/**
	 * Request shared by the whole page. It is built in onCreateView, its webLogin is refreshed
	 * after a successful login, and step2 is added on submit. It is then serialized into the next
	 * page's "json" argument, where Step3 and Step4 keep extending it.
	 */
	private JSONObject json_request;

	// Return new instance and set an bundle
	public static MikaEventRegistrationFirstStep newInstance() {
		MikaEventRegistrationFirstStep f = new MikaEventRegistrationFirstStep();
		final Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		f.setArguments(args);
		return f;
	}

	/*
	 * bestehende daten werden aus webservice erhalten. es gibt hierzu 2
	 * abfragen
	 * 
	 * 1. step1 - ermoeglicht die daten anzuzeigen 2. step2 - ermoeglicht die
	 * daten zu validieren und weiterzuleiten
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// mainview, returned at the end, is never assigned in this class, so it comes from this
		// superclass call.
		super.onCreateView(inflater, container, savedInstanceState);

		setTitle("Teilnehmerdaten");
		setMsg("Tragen Sie Ihre Teilnehmerdaten in das Formular ein. Felder, die mit einem * markiert sind, sind dabei zwingend erforderlich.");

		// Credentials and the login flag live in the private mika_pref preferences; a missing
		// entry becomes an empty string in the request.
		final SharedPreferences pref = this.getActivity()
				.getSharedPreferences("mika_pref", Context.MODE_PRIVATE);
		// Rebuilt on every onCreateView, so a step2 added by an earlier submit does not survive a
		// recreated view.
		json_request = new JSONObject();

		try {
			final JSONObject callData = new JSONObject();
			callData.put("apiVersion", 1);
			callData.put("apiKey", "ellazo");

			final JSONObject webLogin = new JSONObject();
			webLogin.put("username", pref.getString("mika_account", ""));
			webLogin.put("password", pref.getString("mika_password", ""));

			final JSONObject step1 = new JSONObject();
			step1.put("idMeeting", getEvent().getIdMeeting());

			json_request.put("callData", callData);
			json_request.put("webLogin", webLogin);
			json_request.put("step1", step1);
		} catch (final JSONException e) {
		}

		// Without a confirmed login (mika_haslogin true) the dialog comes first. Every way out of
		// the dialog ends in loadData: directly through "ohne WebLogin", or after a successful
		// login.
		if (!pref.getBoolean("mika_haslogin", false)) {
			showLoginDialog();
		} else {
			loadData();
		}

		return mainview;
	}

	/**
	 * The dialog is not cancelable, so back or an outside tap does not close it; only its two
	 * buttons or the send action on the password field do.
	 */
	private void showLoginDialog() {
		final LayoutInflater inflater = (LayoutInflater) this
				.getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		final View dialogview = inflater.inflate(
				R.layout.layout_mika_login_dialog, null);
		final EditText account = (EditText) dialogview
				.findViewById(R.id.editText_mika_login_dialog_account);
		final EditText password = (EditText) dialogview
				.findViewById(R.id.editText_mika_login_dialog_password);

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				this.getActivity());
		builder.setTitle("EllaZo WebLogin");
		builder.setView(dialogview);
		builder.setCancelable(false);
		// The text is read before the dialog is dismissed; performMikaLogin checks it and may
		// reopen this dialog.
		builder.setPositiveButton("speichern", new android.content.DialogInterface.OnClickListener() {
	public void onClick(final DialogInterface dialog, final int id) {
		final String strAccount = account.getText().toString();
		final String strPassword = password.getText().toString();
		dialog.dismiss();
		performMikaLogin(strAccount, strPassword);
	}
});
		// Skips the login and requests step1 with whatever credentials were stored when the
		// request was built, or empty strings if there were none.
		builder.setNegativeButton("ohne WebLogin", new android.content.DialogInterface.OnClickListener() {
	public void onClick(final DialogInterface dialog, final int id) {
		dialog.dismiss();
		loadData();
	}
});
		// The dialog is created before the listener is attached because the listener needs this
		// reference to dismiss it.
		final AlertDialog logindialog = builder.create();
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(final TextView v, final int actionId,
					final KeyEvent event) {
				boolean handled = false;

				// Only the keyboard's send action submits; any other action returns false so the
				// default handling applies.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					// erzwinge beenden der aktion
					final InputMethodManager imm = (InputMethodManager) MikaEventRegistrationFirstStep.this
							.getActivity().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					final String strAccount = account.getText().toString();
					final String strPassword = password.getText().toString();
					logindialog.dismiss();
					performMikaLogin(strAccount, strPassword);
					handled = true;
				}
				return handled;
			}
		});

		logindialog.show();
	}

	/**
	 * An empty account or password shows a notice whose Okay button reopens the login dialog. The
	 * user loops until both fields are filled or chooses to go on without a login.
	 */
	private void performMikaLogin(final String account, final String password) {
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					this.getActivity());
			builder.setTitle("Eingabefeld leer");
			builder.setMessage("Bitte alle Felder ausfüllen");
			builder.setCancelable(false);
			builder.setNeutralButton("Okay", new android.content.DialogInterface.OnClickListener() {
	public void onClick(final DialogInterface dialog, final int id) {
		dialog.dismiss();
		showLoginDialog();
	}
});
			builder.show();
		} else {
			final String[] params = { account, password };
			// login daten schon vorher abspeichern
			final SharedPreferences sp = this.getActivity().getSharedPreferences("mika_pref",
					Context.MODE_PRIVATE);
			// Credentials are saved before the check, with the flag still false. loginRequestDone
			// then either keeps them and sets the flag to true, or removes them again.
			final SharedPreferences.Editor editor = sp.edit();
			editor.putString("mika_account", account);
			editor.putString("mika_password", password);
			editor.putBoolean("mika_haslogin", false);
			editor.commit();
			// A new task is created for each attempt; the two strings arrive in doInBackground as
			// params[0] and params[1].
			final PerfomMikaLogin login = new PerfomMikaLogin();
			login.execute(params);
		}
	}

	/**
	 * Runs MikaUtil.mikaLogin off the UI thread and shows the progress dialog from onPreExecute
	 * until onPostExecute.
	 */
	private class PerfomMikaLogin extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			MikaEventRegistrationFirstStep.this.showProgressDialog(true);
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			// This Boolean becomes the argument of onPostExecute.
			return MikaUtil.mikaLogin(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// loginRequestDone runs before the progress dialog is hidden, and it returns at once
			// if the fragment has lost its activity.
			loginRequestDone(result);
			MikaEventRegistrationFirstStep.this.showProgressDialog(false);
		}

	}

	/**
	 * Returns at once when the fragment is detached, because the preferences and dialogs below
	 * need an activity.
	 */
	private void loginRequestDone(final Boolean login) {
		if (getActivity() == null) return;
		final SharedPreferences pref = getActivity().getSharedPreferences(
				"mika_pref", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();

		// A failed check removes the stored credentials and shows an error whose Okay button
		// reopens the login dialog.
		if (login == false) {
			// login daten wieder loeschen
			editor.remove("mika_account");
			editor.remove("mika_password");
			editor.putBoolean("mika_haslogin", false);
			editor.commit();

			final String title = getResources().getString(
					R.string.mika_login_title_error);
			final String msg = getResources().getString(
					R.string.mika_login_msg_error2);

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					this.getActivity());
			builder.setTitle(title).setMessage(msg).setCancelable(false)
					.setNeutralButton("Okay", new android.content.DialogInterface.OnClickListener() {
	public void onClick(final DialogInterface dialog, final int id) {
		dialog.dismiss();
		showLoginDialog();
	}
}).show();
		} else {
			// Success marks the login as confirmed, so the next onCreateView calls loadData
			// without showing the dialog.
			editor.putBoolean("mika_haslogin", true);
			editor.commit();
			// the later steps send json_request, built before this login
			try {
				// getJSONObject returns the nested object itself, so these puts change
				// json_request in place, replacing the username and password it was built with.
				json_request.getJSONObject("webLogin").put("username", pref.getString("mika_account", ""))
						.put("password", pref.getString("mika_password", ""));
			} catch (final JSONException e) {
			}
			loadData();
		}
	}

	/**
	 * Starts a MikaRequest for step1 with this fragment as the IMikaRequestCaller.
	 */
	private void loadData() {
	    final MikaRequest con = new MikaRequest(this, "step1",
				getActivity());
		con.execute();
	}

	/*
	 * gelieferte daten in Views umwandeln
	 */
	@Override
	public void handleResponse(final JSONObject result) {
		 // A reply can arrive after the fragment is detached; without an activity no views are
		 // built.
		 if (getActivity() == null) return;
		 final MikaViewbuilder builder = new MikaViewbuilder(this, "step1", getActivity());
		 builder.execute(result);
	}

	// read all fields and perform checks
	@Override
	public void submitData() {
		try {
			// getJSONForFields collects the current form values. They are stored under step2 in
			// the shared request, which is sent through the superclass overload with the step2
			// key.
			final JSONObject fields = getJSONForFields();

			json_request.put("step2", fields);
			submitData("step2", json_request);
		} catch (final JSONException e) {
		}
	}

	// check response if success - i.e. next step is available
	@Override
	public void checkResponse(final JSONObject result) {
		// Ignores a reply that arrives after the fragment is detached.
		if (getActivity() == null) return;
		try {
			// A reply without nextStep is ignored. A nextStep of step2 means the server kept the
			// user on this page, so only validation errors are handled; any other value moves on
			// to the next page.
			if (result.has("nextStep")) {
				if (result.getString("nextStep").equalsIgnoreCase("step2")) {
					final JSONObject step2 = result.getJSONObject("step2");
					if (step2.has("validated")) {
						final JSONArray validated = step2
								.getJSONArray("validated");
						// Only the first entry of validated is used, and only its first message;
						// an empty array leaves the page as it is and shows no dialog.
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
							// The loop keeps the last case-insensitive name match, not the first,
							// and calls getFields again on each pass.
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

							// If no field matches, the scroll position stays the same but the
							// message is still shown.
							if (field != null) {
								final View view = field.getView();
								final ScrollView s = (ScrollView) findViewById(R.id.scrollView_mika_event_registration);

								// getTop is measured from the field view's parent and is used
								// directly as the scroll offset; for example, a top of 240 gives
								// scrollTo(0, 240). Step3 and Step4 also add the top of the
								// enclosing container.
								final int y = view.getTop();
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
					// Builds the Step3 page. "data" carries this reply, which Step3 turns into its
					// views, and "json" carries the request including step2.
					final Fragment fragment = MikaEventRegistrationStep3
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
					// Overwrites the id set by newInstance with Step3's ID plus the event id; for
					// example, event id 42 gives MikaEventRegistrationStep3_42.
					fragment.getArguments().putString(
							"id",
							MikaEventRegistrationStep3.ID + "_"
									+ getEvent().getId());
					// replaceFragmentOnStack receives the same title and id, read back from the
					// arguments.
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
