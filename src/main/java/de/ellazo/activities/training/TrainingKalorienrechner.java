/*
 * Lets the user set four calorie-calculator inputs by picking from string-array resources in
 * single-choice dialogs. Each choice is stored as its array index in the private kal_pref
 * preferences, where -1 means unset. The choice is also kept in a field so the dialog reopens with
 * it checked. On view creation the stored indices fill the labels and mark set values in orange. A
 * pick updates the field, label, colour and preferences, then closes the dialog.
 */
package de.ellazo.activities.training;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;

public class TrainingKalorienrechner extends Fragment
{       
	public final static String ID 			= "TrainingKalorienrechner";
	public final static String TITLE 		= "Einstellungen Kalorienrechner";
	private View mainview;
	
	/**
	 * Indices into the matching string arrays, -1 when nothing is chosen; loaded from preferences
	 * in initializeUI and updated by the dialog handlers.
	 */
	private int selected_geschlecht;
	private int selected_alter;
	private int selected_gewicht;
	private int selected_koerpergroesse;
	
	public static TrainingKalorienrechner newInstance() 
	{
		TrainingKalorienrechner fragment = new TrainingKalorienrechner();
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
		// initializeUI must run after this assignment because its lookups go through mainview.
		mainview = inflater.inflate(R.layout.layout_training_kalorienrechner, container, false);
    	this.initializeUI();
    	
	  	
    	return mainview;
    }
    
	private View findViewById(int id)
	{
		return mainview.findViewById(id);
	}
	

	private void initializeUI()
	{			
		LinearLayout ll_geschlecht			= (LinearLayout) findViewById(R.id.linearLayout_training_geschlecht);
		LinearLayout ll_alter				= (LinearLayout) findViewById(R.id.linearLayout_training_alter);
		LinearLayout ll_gewicht				= (LinearLayout) findViewById(R.id.linearLayout_training_gewicht);
		LinearLayout ll_koerpergroesse		= (LinearLayout) findViewById(R.id.linearLayout_training_koerpergroesse);
		
		final TextView tv_geschlecht		= (TextView) findViewById(R.id.textView_training_kalorienrechner_geschlecht);
		final TextView tv_alter				= (TextView) findViewById(R.id.textView_training_kalorienrechner_alter);
		final TextView tv_gewicht			= (TextView) findViewById(R.id.textView_training_kalorienrechner_gewicht);
		final TextView tv_koerpergroesse 	= (TextView) findViewById(R.id.textView_training_kalorienrechner_koerpergroesse);
        
		// Obtained once per view creation and captured by all four handlers, which commit their
		// picks through it.
		final SharedPreferences pref = getActivity().getSharedPreferences("kal_pref", Context.MODE_PRIVATE);
		selected_geschlecht 		 = pref.getInt("kal_geschlecht", -1);
		selected_alter 				 = pref.getInt("kal_alter", -1);
		// Weight is restored from the index key rather than kal_gewicht, because the label and the
		// dialog need the position in the array.
		selected_gewicht 		 	 = pref.getInt("kal_gewicht_index", -1);
		selected_koerpergroesse 	 = pref.getInt("kal_koerpergroesse", -1);
		
		// Stored indices are used directly as positions in these arrays, so they have to stay
		// within the current array lengths.
		final String[] items_geschlecht 		= getResources().getStringArray(R.array.kal_geschlecht);
		final String[] items_alter 		   		= getResources().getStringArray(R.array.kal_alter);
		final String[] items_gewicht 	   		= getResources().getStringArray(R.array.kal_gewicht);
		final String[] items_koerpergroesset 	= getResources().getStringArray(R.array.kal_koerpergroesse);
		
		
		// Only set values get their text and orange colour; unset ones keep whatever the layout
		// shows.
		if(selected_geschlecht != -1)
		{
			tv_geschlecht.setText(items_geschlecht[selected_geschlecht]);
			tv_geschlecht.setTextColor(getResources().getColor(R.color.orange));	
		}
		
		if(selected_alter != -1)
		{
			tv_alter.setText(items_alter[selected_alter]);
			tv_alter.setTextColor(getResources().getColor(R.color.orange));	
		}
		
		if(selected_gewicht != -1)
		{
			tv_gewicht.setText(items_gewicht[selected_gewicht]);
			tv_gewicht.setTextColor(getResources().getColor(R.color.orange));	
		}
		
		if(selected_koerpergroesse != -1)
		{
			tv_koerpergroesse.setText(items_koerpergroesset[selected_koerpergroesse]);
			tv_koerpergroesse.setTextColor(getResources().getColor(R.color.orange));	
		}
		
		
		ll_geschlecht.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setTitle("Geschlecht");
			    // Passing the field as the checked item marks the previous choice; with -1 no item
			    // is checked.
			    builder.setSingleChoiceItems(items_geschlecht, selected_geschlecht, new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int item)
			        {
			        	// Updating the field keeps the next dialog in step with the saved value
			        	// without rereading preferences.
			        	selected_geschlecht = item;
			        	tv_geschlecht.setText(items_geschlecht[item]);
			        	tv_geschlecht.setTextColor(getResources().getColor(R.color.orange));
			        	
			        	Editor editor = pref.edit();
		        		editor.putInt("kal_geschlecht", item);
		        		// commit writes synchronously, so the value is stored before the dialog
		        		// closes.
		        		editor.commit();
			        	dialog.dismiss();
			        }
			    });
			    builder.show();
			}
		});	
		
		ll_alter.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setTitle("Alter");
			    builder.setSingleChoiceItems(items_alter, selected_alter, new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int item)
			        {
			        	selected_alter = item;
			        	tv_alter.setText(items_alter[item]);
			        	tv_alter.setTextColor(getResources().getColor(R.color.orange));
			        	
			        	Editor editor = pref.edit();
		        		editor.putInt("kal_alter", item);
		        		editor.commit();
			        	dialog.dismiss();
			        }
			    });
			    builder.show();
			}
		});	
		
		ll_gewicht.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setTitle("Gewicht"); 
			    builder.setSingleChoiceItems(items_gewicht, selected_gewicht, new DialogInterface.OnClickListener()
			    { 
			        public void onClick(DialogInterface dialog, int item)
			        {			        
			        	selected_gewicht = item;
			        	tv_gewicht.setText(items_gewicht[item]);
			        	tv_gewicht.setTextColor(getResources().getColor(R.color.orange));
			        	
			        	Editor editor = pref.edit();			        	
			        	// the weight value is stored as index offset by 40, the index separately for the dialog
			        	editor.putInt("kal_gewicht", 40+item);
			        	// For example, choosing item 5 stores 45 under kal_gewicht and 5 under
			        	// kal_gewicht_index.
			        	editor.putInt("kal_gewicht_index", item);
		        		editor.commit();						
		        	
			        	dialog.dismiss();
			        }
			    });
			    builder.show();
			}
		});	
		
		ll_koerpergroesse.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setTitle("Körpergröße");
			    // Height follows the sex and age pattern, with a single key that holds only the
			    // chosen index.
			    builder.setSingleChoiceItems(items_koerpergroesset, selected_koerpergroesse, new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int item)
			        {
			        	selected_koerpergroesse = item;
			        	tv_koerpergroesse.setText(items_koerpergroesset[item]);
			        	tv_koerpergroesse.setTextColor(getResources().getColor(R.color.orange));
			        	Editor editor = pref.edit();
		        		editor.putInt("kal_koerpergroesse", item);
		        		editor.commit();	
			        	dialog.dismiss();
			        }
			    });
			    builder.show();
			}
		});			
	}
}
