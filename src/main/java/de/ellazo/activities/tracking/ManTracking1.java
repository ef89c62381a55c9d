/*
 * Collects the date, distance and duration of a training unit entered by hand, then hands them on
 * to the next step. Tapping a row opens a picker dialog, and that dialog's listener stores the
 * values in fields, sets or clears a flag for that row, and calls updateDisplay to redraw all
 * three rows. Tapping "weiter" moves on only when all three flags are set. It then copies the
 * values into the arguments of a ManTracking2 fragment and passes it to Tabbar.controller;
 * otherwise it shows an error dialog.
 */
package de.ellazo.activities.tracking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.activities.util.numdialogs.ThreeColNumberDialogDialog;
import de.ellazo.activities.util.numdialogs.TwoColNumberDialogDialog;

import java.util.Calendar;

public class ManTracking1 extends Fragment{

	public final static String TITLE = "Trainingseinheit speichern";
	public final static String ID = "ManTracking1";

	/**
	 * Argument keys for the values passed to ManTracking2; the month is stored zero-based, as
	 * Calendar and DatePicker give it.
	 */
	public final static String MANTRACKING_DAY = "MANTRACKING_DAY";
	public final static String MANTRACKING_MONTH = "MANTRACKING_MONTH";
	public final static String MANTRACKING_YEAR = "MANTRACKING_YEAR";
	
	public final static String MANTRACKING_KM = "MANTRACKING_KM";
	public final static String MANTRACKING_M = "MANTRACKING_M";
	
	public final static String MANTRACKING_HH = "MANTRACKING_HH";
	public final static String MANTRACKING_MM = "MANTRACKING_MM";
	public final static String MANTRACKING_SS = "MANTRACKING_SS";
	
	private View mainview;
	
	protected static final int DATE_DIALOG_ID = 0;
	protected static final int DISTANZ_DIALOG_ID = 1;
	protected static final int DAUER_DIALOG_ID = 2;
	
	private TextView tv_datum, tv_distanz, tv_dauer;
	
	/**
	 * mMonth is zero-based (0 is January); only updateDisplay adds one for the text shown.
	 */
	private int mYear, mMonth, mDay;
	/**
	 * Distance is split into whole kilometres and metres 0 to 999, so mKm 12 and mM 45 mean 12,045
	 * km; duration is split into hours, minutes and seconds.
	 */
	private int mKm, mM, mHH, mMM, mSS;
	
	/**
	 * Each flag says whether its row counts as chosen; its listener clears it when every part of
	 * the value is zero.
	 */
	private boolean dateIsUpdated, distanzIsUpdated, dauerIsUpdated;

	/**
	 * Stores id and title in the arguments; the "weiter" handler reads the same two keys from the
	 * next fragment to register it.
	 */
	public static ManTracking1 newInstance(){
		ManTracking1 mantracking = new ManTracking1();
		Bundle args = new Bundle();
		args.putString("id",ManTracking1.ID);
		args.putString("title",ManTracking1.TITLE);
		mantracking.setArguments(args);
		return mantracking;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 	
		// mainview must be set before initializeUI, because the private findViewById searches
		// inside it.
		mainview = inflater.inflate(R.layout.layout_tracking_man1, container, false);
		initializeUI();
		return mainview;
	}
	
	/**
	 * Looks up views only within this fragment's own layout, not the whole activity.
	 */
	private View findViewById(int id){
		return mainview.findViewById(id);
	}
	
	private void initializeUI(){
		
		tv_datum = (TextView) findViewById(R.id.textView_tracking_man_datum);
		tv_distanz = (TextView) findViewById(R.id.textView_tracking_man_distanz);
		tv_dauer = (TextView) findViewById(R.id.textView_tracking_man_dauer);
		
		// A date already picked stays when the view is built again, e.g. on the way back.
		if(!dateIsUpdated){
		 final Calendar c = Calendar.getInstance();
	     mYear = c.get(Calendar.YEAR);
	     mMonth = c.get(Calendar.MONTH);
	     mDay = c.get(Calendar.DAY_OF_MONTH);
		}
		
		// On the first build all three flags are false, so every field shows "Auswahl" in gray; the
		// date fields are set to today only so the picker opens on today's date. Values already
		// chosen show again when the view is built anew.
		updateDisplay();
	     
		LinearLayout ll_datum = (LinearLayout) findViewById(R.id.linearLayout_tracking_man_datum);
		LinearLayout ll_distanz = (LinearLayout) findViewById(R.id.linearLayout_tracking_man_distanz);
		LinearLayout ll_dauer = (LinearLayout) findViewById(R.id.linearLayout_tracking_man_dauer);
		
		TextView tv_weiter = (TextView) findViewById(R.id.textView_tracking_man_weiter);
		
		ll_datum.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View view) {
				// The picker opens on the stored date: today at first, or the last date picked.
				new DatePickerDialog(getActivity(),mDateSetListener,mYear,mMonth,mDay).show();
			}
		});
		
		ll_distanz.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View view) {

				// Starts at the current distance, with 0 to 100 km and 0 to 999 m; the format
				// string matches the one in updateDisplay.
				new TwoColNumberDialogDialog(
                        getActivity(),
                        mDistanzSetListener,
                        mKm,mM,
                        new int[]{0,100},new int[]{0,999},
                        "%d,%03d km"
                        ).show();
				
			}
		});
		
		ll_dauer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hours run 0 to 23, so a duration must be under a day.
				new ThreeColNumberDialogDialog(
                        getActivity(),
                        mDauerSetListener,
                        mHH,mMM,mSS,
                        new int[]{0,23},new int[]{0,59},new int[]{0,59},"%02d:%02d:%02d h").show();
			}
		});
		
		tv_weiter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A row left at zero keeps its flag false, so a duration of 00:00:00 leads to the
				// error dialog.
				if(dateIsUpdated && distanzIsUpdated && dauerIsUpdated){
					
					Fragment fragment = ManTracking2.newInstance();
				
					// The values go into the argument bundle the new fragment already holds, under
					// the keys declared above.
					fragment.getArguments().putInt(MANTRACKING_DAY,mDay);
					fragment.getArguments().putInt(MANTRACKING_MONTH,mMonth);
					fragment.getArguments().putInt(MANTRACKING_YEAR,mYear);

					fragment.getArguments().putInt(MANTRACKING_KM,mKm);
					fragment.getArguments().putInt(MANTRACKING_M,mM);
					
					fragment.getArguments().putInt(MANTRACKING_HH,mHH);
					fragment.getArguments().putInt(MANTRACKING_MM,mMM);
					fragment.getArguments().putInt(MANTRACKING_SS,mSS);
					
					Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"),fragment.getArguments().getString("id"),fragment,true);
				
				}else{
	        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        		builder.setTitle("Fehler!");
	        		builder.setMessage("Bitte alle Daten angeben!");
	        		builder.setCancelable(false);
	        		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				// Cancel only closes the dialog; the entered values stay as they are.
	        				dialog.cancel();
	        			}});
	        		builder.show();
				}
			}
		});
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            
            // Only a date whose year, month and day are all zero counts as not chosen; any real
            // picked date sets the flag.
            if(year == 0 && monthOfYear == 0 && dayOfMonth == 0)
            	dateIsUpdated = false;
            else
            	dateIsUpdated = true;
            
            updateDisplay();
        }
    };

    private TwoColNumberDialogDialog.OnNumbersSetListener mDistanzSetListener = new TwoColNumberDialogDialog.OnNumbersSetListener() {
        public void onNumbersSet(int km, int m) {
            mKm = km;
            mM = m;
            
            // For example, 0 km and 250 m sets the flag, while 0 km and 0 m clears it and the row
            // shows "Auswahl" again.
            if(km == 0 && m == 0)
            	distanzIsUpdated = false;
            else
            	distanzIsUpdated = true;
            
            updateDisplay();
        }
    };
    
    private ThreeColNumberDialogDialog.OnNumbersSetListener mDauerSetListener = new ThreeColNumberDialogDialog.OnNumbersSetListener() {
        public void onNumbersSet(int hh, int mm, int ss) {
            mHH = hh;
            mMM = mm;
            mSS = ss;
            
            // Any non-zero part is enough: 0 h, 0 min and 1 s counts as chosen.
            if(hh == 0 && mm == 0 && ss == 0)
            	dauerIsUpdated = false;
            else
            	dauerIsUpdated = true;
            
            updateDisplay();
        }
    };
	
    /**
     * Redraws each row from its flag: a chosen value in orange, otherwise "Auswahl" in gray.
     * Because every listener calls this, a cleared value falls back to the placeholder at once.
     */
    private void updateDisplay(){
    	
    	if(dateIsUpdated){
    		// mMonth+1 turns the zero-based month into the calendar number, so month index 0 shows
    		// as 01.
    		tv_datum.setText(String.format("%02d.%02d.%4d",mDay,mMonth+1,mYear));
    		tv_datum.setTextColor(getResources().getColor(R.color.orange));
    	}else{
    		tv_datum.setText("Auswahl");
    		tv_datum.setTextColor(getResources().getColor(R.color.gray));
    	}
    	
    	if(distanzIsUpdated){
    		// %03d pads the metres with zeros, so 5 km and 50 m shows as "5,050 km".
    		tv_distanz.setText(String.format("%d,%03d km",mKm,mM));
    		tv_distanz.setTextColor(getResources().getColor(R.color.orange));
    	}else{
    		tv_distanz.setText("Auswahl");
    		tv_distanz.setTextColor(getResources().getColor(R.color.gray));
    	}
    	
        if(dauerIsUpdated){
        	// Each part is padded to two digits, so 1 h 5 min 9 s shows as "01:05:09 h".
        	tv_dauer.setText(String.format("%02d:%02d:%02d h",mHH,mMM,mSS));
        	tv_dauer.setTextColor(getResources().getColor(R.color.orange));
        }else{
        	tv_dauer.setText("Auswahl");
        	tv_dauer.setTextColor(getResources().getColor(R.color.gray));
        }
    }

}
