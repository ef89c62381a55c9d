/*
 * Lets the user pick one run distance and one target from six tappable rows, marks each choice
 * with an orange check and blocks one combination: choosing 21 km greys out insZiel, and choosing
 * insZiel greys out 21 km. Every tap goes through one shared click listener to an overloaded set
 * method, which updates the shared selection fields and icons and then calls startTraining. Once
 * both a run and a target are set, a LoadTraining task creates a new training in the background
 * behind a counted progress dialog. It then pushes StartTrainingActivity with the new training id
 * and plan type onto the tab bar stack. onResume clears both choices and restores every row.
 */
package de.ellazo.activities.training;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.Training;
import de.ellazo.data.training.Run;
import de.ellazo.data.training.Target;
import de.ellazo.data.training.TrainingsPlan;

public class SelectTrainingActivity extends Fragment {

	/* -------------------------------------------------- */
	/* Views */
	/* -------------------------------------------------- */

	private LinearLayout button_5km;
	private LinearLayout button_10km;
	private LinearLayout button_21km;
	private LinearLayout button_insZiel;
	private LinearLayout button_zeitBesser;
	private LinearLayout button_ersterSein;

	/**
	 * Check icons, one per row: ok_orange means chosen, ok_enable means selectable, and null means
	 * the row is blocked by the other group's choice.
	 */
	private ImageView image_5km;
	private ImageView image_10km;
	private ImageView image_21km;
	private ImageView image_insZiel;
	private ImageView image_zeitBesser;
	private ImageView image_ersterSein;

	/**
	 * Only the 21 km and insZiel rows can be blocked, so only their labels are kept for greying
	 * out.
	 */
	private TextView text_21km;
	private TextView text_insZiel;

	/* -------------------------------------------------- */
	/* Variables */
	/* -------------------------------------------------- */

	private Run selectedRun;
	/**
	 * Both stay null until the user taps a row in each group, and startTraining does nothing while
	 * either is null.
	 */
	private Target selectedTarget;

	/**
	 * The private findViewById helper searches this view, so it must be assigned before
	 * initializeUI runs.
	 */
	private View mainview;

	private Drawable ok_orange;
	private Drawable ok_enable;

	/**
	 * One dialog is shared by all LoadTraining tasks, and dialog_count holds how many of them are
	 * still running.
	 */
	private ProgressDialog dialog;
	private int dialog_count;

	public static final String ID = "SelectTrainingActivity";
	public static final String TITLE = "Trainingspl\u00e4ne";

	/**
	 * Puts ID and TITLE into the arguments under "id" and "title". showTraining reads the same two
	 * keys from the next fragment's arguments.
	 */
	public static SelectTrainingActivity newInstance() {
		SelectTrainingActivity fragment = new SelectTrainingActivity();
		Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the returned view is attached to the container by the
		// fragment manager.
		mainview = inflater.inflate(R.layout.layout_training_select_plan, container, false);
		initializeUI();

		return mainview;
	}

	/**
	 * Looks only inside the inflated layout. Calling it before onCreateView has set mainview
	 * throws a NullPointerException.
	 */
	private View findViewById(int id) {
		return mainview.findViewById(id);
	}

	// *********************************************************************************//
	// *** onResume ********************************************************************//
	// *********************************************************************************//

	@Override
	public void onResume() {
		// Every return to this fragment starts from a blank choice. This works because onResume
		// runs after onCreateView, so all views and drawables are already loaded.
		super.onResume();

		// Reset Views
		selectedRun = null;
		selectedTarget = null;

		image_5km.setImageDrawable(ok_enable);
		image_10km.setImageDrawable(ok_enable);
		image_21km.setImageDrawable(ok_enable);
		image_insZiel.setImageDrawable(ok_enable);
		image_zeitBesser.setImageDrawable(ok_enable);
		image_ersterSein.setImageDrawable(ok_enable);

		button_insZiel.setEnabled(true);
		button_21km.setEnabled(true);

		text_21km.setTextColor(getResources().getColor(R.color.orange));
		text_insZiel.setTextColor(getResources().getColor(R.color.orange));

	}

	// *********************************************************************************//
	// *** initializeUI ****************************************************************//
	// *********************************************************************************//

	private void initializeUI() {

		// Buttons
		button_5km = (LinearLayout) findViewById(R.id.linearLayout_training_5km);
		button_10km = (LinearLayout) findViewById(R.id.linearLayout_training_10km);
		button_21km = (LinearLayout) findViewById(R.id.linearLayout_training_21km);
		button_insZiel = (LinearLayout) findViewById(R.id.linearLayout_training_insziel);
		button_zeitBesser = (LinearLayout) findViewById(R.id.linearLayout_training_zeitbesser);
		button_ersterSein = (LinearLayout) findViewById(R.id.linearLayout_training_erster);

		// Images
		image_5km = (ImageView) findViewById(R.id.image_training_5km);
		image_10km = (ImageView) findViewById(R.id.image_training_10km);
		image_21km = (ImageView) findViewById(R.id.image_training_21km);
		image_insZiel = (ImageView) findViewById(R.id.image_training_insziel);
		image_zeitBesser = (ImageView) findViewById(R.id.image_training_zeitbesser);
		image_ersterSein = (ImageView) findViewById(R.id.image_training_erster);

		// Text Views
		text_21km = (TextView) findViewById(R.id.textView_training_21km);
		text_insZiel = (TextView) findViewById(R.id.textView_training_insziel);

		// Drawables
		ok_orange = getResources().getDrawable(R.drawable.ok_orange);
		// Loaded once here and reused by every set call and by onResume.
		ok_enable = getResources().getDrawable(R.drawable.ok_enable);

		// The clicked view is compared with the stored rows to choose the overload and its value.
		// A click from any other view is ignored.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.equals(button_5km)) {
					SelectTrainingActivity.this.set(Run.RUN_5KM);
				} else if (v.equals(button_10km)) {
					SelectTrainingActivity.this.set(Run.RUN_10KM);
				} else if (v.equals(button_21km)) {
					SelectTrainingActivity.this.set(Run.RUN_21KM);
				} else if (v.equals(button_insZiel)) {
					SelectTrainingActivity.this.set(Target.INSZIEL);
				} else if (v.equals(button_zeitBesser)) {
					SelectTrainingActivity.this.set(Target.ZEITBESSER);
				} else if (v.equals(button_ersterSein)) {
					SelectTrainingActivity.this.set(Target.ERSTERSEIN);
				}
			}
		};

		button_5km.setOnClickListener(listener);
		button_10km.setOnClickListener(listener);
		button_21km.setOnClickListener(listener);
		button_insZiel.setOnClickListener(listener);
		button_zeitBesser.setOnClickListener(listener);
		button_ersterSein.setOnClickListener(listener);

	}

	// *********************************************************************************//
	// *** Setter Methoden ****************************************************************//
	// *********************************************************************************//

	private void set(Run run) {

		// Stored before the icon updates so that a later set(Target) call sees the current run in
		// its 21 km check.
		selectedRun = run;

		switch (run) {
		case RUN_5KM:

			image_5km.setImageDrawable(ok_orange);
			image_10km.setImageDrawable(ok_enable);

			// Example: with insZiel chosen, tapping 5 km marks 5 km and leaves the 21 km icon
			// blank and insZiel untouched. With any other target or none, it also restores the 21
			// km icon and re-enables insZiel.
			if (selectedTarget != Target.INSZIEL) {
				image_21km.setImageDrawable(ok_enable);

				button_insZiel.setEnabled(true);
				text_insZiel.setTextColor(getResources().getColor(R.color.orange));
				image_insZiel.setImageDrawable(ok_enable);
			}

			break;

		case RUN_10KM:

			image_5km.setImageDrawable(ok_enable);
			image_10km.setImageDrawable(ok_orange);

			if (selectedTarget != Target.INSZIEL) {
				image_21km.setImageDrawable(ok_enable);

				button_insZiel.setEnabled(true);
				text_insZiel.setTextColor(getResources().getColor(R.color.orange));
				image_insZiel.setImageDrawable(ok_enable);
			}

			break;

		case RUN_21KM:

			image_5km.setImageDrawable(ok_enable);
			image_10km.setImageDrawable(ok_enable);
			image_21km.setImageDrawable(ok_orange);

			// 21 km excludes insZiel: the row is disabled, its label turns grey and its icon is
			// removed until another run or onResume re-enables it.
			button_insZiel.setEnabled(false);
			text_insZiel.setTextColor(getResources().getColor(R.color.gray));
			image_insZiel.setImageDrawable(null);

			break;

		}

		// Wenn Benutzer alte Auswahl anpasst, muss neuer Plan gestartet werden
		startTraining();
	}

	private void set(Target target) {

		// Mirrors set(Run), with insZiel blocking the 21 km row instead.
		selectedTarget = target;

		switch (target) {
		case INSZIEL:

			image_insZiel.setImageDrawable(ok_orange);
			image_zeitBesser.setImageDrawable(ok_enable);
			image_ersterSein.setImageDrawable(ok_enable);

			button_21km.setEnabled(false);
			text_21km.setTextColor(getResources().getColor(R.color.gray));
			image_21km.setImageDrawable(null);

			break;

		case ZEITBESSER:

			image_zeitBesser.setImageDrawable(ok_orange);
			image_ersterSein.setImageDrawable(ok_enable);

			// The 21 km block is lifted only while 21 km is not the chosen run. If it is chosen,
			// insZiel stays disabled and the 21 km icon keeps its orange mark.
			if (selectedRun != Run.RUN_21KM) {

				image_insZiel.setImageDrawable(ok_enable);

				button_21km.setEnabled(true);
				text_21km.setTextColor(getResources().getColor(R.color.orange));
				image_21km.setImageDrawable(ok_enable);
			}

			break;

		case ERSTERSEIN:

			image_zeitBesser.setImageDrawable(ok_enable);
			image_ersterSein.setImageDrawable(ok_orange);

			if (selectedRun != Run.RUN_21KM) {

				image_insZiel.setImageDrawable(ok_enable);

				button_21km.setEnabled(true);
				text_21km.setTextColor(getResources().getColor(R.color.orange));
				image_21km.setImageDrawable(ok_enable);
			}

			break;

		}

		// Wenn Benutzer alte Auswahl anpasst, muss neuer Plan gestartet werden
		startTraining();
	}

	// *********************************************************************************//
	// *** startTraining ****************************************************************//
	// *********************************************************************************//

	private void startTraining() {

		// Runs on every tap once both are set, so changing either choice afterwards starts another
		// LoadTraining. Example: tapping 10 km does nothing, then tapping zeitBesser starts a
		// task.
		if (selectedRun != null && selectedTarget != null) {
			LoadTraining loader = new LoadTraining();
			// The plan is looked up on the UI thread and handed to the task as its only parameter.
			loader.execute(TrainingsPlan.getTrainingsPlan(selectedRun, selectedTarget));

		}
	}

	/**
	 * Called from onPostExecute with the plan that was loaded, so a selection changed or cleared by
	 * onResume in between does not matter.
	 */
	private void showTraining(long id, TrainingsPlan plan) {
		// training_id and training_type are added to the new fragment's own argument bundle before
		// it is shown.
		Fragment fragment = StartTrainingActivity.newInstance();
		fragment.getArguments().putLong("training_id", id);
		fragment.getArguments().putString("training_type", plan.getTypeID());

		// Title and id come from the new fragment's arguments, so the tab bar entry shows
		// StartTrainingActivity's own labels.
		Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
	}

	private void showProgressDialog(boolean show) {

		// Created lazily on the first call, which needs the fragment to be attached so
		// getActivity() returns its host.
		if (dialog == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.progress_pleasewait));
			dialog.setIndeterminate(true);
		}

		// Works as a reference count. Example: two overlapping tasks raise it to 1, then 2; when
		// the first ends it drops to 1 and the dialog stays; when the second ends it reaches 0 and
		// the dialog is dismissed.
		if (show) {
			dialog_count++;
		} else {
			dialog_count--;
		}

		if (dialog_count > 0) {
			dialog.show();
		} else {
			dialog.dismiss();
		}
	}

	private class LoadTraining extends AsyncTask<TrainingsPlan, Void, Long> {

		private TrainingsPlan plan;

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
		}

		@Override
		protected Long doInBackground(TrainingsPlan... params) {

			// Kept in a field because onPostExecute receives only the Long result, yet
			// showTraining also needs the plan type.
			plan = params[0];
			// Runs on the background thread; the id of the newly created training becomes the task
			// result.
			Training training = Training.startNewTraining(plan, getActivity());

			return training.getID();
		}

		@Override
		protected void onPostExecute(Long result) {
			// Releases this task's share of the dialog before switching fragments.
			showProgressDialog(false);
			showTraining(result, plan);
		}

	}

}
