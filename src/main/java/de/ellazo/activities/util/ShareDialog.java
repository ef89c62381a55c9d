/*
 * Shows a dialog listing the activities that accept a plain-text ACTION_SEND, sorted by label, and
 * sends different text depending on which app the user picks. show() queries the package manager
 * and hands the results to AppAdapter, which fills one row per app with its label and icon. An
 * item listener on the ListView builds a send intent aimed at the chosen component and picks the
 * text by matching the app label. Facebook goes to FacebookDialog or to the Facebook SDK dialog,
 * mail apps get the email text, Twitter gets the twitter text, and all others get the plain text.
 * The texts, title and Facebook options are fixed at construction and shared by every pick.
 */
package de.ellazo.activities.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import de.ellazo.R;
import de.ellazo.activities.facebook.FacebookDialog;

import java.util.Collections;
import java.util.List;

public class ShareDialog {
	
	private String title;
	private String subject;
	private String email;
	private String twitter;
	private String facebook;
	private String plain;
	private Activity activity;
	/**
	 * When true, a Facebook pick opens FacebookDialog with the facebook text and trackingid; when
	 * false, it opens the SDK's stream.publish dialog instead.
	 */
	private boolean facebook_dialog;
	private long trackingid;
	
	
	
	public ShareDialog(Activity activity, String title, String subject, String email, String twitter, String facebook, String plain) {
		
		// Passes facebook_dialog false and tracking id 0, so a Facebook pick goes through the
		// SDK's stream.publish dialog.
		this(activity, title, subject, email, twitter, facebook, false, 0, plain);
	}
	
	
	public ShareDialog(Activity activity, String title, String subject, String email, String twitter, String facebook, boolean facebook_dialog, long tracking_id, String plain) {
		this.activity = activity;
		this.title = title;
		this.subject = subject;
		this.email = email;
		this.twitter = twitter;
		this.facebook = facebook;
		this.facebook_dialog = facebook_dialog;
		this.trackingid = tracking_id;
		this.plain = plain;
	}
	
	public void show() {
		
		PackageManager pm = activity.getBaseContext().getPackageManager();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "foo");
		intent.putExtra(Intent.EXTRA_TEXT, "bar");
		
		// Matching uses only the action and MIME type, so the extras set above do not change which
		// activities are returned.
		List<ResolveInfo> launchables = pm.queryIntentActivities(intent, 0);
		
		// Sorts by each entry's loaded label, so the list reads alphabetically.
		Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
		
		final Dialog dialog = new Dialog(activity);
		final ListView lv = new ListView(activity.getBaseContext());
		final AppAdapter adapter = new AppAdapter(activity.getBaseContext(), pm,
				launchables);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				ResolveInfo launchable = adapter.getItem(position);
				ActivityInfo activityInfo = launchable.activityInfo;
				ComponentName name = new ComponentName(
						activityInfo.applicationInfo.packageName, activityInfo.name);
				
				String selection = adapter.getItem(position).loadLabel(pm)
						.toString();
				
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// NEW_TASK is needed because the mail, Twitter and fallback branches start this
				// intent from the base context rather than from the activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(name);
				
				// Labels are compared in lower case and in this order, so the first match wins.
				// For example, "Gmail" contains "mail" and gets the subject plus the email text,
				// while a label containing both "facebook" and "mail" takes the Facebook branch.
				if (selection.toLowerCase().contains("facebook")) {
					if (facebook_dialog) {
						Intent fb_intent = new Intent(activity,
								FacebookDialog.class);
						fb_intent.putExtra("fb_msg", facebook);
						fb_intent.putExtra("tracking_id", trackingid);
						activity.startActivity(fb_intent);
						// Only this branch closes the share dialog; the other branches leave it
						// showing.
						dialog.cancel();
					} else {
						Facebook fbDialog = new Facebook("FACEBOOK_APP_ID");
						Bundle fbParams = new Bundle();
						fbParams.putString("attachment", facebook);
						
						fbDialog.dialog(activity, "stream.publish", fbParams,
								new StreamPublishListener());
					}
				}
				
				else if (selection.toLowerCase().contains("mail")) {
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, email);
					activity.getBaseContext().startActivity(intent);
				}
				
				else if (selection.toLowerCase().contains("twitter")) {
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, twitter);
					activity.getBaseContext().startActivity(intent);
				} else {
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, plain);
					activity.getBaseContext().startActivity(intent);
				}
				
			}
			
		});
		
		dialog.setContentView(lv);
		dialog.setTitle(title);
		dialog.show();
		
	}
	
	private class AppAdapter extends ArrayAdapter<ResolveInfo> {
		private PackageManager pm;
		
		AppAdapter(final Context context, final PackageManager pm,
				final List<ResolveInfo> apps) {
			super(context, R.layout.layout_app_row, apps);
			
			this.pm = pm;
		}
		
		/**
		 * Reuses convertView when the list hands one back and inflates a new row only otherwise.
		 * In either case, bindView refills the label and icon for the given position.
		 */
		@Override
		public View getView(final int position, final View convertView,
				ViewGroup parent) {
			
			View row = convertView;
			if (row == null) {
				row = newView(parent);
			}
			
			bindView(position, row);
			
			return (row);
		}
		
		
		private View newView(ViewGroup parent) {
			return (((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_app_row, parent, false));
		}
		
		/**
		 * The row layout must contain views with the ids label and icon, or these casts and calls
		 * fail.
		 */
		private void bindView(int position, View row) {
			TextView label = (TextView) row.findViewById(R.id.label);
			
			label.setText(getItem(position).loadLabel(pm));
			
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			
			icon.setImageDrawable(getItem(position).loadIcon(pm));
		}
	}
	
	private class StreamPublishListener implements com.facebook.android.Facebook.DialogListener {
		
		
		public void onCancel() {
		}
		
		public void onComplete(Bundle values) {
		}
		
		public void onError(DialogError e) {
		}
		
		public void onFacebookError(FacebookError e) {
		}
	}
}
