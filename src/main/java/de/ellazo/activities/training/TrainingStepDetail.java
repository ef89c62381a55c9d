/*
 * Shows one training step of a plan, read by id from the fragment arguments, and offers the
 * actions that fit its state. onCreateView reads the arguments and builds the static part once: a
 * header, the comma-separated descriptions, and explanation rows for the listed activities taken
 * from a bundled JSON asset. onResume then reloads the step and switches the action area through
 * updateUI, so changes saved in TrainingStepSave show when the user comes back. Any mode other
 * than "view" enables tracking, marking as done, sharing, editing and resetting. Each of these
 * either pushes another fragment through Tabbar.controller or writes the step back.
 */
package de.ellazo.activities.training;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.activities.tracking.GPSTracking;
import de.ellazo.activities.util.ShareDialog;
import de.ellazo.activities.util.WebviewActivity;
import de.ellazo.data.Training;
import de.ellazo.data.TrainingStep;
import de.ellazo.utils.connection.ConnectionUtil;
import de.ellazo.utils.tinyurl.TinyURL;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingStepDetail extends Fragment{
	/**
	 * Stored as the "id" argument, which callers read back and hand to
	 * Tabbar.controller.replaceFragmentOnStack together with "title".
	 */
	public static final String ID    = TrainingStepDetail.class.getSimpleName();
	public static final String TITLE = "Übersicht zur Trainingseinheit";
	
	private View mainview;
	private TrainingStep step;
	/**
	 * Taken from the "mode" argument, or "view" when it is absent. Any value other than "view"
	 * (ignoring case) turns on the action area in updateUI.
	 */
	private String mode;
	private long stepid;
	/**
	 * Header text read from the "title" argument. newInstance fills that argument with TITLE
	 * unless the caller replaces it.
	 */
	private String title;
	
	/**
	 * Callers must add "stepid" (and may add "mode") to getArguments() before the fragment is
	 * shown. onCreateView reads them, and getLong gives 0 when "stepid" is missing.
	 */
	public static TrainingStepDetail newInstance()
	{
		TrainingStepDetail f = new TrainingStepDetail();
		Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		f.setArguments(args);
		return f;
	}
	
	@Override public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) 
	{
		mainview = inflater.inflate(R.layout.layout_training_step_detail, container, false);
		
		Bundle extras = getArguments();
		stepid = extras.getLong("stepid");
		title  = extras.getString("title");
		if(extras.containsKey("mode"))
		{
			mode = extras.getString("mode");
		}
		else
		{
			mode = "view";
		}
		// The step is loaded here and again in onResume. The static rows are built only once per
		// view, but the action area must follow later edits.
		initializeUI();
		return mainview;
	}
	
	private View findViewById(int id)
	{
		return mainview.findViewById(id);
	}
	
	@Override public void onResume()
	{
		super.onResume();
		updateUI();
	}
	
	/**
	 * Reloads from storage on every call rather than caching, so a step saved by another fragment
	 * is seen on return. Both callers handle a null step.
	 */
	private void loadData()
	{
		step = TrainingStep.getStep(stepid, getActivity());
	}
	
	private void initializeUI()
	{	
		loadData();
		// If the step cannot be loaded, the inflated layout stays as it is, with no header text
		// and no rows.
		if(step != null)
		{
			TextView tv_title = (TextView) findViewById(R.id.textView_training_step_title);
			tv_title.setText(title);
			
			TextView tv_subtitle = (TextView) findViewById(R.id.textView_training_step_subtitle);
			// Shows the week and the position within the week. For example, week 3 and sort 2 give
			// "3. Woche 2. Trainingseinheit".
			tv_subtitle.setText(String.format("%d. Woche %d. Trainingseinheit",step.getWeek_no(), step.getSort()));
			
			LinearLayout des_container = (LinearLayout) findViewById(R.id.linearLayout_training_step_header);
			LinearLayout act_container = (LinearLayout) findViewById(R.id.linearLayout_training_step_steps);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Descriptions are stored as one comma-separated string, so "a, b" becomes two gray
			// lines, each trimmed. An empty string still yields one empty line.
			String[] description = step.getDescriptions().split(",");
			int des_count = description.length;
			int i;
			for (i = 0; i < des_count; i++)
			{
				TextView tv_des = new TextView(getActivity());
				tv_des.setTextColor(getResources().getColor(R.color.gray));
				tv_des.setText(description[i].trim());
				des_container.addView(tv_des, layoutParams);
			}
			des_container.invalidate();
			
			try
			{
				LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// The asset maps activity names to explanation texts. It is read byte by byte into
				// a growing buffer and decoded with the platform default charset.
				InputStream in  = getActivity().getAssets().open("training/erlaeuterungen.json");
				ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
				
				int current = 0;
				while ((current = in.read()) != -1)
				{
					buffer.append((byte) current);
				}
				in.close();
				
				String strBuffer = new String(buffer.toByteArray());
				JSONObject json = new JSONObject(strBuffer);
				
				// Unlike the descriptions, activity names are not trimmed, so a key must match the
				// text between commas exactly. Names without a key are skipped and get no row.
				String[] activity = step.getActivities().split(",");
				int act_count = activity.length;
				
				for (i = 0; i < act_count; i++)
				{
					if( json.has(activity[i]) )
					{
						String str = json.getString(activity[i]);
						
						View  view = infalInflater.inflate(R.layout.layout_training_step_detail_row, null);
						// The last-row background goes only to the final activity in the list. If
						// that activity has no key, no row gets it.
						if(i == act_count - 1)
						{
							view.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_table_child_last_white));
						}
						// Only the Gymnastik row (in any letter case) is clickable and keeps its
						// arrow icon. It opens the bundled gymnastik page in a WebviewActivity
						// fragment on the tab's stack.
						if( activity[i].equalsIgnoreCase("Gymnastik") )
						{
							view.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Fragment fragment = WebviewActivity.newInstance();
									fragment.getArguments().putString("fileurl", "file:///android_asset/training/gymnastik.html");
									fragment.getArguments().putString("id", "WebviewActivity_Gymnastik");
									fragment.getArguments().putString("title", "Gymnastik");
									Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"),
															 				 fragment.getArguments().getString("id"),fragment, true);
								}
							});
						}
						else
						{
							view.findViewById(R.id.imageView_training_description_nexticon).setVisibility(View.GONE);
						}
						
						// This local TextView hides the title field for the rest of the loop body.
						// The header already got its text above.
						TextView title = (TextView) view.findViewById(R.id.textView_training_description_title);
						TextView text  = (TextView) view.findViewById(R.id.textView_training_description_text);
						title.setText(activity[i]);
						text.setText(str);
						act_container.addView(view, layoutParams);
					}
				}
				act_container.invalidate();
			}
			catch (IOException e)
			{
				// A missing asset or malformed JSON only logs the trace. Rows added before the
				// failure stay, and the rest of the page still works.
				e.printStackTrace();
			}
			catch( JSONException ex)
			{
				ex.printStackTrace();
			}
			
			
		}
	}
	
	/**
	 * Runs on every resume, after onCreateView, so the views it looks up already exist. It reloads
	 * the step and picks one of three states: read-only, unfinished (tracking and mark-as-done) or
	 * finished (share, edit, reset and a result summary).
	 */
	private void updateUI()
	{
		loadData();
		LinearLayout edit_container    = (LinearLayout) findViewById(R.id.linearLayout_training_step_edit);
		LinearLayout editnew_container = (LinearLayout) findViewById(R.id.linearLayout_training_step_edit_new);
		// Case-insensitive, so "View" or "VIEW" also hide both action containers; so does a step
		// that is not stored, as initializeUI leaves it empty.
		if (mode.equalsIgnoreCase("view") || step == null)
		{
			edit_container.setVisibility(View.GONE);
			editnew_container.setVisibility(View.GONE);
		}
		else
		{		
			Button button_tracking = (Button) findViewById(R.id.button_training_step_tracking );
			// A trackable value of 0 hides the GPS tracking button. Any other value shows it, and
			// a click opens GPSTracking for this step id.
			if (step.getTrackable() == 0)
			{
				button_tracking.setVisibility(View.GONE);
			}
			else
			{
				button_tracking.setVisibility(View.VISIBLE);
				button_tracking.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Fragment fragment = GPSTracking.newInstance();
						fragment.getArguments().putLong("stepid", stepid);
						Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"),fragment.getArguments().getString("id"),fragment, true);
					}
				});
			}
			// An unfinished step (isFinished 0) shows only the mark-as-done button, which opens
			// TrainingStepSave for the same step. Any other value counts as finished.
			if(step.getIsFinished() == 0)
			{
				edit_container.setVisibility(View.GONE);
				editnew_container.setVisibility(View.VISIBLE);
				Button button = (Button) findViewById(R.id.button_training_step_absolviert);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Fragment fragment = TrainingStepSave.newInstance();
						fragment.getArguments().putLong("stepid", stepid);
						Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"),fragment.getArguments().getString("id"),fragment, true);
					}
				});
			}
			else
			{
				edit_container.setVisibility(View.VISIBLE);
				editnew_container.setVisibility(View.GONE);
				Button button_share = (Button) findViewById(R.id.button_training_step_share);
				Button button_edit  = (Button) findViewById(R.id.button_training_step_edit );
				Button button_reset = (Button) findViewById(R.id.button_training_step_reset);
				ImageView icon      = (ImageView) findViewById(R.id.imageView_training_step_feeling);
				TextView text_date  = (TextView)  findViewById(R.id.textView_training_step_info_date);
				TextView text_msg   = (TextView)  findViewById(R.id.textView_training_step_info_msg );
				
				button_share.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Without a connection, only a notice dialog appears and nothing is
						// shared.
						if( ConnectionUtil.checkConnection(getActivity()) )
						{
							// The store link is shortened off the UI thread; the texts are built once it is back.
							new AsyncTask<Void, Void, String>() {
								@Override
								protected String doInBackground(Void... params) {
									return TinyURL.getShortURL("https://market.android.com/details?id=de.ellazo");
								}

								@Override
								protected void onPostExecute(String url) {
									// The fragment may have been detached while the URL was
									// fetched. Without an activity, neither the training nor the
									// dialog can be created.
									if (getActivity() == null) return;
									Training training = Training.getTraining(step.getTraining_ID(), getActivity());
									// Splitting on commas and joining with ", " turns "a,b" into
									// "a, b" for the shared texts.
									String descriptions = TextUtils.join(", ", step.getDescriptions().split(","));
									String email = String.format("Ich habe eine neue Trainingseinheit absolviert!\n" +
											"%s, Woche %d, Einheit %d:\n%s\nvia Streckenfuchs App\n%s", training.getTitle(), step.getWeek_no(), step.getSort(),descriptions, url);
									String twitter = String.format("Trainingseinheit absolviert! %s, Woche %d, Einheit %d #Streckenfuchs %s", training.getTitle(), step.getWeek_no(), step.getSort(), url);
									String plain = String.format("Trainingseinheit absolviert! %s, Woche %d, Einheit %d", training.getTitle(), step.getWeek_no(), step.getSort());
							
									JSONObject facebook = new JSONObject();
									try
									{
										facebook.put("name", String.format("Neue Trainingseinheit im Plan \"%s\" absolviert!", training.getTitle()));
										facebook.put("caption", "via Streckenfuchs - Android App");
										facebook.put("href", url);
										String notiz = step.getFeelingNotice();
										// The note is added to the Facebook description only when
										// present, as in "a, b | Trainingsstand: 40% | Notiz:
										// gut". Otherwise the description ends after the
										// percentage.
										if(notiz != null && !TextUtils.isEmpty(notiz) )
										{
											facebook.put("description", String.format("%s | Trainingsstand: %s | Notiz: %s", descriptions, training.getPercent(getActivity()) + "%", step.getFeelingNotice()));
										}
										else
										{
											facebook.put("description", String.format("%s | Trainingsstand: %s", descriptions, training.getPercent(getActivity()) + "%"));
										}
								
										JSONObject icon = new JSONObject();
									
										icon.put("type", "image");
										icon.put("src" , "http://cdn.example/images/icons/app_icon.png");
										icon.put("href", url);
								
										JSONArray media = new JSONArray();
										media.put(icon);
								
										facebook.put("media", media);
									}
									catch (JSONException e)
									{}
							
									// If building the Facebook JSON fails, the dialog still opens
									// with the fields put so far.
									ShareDialog share = new ShareDialog(getActivity(), "Trainingseinheit teilen", "Neue Trainingseinheit absolviert", email, twitter, facebook.toString(), plain);
									share.show();
								}
							}.execute();
						}
						else
						{
							showNoConnectionDialog();
						}
					}
				});
				
				button_edit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Fragment fragment = TrainingStepSave.newInstance();
						fragment.getArguments().putLong("stepid", stepid);
						Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"),fragment.getArguments().getString("id"),fragment, true);
					}
				});
				
				// Reset clears the finished flag, the feeling and the note but keeps the finish
				// date. It then saves and redraws, so the page switches back to the unfinished
				// state.
				button_reset.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						step.setIsFinished(0);
						step.setFeeling(0);
						step.setFeelingNotice("");
						step.save(getActivity());
						updateUI();
					}
				});
				
				// Feelings 1 to 3 select the matching icon. Any other value leaves the image from
				// the layout unchanged.
				switch(step.getFeeling())
				{
					case 1:
							icon.setImageDrawable(getResources().getDrawable(R.drawable.s1));
							break;
					case 2:
							icon.setImageDrawable(getResources().getDrawable(R.drawable.s2));
							break;
					case 3:
							icon.setImageDrawable(getResources().getDrawable(R.drawable.s3));
							break;
				}
				
				// Formats the one finish date through the "<" flag as the day without a leading
				// zero, a two-digit month and a four-digit year.
				text_date.setText(String.format("Absolviert am %te.%<tm.%<tY", step.getDate_finish()));
				
				// The note appears only if it is non-empty. Otherwise the view is hidden so it
				// takes no space.
				if(step.getFeelingNotice() != null && step.getFeelingNotice().length() > 0)
				{
					text_msg.setText(step.getFeelingNotice());
					text_msg.setVisibility(View.VISIBLE);
				}
				else
				{
					text_msg.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * The dialog is not cancelable, so it closes only through its ok button.
	 */
	private void showNoConnectionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setCancelable(false);
		
		builder.setTitle(getResources().getString(R.string.dialog_noconerror_title));
		builder.setMessage(getResources().getString(R.string.dialog_noconerror_msg));
		
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
		}});

		builder.show();
	}
}
