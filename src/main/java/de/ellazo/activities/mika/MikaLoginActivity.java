/*
 * Fragment that lets the user log in to the event account, log off, open account registration or
 * request a lost password. Login state lives in the "mika_pref" preferences. initializeUI reads it
 * to prefill the fields and show either the login or the log-off button, and loginRequestDone and
 * performMikaLogoff rewrite it. Network work runs in two inner AsyncTasks whose onPostExecute
 * hands the result to loginRequestDone or lostpasswordRequestDone on the UI thread. Both tasks
 * bracket their work with showProgressDialog, which keeps one shared progress dialog open while
 * any task is running.
 */
package de.ellazo.activities.mika;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.utils.mika.MikaUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MikaLoginActivity extends Fragment {
	/**
	 * newInstance stores ID and TITLE in the arguments under "id" and "title". The register button
	 * reads the same two keys from another fragment's arguments to push it onto the Tabbar stack,
	 * so these key names must stay in step.
	 */
	public final static String ID    = "MikaLoginActivity";
	public final static String TITLE = "Event Account";

	private View               mainview;

	private EditText           edit_account;
	private EditText           edit_password;

	/**
	 * Number of tasks that currently want the progress dialog shown; only showProgressDialog
	 * changes it.
	 */
	private int                dialog_count;
	private ProgressDialog     dialog;

	// ------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------

	public MikaLoginActivity() {
	}

	/**
	 * Factory that attaches the id and title arguments; use it instead of the bare constructor so
	 * callers reading getArguments() find both keys.
	 */
	public static MikaLoginActivity newInstance() {
		final MikaLoginActivity f = new MikaLoginActivity();

		final Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// mainview must be set before initializeUI runs, since the private findViewById reads it.
		mainview = inflater.inflate(R.layout.layout_mikalogin, container, false);
		initializeUI();
		return mainview;
	}

	// ------------------------------------------------------------------------
	// continues initialization
	// ------------------------------------------------------------------------

	private View findViewById(final int id) {
		return mainview.findViewById(id);
	}

	private void initializeUI() {
		// MikaRequest reads the same preference file and keys to build its webLogin, so a
		// successful login stored here is what later step requests send.
		final SharedPreferences pref = getActivity().getSharedPreferences("mika_pref", Context.MODE_PRIVATE);

		edit_account  = (EditText) findViewById(R.id.editText_mika_accountname);
		edit_password = (EditText) findViewById(R.id.editText_mika_password);

		final Button button_login  = (Button) findViewById(R.id.button_mika_login);
		final Button button_logoff = (Button) findViewById(R.id.button_mika_logoff);
		final Button button_register = (Button) findViewById(R.id.button_mika_registrieren);
		final Button button_lostpassword = (Button) findViewById(R.id.button_mika_lostpassword);

		// With a stored login the fields are prefilled and only the log-off button shows;
		// otherwise only the login button shows, so exactly one of the two is visible at start.
		final boolean has_login = pref.getBoolean("mika_haslogin", false);
		if (has_login) {
			edit_account.setText(pref.getString("mika_account", ""));
			edit_password.setText(pref.getString("mika_password", ""));
			button_login.setVisibility(View.GONE);
		} else {
			button_logoff.setVisibility(View.GONE);
		}

		edit_password.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's send action triggers a login; other actions return false so
                // the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
            		/* close the input method */
            		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            		performMikaLogin();
                    handled = true;
                }
                return handled;
            }
        });

		button_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				performMikaLogin();
			}
		});

		button_logoff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				performMikaLogoff();
			}
		});

		button_register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Fragment fragment = MikaAccountRegistration.newInstance();
				// Reads title and id from the new fragment's own arguments, which its newInstance
				// sets, and pushes it onto the tab's fragment stack.
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
			}
		});

		button_lostpassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Get the layout inflater
				final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null root because the dialog takes the view through setView.
				final View dialogview = inflater.inflate(R.layout.layout_mika_lostpassword_dialog, null);

				final EditText account = (EditText) dialogview.findViewById(R.id.editText_mika_login_dialog_account);

				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Passwort vergessen");
				builder.setView(dialogview);
				// Not cancelable, so the dialog closes only through one of its buttons or the
				// keyboard send action.
				builder.setCancelable(false);
				builder.setNeutralButton("abbrechen", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("anfordern", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
						// The account text is read after dismiss; resetPassword itself rejects an
						// empty name.
						resetPassword(account.getText().toString());
					}
				});

				// Created before the editor listener is set so that listener can dismiss this
				// exact dialog instance before starting the reset.
				final AlertDialog dialog = builder.create();

				account.setOnEditorActionListener(new OnEditorActionListener() {
		            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		                boolean handled = false;
		                if (actionId == EditorInfo.IME_ACTION_SEND) {
		            		/* close the input method */
		            		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		            		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            		dialog.dismiss();
		            		resetPassword(account.getText().toString());
		                    handled = true;
		                }
		                return handled;
		            }
		        });

				dialog.show();
			}
		});
	}

	/**
	 * Starts a login task only when both fields are non-empty; otherwise it shows a notice and
	 * sends nothing. The task gets account and password as params[0] and params[1].
	 */
	private void performMikaLogin() {
		final String account  = edit_account.getText().toString();
		final String password = edit_password.getText().toString();

		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			final String[] params = { account, password };

			final PerfomMikaLogin login = new PerfomMikaLogin();
			login.execute(params);
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle("Eingabefeld leer")
					.setMessage("Bitte alle Felder ausfüllen")
					.setCancelable(false)
					.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,	final int id) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Logs off locally only: swaps the buttons back, clears both fields and removes the stored
	 * credentials, with no network call.
	 */
	private void performMikaLogoff() {
		final Button button_login  = (Button) findViewById(R.id.button_mika_login);
		final Button button_logoff = (Button) findViewById(R.id.button_mika_logoff);

		button_login.setVisibility(View.VISIBLE);
		button_logoff.setVisibility(View.GONE);

		edit_account.setText("");
		edit_password.setText("");

		final SharedPreferences pref = getActivity().getSharedPreferences("mika_pref", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();
		editor.remove("mika_account");
		editor.remove("mika_password");
		editor.putBoolean("mika_haslogin", false);
		// commit writes synchronously, so the cleared state is stored before this method returns.
		editor.commit();
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so both show the notice instead of starting a
	 * request.
	 */
	private void resetPassword(final String accountName) {
		if(TextUtils.isEmpty(accountName) == false) {
			final PerfomMikaLostPassword lost = new PerfomMikaLostPassword();
			lost.execute(accountName);
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle("Eingabefeld leer")
					.setMessage("Bitte das Feld ausfüllen")
					.setCancelable(false)
					.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,	final int id) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Handles the login result on the UI thread. On success it stores the credentials and flips
	 * the buttons; on failure it removes any stored credentials. In both cases it shows a result
	 * dialog with texts from resources.
	 */
	private void loginRequestDone(final Boolean login) {
		// The fragment may have been detached while the task ran; getActivity() is then null, and
		// returning early avoids using it for preferences or dialogs.
		if (getActivity() == null) return;
		final SharedPreferences pref = getActivity().getSharedPreferences("mika_pref", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();

		String title;
		String msg;

		if (login == true) {
			final Button button_login  = (Button) findViewById(R.id.button_mika_login);
			final Button button_logoff = (Button) findViewById(R.id.button_mika_logoff);

			button_login.setVisibility(View.GONE);
			button_logoff.setVisibility(View.VISIBLE);

			title  = getResources().getString(R.string.mika_login_title_okay);
			msg    = getResources().getString(R.string.mika_login_msg_okay);

			// The stored credentials are read from the fields when the result arrives, not taken
			// from the values passed to the task.
			final String account  = edit_account.getText().toString();
			final String password = edit_password.getText().toString();

			editor.putString("mika_account", account);
			editor.putString("mika_password", password);
			editor.putBoolean("mika_haslogin", true);
		} else {
			title = getResources().getString(R.string.mika_login_title_error);
			msg   = getResources().getString(R.string.mika_login_msg_error);

			// A failed login also clears an earlier stored login, so MikaRequest falls back to its
			// defaults for both credentials until the next success.
			editor.remove("mika_account");
			editor.remove("mika_password");
			editor.putBoolean("mika_haslogin", false);
		}

		editor.commit();

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Shows one of two dialogs for a lost-password response, or nothing: a null result, a result
	 * without "validated", or a JSONException leaves the screen unchanged.
	 */
	private void lostpasswordRequestDone(final JSONObject result) {
		if (getActivity() == null) return;
		try {
			if (result != null) {
				if(result.has("validated")) {
					final JSONArray validated = result.getJSONArray("validated");
					// A non-empty "validated" array is treated as an input error, and the text
					// shown is validated[0].messages[0].messageText. An empty array leads to the
					// confirmation dialog.
					if (validated.length() > 0) {
						final String errmsg = validated.getJSONObject(0)
										.getJSONArray("messages")
										.getJSONObject(0)
										.getString("messageText");

						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Fehlerhafte Eingabe");
						builder.setMessage(errmsg);
						builder.setCancelable(false);
						builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
						});

						builder.show();
					} else {
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(null);
						builder.setMessage("Dein Passwort wird dir in kürze per E-Mail zugesendet.");
						builder.setCancelable(false);
						builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
				}
			}
		} catch (final JSONException e) {
		}
	}

	// ------------------------------------------------------------------------
	// f(progressdialog)
	// ------------------------------------------------------------------------

	private void showProgressDialog(final boolean show) {
		// Created lazily on first use, which needs an attached activity; the same instance is
		// reused for every later show and dismiss.
		if (dialog == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.progress_pleasewait));
			dialog.setIndeterminate(true);
		}

		// Reference count: for two overlapping tasks the count goes 1, 2 on start and 1, 0 on
		// finish, so the dialog stays up until the last one ends.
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
	// f(asynctask)
	// ------------------------------------------------------------------------

	private class PerfomMikaLogin extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the count is raised before any work
			// starts.
			showProgressDialog(true);
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			// Runs off the UI thread and expects exactly two params, account then password, as
			// performMikaLogin passes them.
			return MikaUtil.mikaLogin(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The result dialog is built before the progress count is lowered; both calls run on
			// the UI thread.
			loginRequestDone(result);
			showProgressDialog(false);
		}
	}

	private class PerfomMikaLostPassword extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
		}

		@Override
		protected JSONObject doInBackground(final String... params) {
			// Takes the account name as the only param; lostpasswordRequestDone accepts a null
			// result.
			return MikaUtil.mikaLostPassword(params[0]);
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			lostpasswordRequestDone(result);
			showProgressDialog(false);
		}
	}
}
