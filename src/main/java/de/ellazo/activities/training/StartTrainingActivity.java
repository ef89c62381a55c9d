/*
 * Shows one training plan as a fragment: the plan's header (title, progress, info rows, next step,
 * status icons, buttons) scrolls as the header of an expandable list of its steps. onCreateView
 * reads the training id and plan type from the arguments, loads the training and its steps, and
 * wires every view once. onResume then reloads the next step, hides the next-step area and the
 * reset button, and calls updateUI, which maps the training's started and active flags to a
 * Status. setupInfoView animates the header into that Status. Starting or resuming first offers to
 * pause any other active trainings found through a content provider.
 */
package de.ellazo.activities.training;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.activities.util.WebviewActivity;
import de.ellazo.data.Training;
import de.ellazo.data.TrainingStep;
import de.ellazo.data.db.TrainingItem;
import de.ellazo.data.db.TrainingStepItem;
import de.ellazo.data.training.TrainingsPlan;
import de.ellazo.data.utils.ExpandableTrainingsListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Callers must add "training_id" (long) and "training_type" to the arguments before the view is
 * created; newInstance puts only "id" and "title" there, and Bundle.getLong returns 0 for a
 * missing key.
 */
public class StartTrainingActivity extends Fragment
{
	// static stuff...
	//-------------------------------------------------------------------------
	public static final String ID = "StartTrainingActivity";
	public static final String TITLE = "Trainingsplan";
	
	/**
	 * The "id" and "title" arguments use the same keys that the click handlers below pass to
	 * Tabbar.controller.replaceFragmentOnStack for the fragments they open.
	 */
	public static StartTrainingActivity newInstance()
	{
		StartTrainingActivity f = new StartTrainingActivity();

	    Bundle args = new Bundle();
	    args.putString("id", StartTrainingActivity.ID);
	    args.putString("title", StartTrainingActivity.TITLE);
	    f.setArguments(args);
	    
	    return f;
	}
	
	/**
	 * The three header states: NEW is not started yet, ACTIVE is started and running, and INACTIVE
	 * is started but paused.
	 */
	private static enum Status { NEW, ACTIVE, INACTIVE }
	/**
	 * Shows start and pause dates as two-digit day, two-digit month and four-digit year, separated
	 * by dots.
	 */
	private static final SimpleDateFormat DATEFORMATTER = new SimpleDateFormat("dd.MM.yyyy");
	//-------------------------------------------------------------------------
	

	
	// UI Elements
	//-------------------------------------------------------------------------
	private View mainview;
	
	/**
	 * The header fields below are looked up in the inflated header view, not in mainview, because
	 * the header is added to the list as a separate view.
	 */
	private TextView title;
	
	private ProgressBar fortschritt;
	
	/**
	 * The info area has two rows: row1 always shows label1/value1, and row2 (label2/value2) is
	 * shown only for NEW and INACTIVE.
	 */
	private LinearLayout container_info;
	private TextView label1;
	private TextView label2;
	private TextView value1;
	private TextView value2;
	private TableRow container_info_row1;
	private TableRow container_info_row2;
	
	private LinearLayout container_next;
	private TextView next;
	
	private ExpandableListView trainings;
	
	private RelativeLayout container_buttons;
	private Button button_reset;
	private Button button_start;
	
	private ImageView statusicon_active;
	private ImageView statusicon_inactive;
	//-------------------------------------------------------------------------
	
	// vars
	//-------------------------------------------------------------------------
	private Training training;
	/**
	 * Used only by setupInfoView for the NEW case, to report duration and step count; the list
	 * itself is filled from its own cursor in getAdapter.
	 */
	private ArrayList <TrainingStep> steps;
	private ExpandableTrainingsListAdapter adapter;
	
	/**
	 * Supplies the help file URL that the help button opens.
	 */
	private TrainingsPlan trainingtype; // zugehöriger Trainingsplan-Typ
	
	/**
	 * Reloaded in each onResume because a step detail opened from here may finish a step; the
	 * click handlers read this field when clicked, not when they are attached.
	 */
	private TrainingStep nextstep;
	//-------------------------------------------------------------------------
	
	
	
	// main stuff...
	//-------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching, since the fragment framework adds the returned view to the
		// container itself.
		mainview = inflater.inflate(R.layout.layout_training_start_plan, container, false);
		
		// Extras laden
		Bundle extras = getArguments();
		long training_id = extras.getLong("training_id");
		String training_type = extras.getString("training_type");
		
		// TrainingsItem aus Daten extrahieren
		training = Training.getTraining(training_id, getActivity());
		// The training must be loaded before getAllSteps and initializeUI, which both read it.
		trainingtype = TrainingsPlan.getTrainingsPlan(training_type);
		
		// Steps laden
		steps = Training.getAllSteps(training.getID() , getActivity());
		
		// UI aufbauen
		initializeUI();

		return mainview;
	}
	
	/**
	 * Local helper so initializeUI can look up views in the fragment layout the way an activity
	 * would.
	 */
	private View findViewById(int id)
	{
		return mainview.findViewById(id);
	}
	
	@Override
	public void onResume()
	{
		// Everything after this runs on each return to the fragment, including the first display
		// after onCreateView.
		super.onResume();
		
		// zuletzt (da evtl. geändert)
		nextstep = Training.getNextStep(training.getID() , getActivity());
		
		// nicht unbedingt benötigte Views unsichtbar schalten (überhaupt für den direkten Übergang)
		container_next.setVisibility(View.GONE);
		// Hiding both views gives setupInfoView a fixed starting point, so the ACTIVE and INACTIVE
		// cases always take their slide-in path on resume.
		button_reset.setVisibility(View.GONE);
		
		// UI updaten
		updateUI();
	}
	//-------------------------------------------------------------------------
	
	
	// other stuff..
	//-------------------------------------------------------------------------
	// init the UI...
	private void initializeUI()
	{
		// Listen-Bereich
		trainings = (ExpandableListView)findViewById(R.id.listview_trainings);
		// der Header in der ListView als View erzeugen und hinzufügen, 
		// damit er als Child mitscrollt
		LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = mInflater.inflate(R.layout.layout_training_header, null);
		// The header is added before setAdapter, as ListView requires on older Android versions.
		trainings.addHeaderView(header);
		// A null indicator removes the default expand arrow from the group rows.
		trainings.setGroupIndicator(null);
		trainings.setAdapter(getAdapter());
		trainings.setOnChildClickListener(
			new OnChildClickListener()
			{
				// The child row id is used directly as the step id for the lookup and for the
				// detail fragment.
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
				{ 														
					// je nach Status des Schritts unterschiedliche "Mode" eingestellt (edit oder view)
					TrainingStep step = TrainingStep.getStep(id, getActivity());
					String mode;
					// Finished steps and the current next step open in "edit" mode; any other step
					// opens read-only in "view" mode, including when no next step is known.
					if(step != null && step.getIsFinished() == 1) {
						mode = "edit"; // erledigte wieder editierbar machen
					}
					else
					{
						if(nextstep != null && id == nextstep.getID()) { // der gerade anstehende
							mode = "edit";
						} else {
							mode = "view";
						}
					}
					
					// Schrittdetail aufrufen (wird auf den Stack geschoben)
					Fragment fragment = TrainingStepDetail.newInstance();
					fragment.getArguments().putLong("stepid", id);
					fragment.getArguments().putString("mode", mode);
					fragment.getArguments().putString("title", training.getTitle());
					fragment.getArguments().putString("id", "TrainingStepDetail_" + id);
					// Pushes the detail onto the tab's fragment stack under the training title and
					// a per-step id.
					Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
					
					// Returning true marks the click as handled.
					return true;
				}
		});
		trainings.setOnGroupClickListener(new OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				return false; // Standardverhalten (auf-/zuklappen) beibehalten
			}
		});
		
		// Titel
		title = (TextView)header.findViewById(R.id.textView_training_start_title);
		title.setText(training.getTitle());
		
		// Fortschrittsbalken
		fortschritt = (ProgressBar)header.findViewById(R.id.progressBar_training_start);
		
		// Infobereich
		container_info = (LinearLayout)header.findViewById(R.id.linearLayout_training_start_info);
		label1 = (TextView)container_info.findViewById(R.id.textView_training_start_dauer_label);
		label2 = (TextView)container_info.findViewById(R.id.textView_training_start_einheiten_label);
		value1 = (TextView)container_info.findViewById(R.id.textView_training_start_dauer);
		value2 = (TextView)container_info.findViewById(R.id.textView_training_start_einheiten);
		
		container_info_row1 = (TableRow)container_info.findViewById(R.id.tableRow1);
		container_info_row2 = (TableRow)container_info.findViewById(R.id.tableRow2);
		
		// nächste Einheit
		container_next = (LinearLayout)header.findViewById(R.id.linearLayout_training_start_next);
		next = (TextView)container_next.findViewById(R.id.textView_training_start_next);
		
		// Statusbildchen
		statusicon_active = (ImageView)header.findViewById(R.id.imageView_training_start_status_active);
		statusicon_inactive = (ImageView)header.findViewById(R.id.imageView_training_start_status_inactive);
				
		// Hilfebutton
		ImageButton helpbutton = (ImageButton)header.findViewById(R.id.imageButton_training_info);
		helpbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// webviewactivity aufrufen mit dem Helpfile
				Fragment fragment = WebviewActivity.newInstance();
				// Opens the help file of this training's plan type in a web view pushed onto the
				// same stack.
				fragment.getArguments().putString("fileurl", trainingtype.getHelpfile());
				fragment.getArguments().putString("id", "WebviewActivity_Training_Help");
				fragment.getArguments().putString("title", training.getTitle());
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
			}
		});
		
		// PopupBereich
		container_buttons = (RelativeLayout)findViewById(R.id.relativeLayout_training_start_buttons);
		
		// Löschen
		button_reset = (Button)header.findViewById(R.id.button_training_reset);
		// The training is deleted only after confirmation; the dialog cannot be dismissed without
		// choosing a button.
		button_reset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Wirklich löschen?")
				       .setMessage(getResources().getString(R.string.dialog_delete_training))
				       .setCancelable(false)
				       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   training.delete(getActivity());            	        	    
				        	    // Leaves this screen once the training is gone, because all of its
				        	    // views refer to the deleted training.
				        	    Tabbar.controller.goBack();
				           }
				       })
				       .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				           }
				       });
				builder.show();
			}
		});
		
		// Starttraining
		button_start = (Button)header.findViewById(R.id.button_training_startbutton);
		// Same flag mapping as in updateUI: not started leads to startTraining, started but paused
		// leads to restartTraining, and active leads to pauseTraining.
		button_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(training.getIsStarted() == 0) { // noch nicht gestartet 
					startTraining();
				} else {
					if(training.getIsActive() == 0) { // aktuell pausiert
						restartTraining();
					} else { // aktuell aktiv
						pauseTraining();
					}
				}
			}
		});
	}
	
	// update UI...
	private void updateUI() {
		// Refreshes the header from the current training and nextstep; when nextstep is null, the
		// next-step text keeps whatever it showed before.
		if(nextstep != null)
			next.setText(nextstep.getTitle());
		
		// With a maximum of 100, the value from getPercent is read as a percentage; for example,
		// 25 fills a quarter of the bar.
		fortschritt.setMax(100);
		fortschritt.setProgress(training.getPercent(getActivity()));
		
		// ähnliche Funktion wie bei den Listeneinträgen:
		// Klick auf den Bereich der nächsten Einheit öffnet diese zum Bearbeiten
		container_next.setOnClickListener(new OnClickListener() {
			// Mirrors the list click for the next step, but always in "edit" mode.
			@Override
			public void onClick(View v) {
				// The area can still be clicked after all steps are done, so a missing next step
				// is simply ignored.
				if(nextstep == null)
					return;
				
				// Schrittdetail aufrufen (wird auf den Stack geschoben)
				Fragment fragment = TrainingStepDetail.newInstance();
				fragment.getArguments().putLong("stepid", nextstep.getID());
				fragment.getArguments().putString("mode", "edit");
				fragment.getArguments().putString("title", training.getTitle());
				fragment.getArguments().putString("id", "TrainingStepDetail_" + nextstep.getID());
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
			}
		});
		
		// infobereich text updaten
		if(training.getIsStarted() == 0) {
			// The started flag is checked first, so a training that is not started shows NEW
			// whatever its active flag holds.
			setupInfoView(Status.NEW);
		} else {
			if(training.getIsActive() == 0) { // pausiert 
				setupInfoView(Status.INACTIVE);
			} else {
				setupInfoView(Status.ACTIVE);
			}
		}
	}
	
	// Training starten
	private void startTraining() {
		// Before starting, asks for all trainings the provider lists as active, oldest start
		// first; if there are any, the start waits for the user's answer.
		Uri contenturi = Uri.parse("content://de.ellazo.trainingprovider/" + TrainingItem.CONTENT_URI_PATH + "/active");
		final Cursor cursor = getActivity().managedQuery(contenturi, new String[]{"_id"}, null, null, "date_start ASC");
		
		// andere angefangene Trainings nach Rückfrage pausieren
		if(cursor.getCount() > 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Offenen Trainingsplan unterbrechen?")
			       .setMessage(getResources().getString(R.string.dialog_open_trainings))
			       .setCancelable(false)
			       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			    	   
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Trainings pausieren diese sind in dem Cursor ;)
			        	   cursor.moveToFirst();
			        	   // Walks every returned row and pauses that training with the current
			        	   // time as its pause date.
			        	   while(!cursor.isAfterLast())
	   	        	       {
			        		   long rowid = cursor.getLong(cursor.getColumnIndex("_id"));
			        		   // This local training shadows the field, so only the listed
			        		   // trainings are changed here, not the one shown.
			        		   Training training = Training.getTraining(rowid, getActivity());
			        		   training.setIsActive(0);
			        		   training.setDate_pause(new Date());
			        		   training.save(getActivity());
			        		   
		        	           // Calling startTraining again re-runs the query; this training is
		        	           // started only once that query returns no rows.
		        	           cursor.moveToNext();
	   	        	       }	        	   
			        		   // die anderen sind pausiert, jetzt dieses starten
			        		   startTraining();
			       }
			})
			       .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			           }
		       });
			builder.show();
			// "Ja" starts this training once the others are paused; "Abbrechen" leaves it as it is.
			return;
		}
		
		// Both flags are set to 1, which updateUI and the start button read as ACTIVE.
		training.setIsStarted(1);
		training.setIsActive(1);
		
		// The start date is set only here, so resuming later keeps the original start date shown
		// in the info row.
		training.setDate_start(new Date());
		
		// Speichern
		training.save(getActivity());
		
		// Views updaten
		setupInfoView(Status.ACTIVE);
	}
	
	// Training pausieren
	private void pauseTraining() {
		// Only the active flag is cleared; the started flag stays 1, so the next click on the
		// start button resumes instead of restarting.
		training.setIsActive(0);
		
		training.setDate_pause(new Date());
		
		// Speichern
		training.save(getActivity());
			
		// Infobereich
		setupInfoView(Status.INACTIVE);
	}
	
	// Training wieder aufnehmen
	private void restartTraining() {
		// Same confirmation flow as startTraining, except that it ends by resuming rather than
		// starting.
		Uri contenturi = Uri.parse("content://de.ellazo.trainingprovider/" + TrainingItem.CONTENT_URI_PATH + "/active");
		final Cursor cursor = getActivity().managedQuery(contenturi, new String[]{"_id"}, null, null, "date_start ASC");
		
		// andere angefangene Trainings nach Rückfrage pausieren
		if(cursor.getCount() > 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Offenen Trainingsplan unterbrechen?")
			       .setMessage(getResources().getString(R.string.dialog_open_trainings))
			       .setCancelable(false)
			       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			    	   
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Trainings pausieren diese sind in dem Cursor ;)
			        	   cursor.moveToFirst();
			        	   while(!cursor.isAfterLast())
	   	        	       {
			        		   long rowid = cursor.getLong(cursor.getColumnIndex("_id"));
			        		   // Shadows the field as in startTraining, so the loop pauses only
			        		   // the trainings from the cursor.
			        		   Training training = Training.getTraining(rowid, getActivity());
			        		   training.setIsActive(0);
			        		   
			        		   training.setDate_pause(new Date());
			        		   
			        		   // Speichern
			        		   training.save(getActivity());
			        		   
		        	           cursor.moveToNext();
	   	        	       }	
			        		   // die anderen sind pausiert, jetzt dieses wieder aufnehmen
			        		   restartTraining();
			       }
			})
			       .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			           }
		       });
			builder.show();
			// Same as in startTraining: only "Ja" resumes this training.
			return;
		}
		
		// Sets only the active flag; the stored pause date stays but is no longer shown, since
		// ACTIVE hides row2.
		training.setIsActive(1);
		
		// Speichern
		training.save(getActivity());
		
		// Views anpassen
		setupInfoView(Status.ACTIVE);
	}
	
	// Infobereich Elemente anpassen (je nach Statussituation)
	// auf Target bezogene Animationen
	private void setupInfoView(Status status)
	{
		
		// Each case shows or hides views through animations; the final visibility is often set
		// only in an animation's end callback, so the checks below read the visibility from before
		// those animations.
		switch (status) {
		case NEW:
			label1.setText("Dauer: ");
			// Needs at least one step and takes the last step's week number as the duration; for
			// example, a last step in week 8 gives "8 Wochen".
			value1.setText(String.format("%d Wochen", steps.get(steps.size()-1).getWeek_no()));
			label2.setText("Training: ");
			// The step count is the number of units; for example, 24 loaded steps gives "24
			// Einheiten".
			value2.setText(String.format("%d Einheiten", steps.size()));
			container_info_row1.setVisibility(View.VISIBLE);
			container_info_row2.setVisibility(View.VISIBLE);
			button_start.setText("Training starten");
			statusicon_active.setVisibility(View.INVISIBLE);
			statusicon_inactive.setVisibility(View.INVISIBLE);
			break;
		
		// ACTIVE hides row2, shows the active icon, and slides the next-step area in.
		case ACTIVE:
			label1.setText("Gestartet: ");
			value1.setText(DATEFORMATTER.format(training.getDate_start()));
			container_info_row1.setVisibility(View.VISIBLE);
			
			// row2 wird unsichtbar
			// als Animation darstellen
			Animation fade_out = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_fade_out);
			// Row2 is hidden only when the fade ends, so it stays in the layout while fading.
			fade_out.setAnimationListener( new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// am Ende
					container_info_row2.setVisibility(View.INVISIBLE);
				}
			});
			// Starts on every ACTIVE update, even when row2 is already invisible.
			container_info_row2.startAnimation(fade_out);

			button_start.setText("Training pausieren");

			// Statusimage dem entsprechend auch im Verlauf updaten
			Animation icon_in = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_fade_in);
			icon_in.setAnimationListener( new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// am Ende
					statusicon_active.setVisibility(View.VISIBLE);
				}
			});
			
			Animation icon_out = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_fade_out);
			icon_out.setAnimationListener( new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// am Ende
					statusicon_inactive.setVisibility(View.INVISIBLE);
				}
			});
			
			// starten
			if(statusicon_active.getVisibility() == View.INVISIBLE) {
				// statusiconactive wurde unsichtbar, also wieder sichtbargemacht
				statusicon_active.startAnimation(icon_in);
			}
			
			// Each icon is animated only if it is in the opposite state, so repeated ACTIVE
			// updates do not replay the icon fades.
			if(statusicon_inactive.getVisibility() == View.VISIBLE) {
				// statusiconinactive ist noch sichtbar
				statusicon_inactive.startAnimation(icon_out);
			}
			
			// When the reset button is already visible (coming from INACTIVE), only the next-step
			// area slides in.
			if(button_reset.getVisibility() == View.VISIBLE) {
				// close the gap
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_in100);
								
				container_next.setVisibility(View.VISIBLE);
				container_next.startAnimation(anim);
			}
			else
			{
				// for two
				Animation anim100 = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_in100);
				// Otherwise (coming from NEW or from onResume), the next-step area and the button
				// bar slide in together, using different animation resources.
				Animation anim50 = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_in50);
				
				container_next.startAnimation(anim100);
				container_buttons.startAnimation(anim50);
								
				// Made visible after the animations start, in the same frame, so the views appear
				// already animating.
				container_next.setVisibility(View.VISIBLE);
				button_reset.setVisibility(View.VISIBLE);
			}
			
			break;
			
		// INACTIVE shows both dates, shows the inactive icon, and slides the next-step area out.
		case INACTIVE:
			label1.setText("Gestartet: ");
			value1.setText(DATEFORMATTER.format(training.getDate_start()));
			label2.setText("Pausiert: ");
			// Needs a pause date, which pauseTraining and the pause loops set before a training is
			// shown as paused here.
			value2.setText(DATEFORMATTER.format(training.getDate_pause()));
			
			container_info_row1.setVisibility(View.VISIBLE);
			
			// row2 wird sichtbar
			// als Animation darstellen
			Animation fade_in = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_fade_in);

			// Row2 is made visible before its fade-in, unlike the fade-out case, so the fade is
			// seen.
			container_info_row2.setVisibility(View.VISIBLE);
			container_info_row2.startAnimation(fade_in);

			button_start.setText("Training wieder aufnehmen");
			
			// Statusimage dem entsprechend auch im Verlauf updaten
			Animation icon_in2 = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_fade_in);
			icon_in2.setAnimationListener( new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// am Ende
					statusicon_inactive.setVisibility(View.VISIBLE);
				}
			});
			
			Animation icon_out2 = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_fade_out);
			icon_out2.setAnimationListener( new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// am Ende
					statusicon_active.setVisibility(View.INVISIBLE);
				}
			});
			
			// starten
			if(statusicon_active.getVisibility() == View.VISIBLE) {
				// statusiconactive ist noch sichtbar, also ausblenden
				statusicon_active.startAnimation(icon_out2);
			}
			
			if(statusicon_inactive.getVisibility() == View.INVISIBLE) {
				// statusiconinactive ist unsichtbar, also einblenden
				statusicon_inactive.startAnimation(icon_in2);
			}
			
			// The next-step area is set GONE only when the slide ends, so its space collapses
			// after the animation.
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_out100);
			anim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// nothing
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					// nothing
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// done => unsichtbar schalten
					container_next.setVisibility(View.GONE);
				}
			});
			container_next.startAnimation(anim);
			
			// The reset button appears with a button-bar slide only if it is not shown yet, for
			// example after onResume or when coming from NEW.
			if(button_reset.getVisibility() != View.VISIBLE) {
				// fill the gap
				Animation anim50 = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_in50);
				container_buttons.startAnimation(anim50);
				
				button_reset.setVisibility(View.VISIBLE);
			}
			break;
			
		default:
			break;
		}
	}
	
	// Adapter initialisieren
	private ExpandableTrainingsListAdapter getAdapter()
	{
		// Created once and reused; later calls, for example after a new view is created, return
		// the same adapter.
		if(adapter == null)
		{
			//Cursor füllen aus der DB anhand der gegebenen ID
			Uri contenturi = Uri.parse("content://de.ellazo.activityprovider/" + TrainingStepItem.CONTENT_URI_PATH + "/training");
			// Loads the steps of this training from the activity provider, ordered by week and
			// then by the sort column, so each week's steps follow each other for the grouped
			// list.
			final Cursor cursor = getActivity().managedQuery(contenturi, new String[]{"_id", "t_id", "week_no"}, 
				"t_id = ?", new String[]{String.valueOf(training.getID())}, "week_no ASC, sort ASC");
			
			// CursorAdapter initialisieren
			adapter = new ExpandableTrainingsListAdapter(cursor, getActivity());
		}
		
		return adapter;
	}
	//-------------------------------------------------------------------------
}
