/*
 * Edits the result of one training step: the user picks a feeling from three buttons, writes a
 * note and saves. Saving marks the step as finished at the current time and leaves the page. The
 * step is loaded once in onCreateView from the "stepid" argument and held in the step field.
 * Feeling clicks change only that object, and nothing is stored until the save button is pressed.
 */
package de.ellazo.activities.training;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.TrainingStep;

import java.util.Date;

public class TrainingStepSave extends Fragment {
	public static final String ID = TrainingStepSave.class.getSimpleName();
	public static final String TITLE = "Trainingseinheit bearbeiten";

	private View mainview;
	/**
	 * Holds the edited state between clicks. It must be non-null, since initializeUI reads its
	 * feeling without a check.
	 */
	protected TrainingStep step;
	private long stepid;

	private Button button1;
	private Button button2;
	private Button button3;
	private Button buttonSave;

	private EditText text;

	public static TrainingStepSave newInstance() {
		TrainingStepSave f = new TrainingStepSave();
		Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainview = inflater.inflate(R.layout.layout_training_step_save,
				container, false);

		stepid = getArguments().getLong("stepid");
		initializeUI();
		return mainview;
	}

	private View findViewById(int id) {
		return mainview.findViewById(id);
	}

	private void initializeUI() {
		loadData();

		button1 = (Button) findViewById(R.id.button_training_feeling1);
		button2 = (Button) findViewById(R.id.button_training_feeling2);
		button3 = (Button) findViewById(R.id.button_training_feeling3);

		button1.setOnClickListener(getFeelingClickListner());
		button2.setOnClickListener(getFeelingClickListner());
		button3.setOnClickListener(getFeelingClickListner());

		// Preselects the stored feeling. A 0 (as left by a reset) or any value outside 1..3 falls
		// through default into case 1, which sets the feeling to 1 in memory only.
		switch (step.getFeeling()) {
		case 2:
			button2.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_s2));
			button2.setSelected(true);
			break;
		case 3:
			button3.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_s3));
			button3.setSelected(true);
			break;
		default:
			// unknown feeling falls back to 1
			step.setFeeling(1);
		case 1:
			button1.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_s1));
			button1.setSelected(true);
			break;
		}

		text = (EditText) findViewById(R.id.editText_training_notiz);

		buttonSave = (Button) findViewById(R.id.button_training_save);
		buttonSave.setOnClickListener(getSaveClickListner());

		text.setText(step.getFeelingNotice());
	}

	/**
	 * Each call builds a new listener, but all of them share the three button fields. Every click
	 * therefore leaves exactly one button selected and sets the feeling to that button's number.
	 */
	private View.OnClickListener getFeelingClickListner() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				button1.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_s1));
				button2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_s2));
				button3.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_s3));
				if (v.equals(button1)) {
					button1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_s1));
					button1.setSelected(true);
					button2.setSelected(false);
					button3.setSelected(false);
					step.setFeeling(1);
				} else if (v.equals(button2)) {
					button2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_s2));
					button1.setSelected(false);
					button2.setSelected(true);
					button3.setSelected(false);
					step.setFeeling(2);
				} else if (v.equals(button3)) {
					button3.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_s3));
					button1.setSelected(false);
					button2.setSelected(false);
					button3.setSelected(true);
					step.setFeeling(3);
				}
			}
		};
	}

	private View.OnClickListener getSaveClickListner() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// The note, the finished flag and the current time are set together right before
				// saving. This button is the only place here that marks a step finished; goBack
				// then leaves this page.
				step.setFeelingNotice(text.getText().toString());
				step.setIsFinished(1);
				step.setDate_finish(new Date());
				step.save(getActivity());
				Tabbar.controller.goBack();
			}
		};
	}

	private void loadData() {
		step = TrainingStep.getStep(stepid, getActivity());
	}
}
