/*
 * Builds the training hub screen as a fragment. It has a menu of fixed entries that each open
 * another screen through the shared tab controller, plus two lists rebuilt from the training
 * content provider. The view is inflated in onCreateView, where the menu listeners are wired. The
 * lists are cleared and refilled on every onResume, so they show changes made on the screens
 * opened from here. Each started training yields one row in the current-runs list, and an active
 * one may also add a row to the next-unit list when its next step exists.
 */
package de.ellazo.activities.training;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.activities.tracking.GPSTracking;
import de.ellazo.activities.util.WebviewActivity;
import de.ellazo.data.Training;
import de.ellazo.data.TrainingStep;
import de.ellazo.data.db.TrainingItem;

import java.text.SimpleDateFormat;

public class TrainingActivity extends Fragment
{       
	/**
	 * These are the same argument keys that the click handlers here read from other fragments'
	 * arguments when pushing them onto the tab controller.
	 */
	public final static String ID 			= "TrainingActivity";
	public final static String TITLE 		= "Training";
	
	/**
	 * Root of the inflated layout, set in onCreateView and used by the local findViewById, so view
	 * lookups only work after that assignment.
	 */
	private View mainview;
	
	/**
	 * Packs ID and TITLE under the keys id and title, so a caller can push the fragment using only
	 * its arguments.
	 */
	public static TrainingActivity newInstance() 
	{
		TrainingActivity fragment = new TrainingActivity();
		Bundle b = new Bundle();
	    b.putString("id", ID);
	    b.putString("title", TITLE);
	    
	    fragment.setArguments(b);
	    
	    return fragment;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
	}	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mainview = inflater.inflate(R.layout.layout_training, container, false);
    	// Must follow the inflate, since initializeUI looks up every menu row through mainview.
    	this.initializeUI();   	    	
    	return mainview;
    }
	  	
	private View findViewById(int id)
	{
		return mainview.findViewById(id);
	}
		
	/**
	 * Wires each menu row once per view creation; every handler builds a fresh fragment on each
	 * tap, so each tap pushes a new instance.
	 */
	private void initializeUI()
	{
		RelativeLayout startFreienLauf	= (RelativeLayout) findViewById(R.id.relativeLayout_start_freien_lauf);
		LinearLayout verlauf			= (LinearLayout) findViewById(R.id.linearLayout_training_verlauf);
		LinearLayout plaene				= (LinearLayout) findViewById(R.id.linearLayout_training_plaene);
		LinearLayout lauftipps			= (LinearLayout) findViewById(R.id.linearLayout_training_lauftipps);
		LinearLayout uebernild			= (LinearLayout) findViewById(R.id.linearLayout_training_uebernils);
		LinearLayout kalorienrechner	= (LinearLayout) findViewById(R.id.linearLayout_training_kalorienrechner);
		
		startFreienLauf.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{				
				Fragment fragment = GPSTracking.newInstance();
				// Title and id are read back from the new fragment's own arguments, as filled by
				// its newInstance; every menu entry here passes true as the last argument.
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
			}
		});
		
		verlauf.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Fragment fragment = TrainingVerlauf.newInstance();
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);	
			}
		});
		plaene.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{				
				Fragment fragment = SelectTrainingActivity.newInstance();
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
			}
		});
		lauftipps.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{				
				// Reuses the generic web view screen for a bundled asset page. The url, id and
				// title written next overwrite what newInstance set. They must be written before
				// the push, because the push reads title and id back from these arguments.
				Fragment fragment = WebviewActivity.newInstance();
				fragment.getArguments().putString("fileurl","file:///android_asset/lauftipps.html");
				fragment.getArguments().putString("id","WebviewActivity_Lauftipps");
				fragment.getArguments().putString("title", "Lauftipps");
								
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
			}
		});
		uebernild.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{				
				Fragment fragment = WebviewActivity.newInstance();
				fragment.getArguments().putString("fileurl","file:///android_asset/ueberNils.html");
				fragment.getArguments().putString("id","WebviewActivity_UeberNilsSchumann");
				fragment.getArguments().putString("title","Über Nils Schumann");
								
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);;			
			}
		});
		kalorienrechner.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{			
				Fragment fragment = TrainingKalorienrechner.newInstance();				
				Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);;	
			}
		});
	}
	
	
	/**
	 * Rebuilding here rather than in onCreateView refreshes both lists whenever the screen returns
	 * to the front.
	 */
	public void onResume() 
	{
		super.onResume();		
		this.updateUI();
		
	}	
	private void updateUI()
	{
		LinearLayout nextTraining 	= (LinearLayout) findViewById(R.id.linearLayout_training_nextTraining);
		LinearLayout aktLauefe		= (LinearLayout) findViewById(R.id.linearLayout_training_aktuelleLauefe);
		final LinearLayout nextTraining_container			= (LinearLayout) nextTraining.findViewById(R.id.linearLayout_training_container);
		final LinearLayout aktLauefe_container 				= (LinearLayout) aktLauefe.findViewById(R.id.linearLayout_training_container);		
		
		// Clearing first keeps repeated onResume calls from stacking duplicate rows.
		nextTraining_container.removeAllViews();
		aktLauefe_container.removeAllViews();
		
		// Asks the provider for started trainings, ids only, oldest start first; each full record
		// is then loaded separately inside the loop.
		Cursor cursor = getActivity().getContentResolver().query(Uri.parse("content://de.ellazo.trainingprovider/" + TrainingItem.CONTENT_URI_PATH + "/started"), new String[] {"_id"}, null, null, "date_start ASC");
		
		// Both sections start hidden and are shown only once a row is added, so with no started
		// trainings neither appears.
		nextTraining.setVisibility(View.GONE);
		aktLauefe.setVisibility(View.GONE);
		
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) 
		{
			// Declared final so the row's click handler can capture it; each row keeps its own id
			// and training.
			final long rowid = cursor.getLong(cursor.getColumnIndex("_id"));
			final Training training = Training.getTraining(rowid, getActivity());
			// Only trainings with isActive == 1 get a "next unit" entry. If several are active,
			// each one appends its own entry to the same container, and the section shows once
			// any entry was added.
			if(training.getIsActive() == 1)
			{					
				boolean showed = showNextTrainingsEinheit(training, nextTraining_container);
				
				if(showed)
					nextTraining.setVisibility(View.VISIBLE);
				
			}
			
			LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.layout_training_table_child, null);				
			
			TextView tv = (TextView) view.findViewById(R.id.tv_training_table_child_title);
			// The literal percent sign is appended after formatting, since a bare % in the format
			// string would be read as a conversion. A title Plan at 40 gives Plan | 40%.
			tv.setText(String.format("%s | %d", training.getTitle(), training.getPercent(getActivity())).concat("%"));
			
			TextView tv1 = (TextView) view.findViewById(R.id.tv_training_table_child_subtitle);			
			ImageView iv = (ImageView) view.findViewById(R.id.imageView_training_step_next);
			
			// isActive 0 marks a paused training, shown with the pause icon and the pause date;
			// any other value shows the active icon and the start date.
			if(training.getIsActive() == 0)
			{
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ok_pause));	
				tv1.setText(String.format("Unterbrochen am %s", new SimpleDateFormat("dd.MM.yyyy").format(training.getDate_pause())));		
			}
			else
			{
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ok_aktive));
				tv1.setText(String.format("Gestartet am %s", new SimpleDateFormat("dd.MM.yyyy").format(training.getDate_start())));		
			}
			
			Drawable bg;
			
			// Only the final cursor row gets the closing background, so the list ends with a
			// distinct last entry.
			if(cursor.isLast())
				bg = getResources().getDrawable(R.drawable.bg_table_child_last_white);
			else 
				bg = getResources().getDrawable(R.drawable.bg_table_child);
			
			view.setBackgroundDrawable(bg);
			
			view.setOnClickListener(new OnClickListener() 
			{			
				public void onClick(View v) 
				{				
						Fragment fragment = StartTrainingActivity.newInstance();
						// The row id and type are added to the start screen's arguments before the
						// push, which reads its title and id from those same arguments.
						fragment.getArguments().putLong("training_id", rowid);
						fragment.getArguments().putString("training_type", training.getTypeID());
						Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);									
								
				}
			});		
			
			aktLauefe_container.addView(view);	
			aktLauefe.setVisibility(View.VISIBLE);
		}			
		// Closed only after the loop, because isLast is queried on every pass.
		cursor.close();
		
		
	}
	/**
	 * Adds one row for the given training's next step to the container and returns true. When
	 * getNextStep yields null, it adds nothing and returns false, and the caller then leaves the
	 * section's visibility as it was.
	 */
	private boolean showNextTrainingsEinheit(final Training training, final LinearLayout container)
	{
		boolean result = false;
		final TrainingStep trainingStep = Training.getNextStep(training.getID(), getActivity());		
		if(trainingStep != null)
		{
			LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.layout_training_table_child, null);				
			
			TextView tv = (TextView) view.findViewById(R.id.tv_training_table_child_title);
			// For example, week 3 with sort 2 reads 3. Woche | 2. Trainingseinheit.
			tv.setText(String.format("%d. Woche | %d. Trainingseinheit", trainingStep.getWeek_no(), trainingStep.getSort()));
						
			TextView tv1 = (TextView) view.findViewById(R.id.tv_training_table_child_subtitle);
			tv1.setText(trainingStep.getTitle());		
			
			Drawable bg = getResources().getDrawable(R.drawable.bg_table_child_last_white);			
			view.setBackgroundDrawable(bg);		
			
			view.setOnClickListener(new OnClickListener() 
			{			
				public void onClick(View v) 
				{				
						Fragment fragment = TrainingStepDetail.newInstance();
						fragment.getArguments().putLong("stepid", trainingStep.getID());
						fragment.getArguments().putString("mode", "edit");
						fragment.getArguments().putString("title", training.getTitle());
						// The id gets the step id appended so it is distinct per step, and the
						// title is the training's, both replacing what newInstance set.
						fragment.getArguments().putString("id", "TrainingStepDetail_" + trainingStep.getID());										
						Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);									
								
				}
			});		
			
			container.addView(view);	
	
			
			result = true;
		}	
		return result;
	}
}
