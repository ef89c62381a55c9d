/*
 * Lets the user finish a stored tracking, a training step or both. onCreateView reads the ids from
 * the arguments before initializeUI, whose loadData call needs them. Each object that loads gets
 * feeling 1 as its default. The three feeling buttons then change that feeling, and the save
 * button writes the note and finished state to whichever objects loaded. After saving, this screen
 * is replaced by the result screen. The tracking and step fields are shared between loadData and
 * the click listeners; either may stay null.
 */
package de.ellazo.activities.tracking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.Tracking;
import de.ellazo.data.TrainingStep;

import java.util.Date;

public class TrackingSave extends Fragment {

    public static final String ID            = "TrackingSave";
    public static final String TITLE         = "Lauf bearbeiten";

    protected Tracking         tracking;
    protected TrainingStep     step;

    private View               mainview;
    private Button             buttonSave, button1, button2, button3;
    private EditText           text;

    /**
     * An id of -1 means nothing of that kind was passed, and loadData then leaves the matching
     * object null.
     */
    private long               trackingid, stepid;

    public static TrackingSave newInstance() {
        TrackingSave f = new TrackingSave();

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainview = inflater.inflate(R.layout.layout_training_step_save, container, false);

        Bundle extras = getArguments();
        // newInstance always sets a Bundle, so through it both ids end up set, to -1 where the key
        // is absent; without any arguments both would keep the field default of 0.
        if(extras != null) {
            // Wir speichern einen Step
            if(extras.containsKey("stepid")) {
                stepid = extras.getLong("stepid");
            } else {
                stepid = -1L;
            }

            // Wir speichern ein Tracking (an das ein Step evtl. gehängt ist)
            if(extras.containsKey("trackingid")) {
                trackingid = extras.getLong("trackingid");
            } else {
                trackingid = -1L;
            }
        }
        
        // Must run after the ids are read above, since loadData inside it uses them.
        initializeUI();
        return mainview;
    }

    private View findViewById(int id) {
        return mainview.findViewById(id);
    }

    private void initializeUI() {

        loadData();

        // Feeling Buttons
        button1 = (Button) findViewById(R.id.button_training_feeling1);
        button2 = (Button) findViewById(R.id.button_training_feeling2);
        button3 = (Button) findViewById(R.id.button_training_feeling3);
        button1.setOnClickListener(getFeelingClickListner());
        button2.setOnClickListener(getFeelingClickListner());
        button3.setOnClickListener(getFeelingClickListner());

        // Default Feeling ist gute Laune
        if(tracking != null)
            tracking.setFeeling(1);
        if(step != null)
            step.setFeeling(1);
        // The button1 look and selection match the default feeling 1 just set, so the screen and
        // the stored value agree before any tap.
        button1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_s1));
        button1.setSelected(true);

        text = (EditText) findViewById(R.id.editText_training_notiz);
        buttonSave = (Button) findViewById(R.id.button_training_save);
        buttonSave.setOnClickListener(getSaveClickListner());
    }

    /**
     * Each call builds a new listener, but all three buttons share one logic that tells them apart
     * by comparing the clicked view. The listener first resets all three backgrounds, then marks
     * only the clicked button selected and writes its feeling to each loaded object; for example,
     * tapping button2 gives tracking and step feeling 2 and clears the other two selections.
     */
    private View.OnClickListener getFeelingClickListner() {
        return new View.OnClickListener() {
            public void onClick(View v) {

                button1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_s1));
                button2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_s2));
                button3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_s3));

                if(v.equals(button1)) {
                    button1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_s1));
                    button1.setSelected(true);
                    button2.setSelected(false);
                    button3.setSelected(false);
                    if(tracking != null)
                        tracking.setFeeling(1);
                    if(step != null)
                        step.setFeeling(1);
                } else if(v.equals(button2)) {
                    button2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_s2));
                    button1.setSelected(false);
                    button2.setSelected(true);
                    button3.setSelected(false);
                    if(tracking != null)
                        tracking.setFeeling(2);
                    if(step != null)
                        step.setFeeling(2);
                }
                else if(v.equals(button3)) {
                    button3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_s3));
                    button1.setSelected(false);
                    button2.setSelected(false);
                    button3.setSelected(true);
                    if(tracking != null)
                        tracking.setFeeling(3);
                    if(step != null)
                        step.setFeeling(3);
                }
            }
        };
    }

    private View.OnClickListener getSaveClickListner() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // STEP wurde angegeben, also bestätigen wir diesen als FINISHED
                if(step != null) {
                    // The same note text goes to both the step and the tracking when both are
                    // loaded.
                    step.setFeelingNotice(text.getText().toString());
                    step.setIsFinished(1);
                    step.setDate_finish(new Date());
                    step.save(getActivity());
                }

                // TRACKING wurde angegeben, also bestätigen wir diesen als FINISHED
                if(tracking != null) {
                    tracking.setNotice(text.getText().toString());
                    tracking.setIsFinished(1);
                    // Ein bereits gesetztes Enddatum bleibt erhalten
                    if(tracking.getFinish_date() == null) {
                        // A manual entry from ManTracking2 arrives with its chosen day already
                        // set, so only entries without a date get the current time.
                        tracking.setFinish_date(new Date());
                    }
                    tracking.save(getActivity());
                }

                // Weiter geht's zum ENDERGEBNIS, mit tracking und stepid
                Fragment fragment = TrackingResult.newInstance();
                // -1 tells the result screen that no tracking was loaded. The stepid is passed on
                // as it was read, even when no step loaded for it.
                fragment.getArguments().putLong("trackingid", tracking != null ? tracking.getId() : -1L);
                fragment.getArguments().putLong("stepid", stepid);
                Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"),
                        fragment.getArguments().getString("id"), fragment, true);
            }
        };
    }

    /**
     * The -1 sentinel is the only id skipped; any other value, including 0, is looked up.
     */
    private void loadData() {
        if(trackingid != -1) // wenn nicht auf init Value gesetzt
            tracking = Tracking.getTracking(trackingid, getActivity());
        if(stepid != -1)
            step = TrainingStep.getStep(stepid, getActivity());
    }

}
