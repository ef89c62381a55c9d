/*
 * Hosts the main screen: one activity that swaps fragments in a single content frame, with a
 * pop-up tab bar that a button or the menu key toggles. Navigation keeps two records in step: the
 * fragment back stack, and titles/titleStack, which hold the header title of each stacked screen
 * and go into the saved state so a recreated activity can restore the header. addFragmentToStack
 * is the one place that pushes both, while onBackPressed, goBack, goBackTo and cleanup pop them.
 * Selecting a tab first clears the back stack, so the start fragment, added once with no back
 * stack entry, stays the base. onCreate also keeps a per-version launch counter that now and then
 * asks the user to rate the app.
 */
package de.ellazo.activities.tabbar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.activities.ausruestung.AusruestungActivity;
import de.ellazo.activities.events.EventsActivity;
import de.ellazo.activities.mehr.MoreActivity;
import de.ellazo.activities.start.StartActivity;
import de.ellazo.activities.training.TrainingActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class Tabbar extends FragmentActivity {

	/**
	 * Lets the current screen take key and back presses first; a true return means the press was
	 * handled and the activity skips its own handling.
	 */
	public interface Keylistener {
		boolean onKeyDown(int keyCode, KeyEvent event);
		boolean onBackPressed();
	}

	public enum Tabs {
		START,
		EVENTS,
		TRAINING,
		AUSRUESTUNG,
		MEHR
	}

	public Keylistener keylistener;

	/**
	 * Set in onCreate to the newest instance, so other classes can reach the activity statically.
	 */
	public static Tabbar controller;

	private ArrayList<ImageButton> tabs;
	private ImageButton tabbar_activate_button;
	private FragmentManager manager;
	private TextView title_label;
	private TableLayout tabbar;

	/**
	 * Maps a fragment tag to the title shown for it; goBackTo uses it to find the title of the
	 * screen it returns to.
	 */
	private HashMap<String, String> titles;
	/**
	 * Titles in push order, with the last entry shown in the header; it mirrors the back stack
	 * plus the untracked start fragment at the bottom.
	 */
	private ArrayList<String> titleStack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_tabbar);

		controller = this;

		manager = getSupportFragmentManager();
		title_label = (TextView)findViewById(R.id.textView_tabbar_title);
		titles = new HashMap<String, String>();
		titleStack = new ArrayList<String>();

		initTabs();

		tabbar_activate_button = (ImageButton)findViewById(R.id.imageButton_tabbar);
		tabbar = (TableLayout)findViewById(R.id.tableLayout_tabbar);

		tabbar_activate_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tabbar.getVisibility() == View.VISIBLE) {
					hideTabbar();
				} else {
					showTabbar();
				}
			}
		});

		// The start fragment is added without a back stack entry, so it stays at the bottom under
		// every later replace. A recreated activity gets its fragments back from the saved state,
		// and its titles with them.
		if (savedInstanceState == null) {
			Fragment startfragment = StartActivity.newInstance();
			addFragmentToStack(startfragment.getArguments().getString("title"), startfragment.getArguments().getString("id"), startfragment, true);
		} else {
			// After recreation the header is taken from the top of the restored titleStack, which
			// is never empty because it always keeps at least the start title.
			titles = (HashMap<String, String>) savedInstanceState.getSerializable("titles");
			titleStack = savedInstanceState.getStringArrayList("titleStack");
			title_label.setText(titleStack.get(titleStack.size()-1));
		}

		// This runs on recreation too, so the start button is highlighted even if another tab was
		// active.
		ImageButton activeBtn = (ImageButton)findViewById(R.id.imageButton_menu_start);
		activeBtn.setImageResource(R.drawable.menu_start_a);

		//votepush
		try
        {
            // This block runs on every onCreate, recreation included, and each run adds one launch
            // to the count for the installed version.
            String app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            SharedPreferences settings = getSharedPreferences("votepush_pref", MODE_PRIVATE);
            final String VERON = "votepush_pref_version";
            final String CNTON = "votepush_pref_count";
            final String VTON = "votepush_pref_voted";
            String app_ver_old = settings.getString(VERON, "");
            long cnt = settings.getLong(CNTON, 0);
            boolean voted = settings.getBoolean(VTON, false);
            // Same version adds one to the count; a new version resets the count to 1 and clears
            // the voted flag, so every version is counted on its own.
            if(app_ver.equalsIgnoreCase(app_ver_old))
                cnt++;
            else
            {
                app_ver_old = app_ver;
                voted = false;
                cnt = 1;
            }
            final SharedPreferences.Editor editor = settings.edit();
            editor.putString(VERON, app_ver_old);
            editor.putLong(CNTON, cnt);
            editor.putBoolean(VTON, voted);
            editor.commit();
            // Asks on each fifth launch of a version until the user votes: counts 5, 10, 15 and so
            // on show the dialog, and 1 to 4 do not.
            if(!voted && cnt % 5 == 0){
            	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
              		builder.setTitle("Streckenwerk Laufsport bewerten");
                    builder.setMessage("Lieber Nutzer, würdest du dir kurz Zeit nehmen, die App zu bewerten? Es dauert auch nicht lange. Vielen Dank für deine Unterstützung!");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	 // The editor from above is reused; both "Ja" and "Nein" set voted so
                        	 // the prompt stops for this version, while "Später" only closes it
                        	 // and the next multiple of 5 asks again.
                        	 editor.putBoolean(VTON, true);
                        	 editor.commit();
                             dialog.dismiss();
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse("market://details?id=de.ellazo"));
                            startActivity(marketIntent);
                        }
                    });
                    builder.setNeutralButton("Später", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	 editor.putBoolean(VTON, true);
                        	 editor.commit();
                            dialog.dismiss();
                        }
                    });
			 builder.show();
			}
        }
        catch(PackageManager.NameNotFoundException e)
        {
             //Ignore
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both title records are saved so the header can be rebuilt, since the fragments come back
		// from the saved state without their titles.
		outState.putSerializable("titles", titles);
		outState.putStringArrayList("titleStack", titleStack);
	}

	//overwriten methode
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
		 boolean ret = true;
		 	// The menu key toggles the tab bar only if no listener is set or the listener returns
		 	// false; every other case, including one the listener handled, goes to the default
		 	// handling.
		 	if( !(keylistener != null && keylistener.onKeyDown(keyCode, event)) &&
					keyCode == KeyEvent.KEYCODE_MENU) {
				if (tabbar.getVisibility() == View.VISIBLE) {
					hideTabbar();
				} else {
					showTabbar();
				}
			} else {
				ret = super.onKeyDown(keyCode, event);
			}

		 return ret;
	    }
	 
	 public ImageButton getExtraButton() {
			return (ImageButton)findViewById(R.id.imageButton_tabbar_extra);
		}
	 
	 	/**
	 	 * Every new screen starts with the extra button hidden and no listener, so a screen that
	 	 * wants it must set it up through getExtraButton after it is shown.
	 	 */
	 	private void hideExtraButton() {
			ImageButton extra = (ImageButton)findViewById(R.id.imageButton_tabbar_extra);
			extra.setOnClickListener(null);
			extra.setVisibility(View.GONE);
		}

	public void onBackPressed() {

		// Order of back handling: the listener first, then closing an open tab bar, and only then
		// popping the screen.
		if( !(keylistener != null && keylistener.onBackPressed()) ) {
			if (tabbar.getVisibility() == View.VISIBLE) {
				hideTabbar();
			} else {
				super.onBackPressed();
				
				// Keeping at least one entry means the start title is never dropped, even when the
				// back press closes the activity from the base screen.
				if(titleStack != null && titleStack.size() > 1) {
					titleStack.remove(titleStack.size()-1);
					
					if(title_label != null) {
						title_label.setText(titleStack.get(titleStack.size()-1));
					}
				}
			}
		}
	}

	public void replaceFragmentOnStack(String title, String tag, Fragment fragment, boolean animated) {
		// Screens pushed this way replace the current one and get a back stack entry named after
		// the tag.
		addFragmentToStack(title, tag, fragment, false);
	}

	private void addFragmentToStack(String title, String tag, Fragment fragment, boolean add) {
		// A null title or fragment makes the call do nothing, which leaves the back stack and
		// titleStack untouched.
		if (title == null || fragment == null) {
			return;
		}
		
		hideExtraButton();
		
		if (tabbar.getVisibility() == View.VISIBLE) {
			hideTabbar();
		}

		if(title_label != null && title != null) {
			title_label.setText(title);

			// The tag is the key that goBackTo later uses to look up this title; a second screen
			// with the same tag overwrites the earlier title.
			titles.put(tag, title);
			titleStack.add(title);
		}

    	FragmentTransaction ft = manager.beginTransaction();
    	ft.setTransition(FragmentTransaction.TRANSIT_NONE);

    	// Only the start fragment uses add, with no back stack entry, so back and pop calls can
    	// never remove it.
    	if (add) {
        	ft.add(R.id.frameLayout_tabbar_content, fragment, tag);
    	} else {
    		ft.replace(R.id.frameLayout_tabbar_content, fragment, tag);
            ft.addToBackStack(tag);
    	}

        ft.commit();
	}

	public void goBack() {
		// popBackStack is asynchronous, so the fragment changes a little later while the header
		// title changes at once.
		manager.popBackStack();

		// the popped entry's title goes too, as in onBackPressed
		if(titleStack != null && titleStack.size() > 1) {
			titleStack.remove(titleStack.size()-1);

			if(title_label != null) {
				title_label.setText(titleStack.get(titleStack.size()-1));
			}
		}
	}

	// Returns true if the fragment has been found on the back stack.
	public boolean goBackTo(String name) {
		// Flag 0 pops the entries above the one named name but keeps that entry, so its fragment
		// is on top again.
		boolean back = manager.popBackStackImmediate(name, 0);

		Fragment curFragement = manager.findFragmentByTag(name);
		if(curFragement != null) {
			String tag = curFragement.getTag();

			if(tag != null) {
				String title = titles.get(tag);

				if(title_label != null && title != null) {
					title_label.setText(title);

					// Drops titles from the top until one matches the returned screen's title,
					// ignoring case; for example [Start, Events, Details] going back to the events
					// tag leaves [Start, Events]. If nothing matches, the list ends up empty.
					for(int i = titleStack.size()-1; i >= 0; i--) {
						if(!titleStack.get(i).equalsIgnoreCase(title)) {
							titleStack.remove(i);
						} else {
							break;
						}
					}
				}
			}
		}
		return back;
	}

	public void selectTab(Tabs tab) {
		selectTab(tab, true);
	}

	public void selectTab(Tabs tab, boolean animated) {
		// cleanup resets every icon, empties the back stack and titles, so each tab starts fresh
		// on top of the start fragment.
		cleanup();

		switch(tab) {
			case START:
			{
				TextView tv = (TextView)findViewById(R.id.textView_tabbar_title);
				
				if(tv != null) {
					tv.setText("Start");
				}

				ImageButton activeBtn = (ImageButton)findViewById(R.id.imageButton_menu_start);
				activeBtn.setImageResource(R.drawable.menu_start_a);
			}
			break;

			case EVENTS:
			{
				Fragment fragment = EventsActivity.newInstance();
				replaceFragmentOnStack(fragment.getArguments().getString("title"),
						fragment.getArguments().getString("id"),
						fragment,
						animated);
				
				ImageButton activeBtn = (ImageButton)findViewById(R.id.imageButton_menu_events);
				activeBtn.setImageResource(R.drawable.menu_events_a);
			}
			break;

			case TRAINING:
			{
				Fragment fragment = TrainingActivity.newInstance();
				replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, animated);

				ImageButton activeBtn = (ImageButton)findViewById(R.id.imageButton_menu_training);
				activeBtn.setImageResource(R.drawable.menu_training_a);
			}
			break;

			case AUSRUESTUNG:
			{
				 Fragment fragment = AusruestungActivity.newInstance();
				replaceFragmentOnStack(fragment.getArguments().getString("title"),
						fragment.getArguments().getString("id"),
						fragment,
						animated);

				ImageButton activeBtn = (ImageButton)findViewById(R.id.imageButton_menu_ausruestung);
				activeBtn.setImageResource(R.drawable.menu_ausrustung_a);
			}
			break;

			case MEHR:
			{
				Fragment fragment = MoreActivity.newInstance();
				replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, animated);

				ImageButton activeBtn = (ImageButton)findViewById(R.id.imageButton_menu_mehr);
				activeBtn.setImageResource(R.drawable.menu_mehr_a);
			}
			break;
		}

		hideTabbar();
	}

	public void showTabbarButton() {
		tabbar_activate_button.setVisibility(View.VISIBLE);
	}

	public void hideTabbarButton() {
		tabbar_activate_button.setVisibility(View.INVISIBLE);
	}

	private void showTabbar() {
		// Showing sets VISIBLE first, then fades in; hiding reverses this order.
		if (tabbar.getVisibility() != View.VISIBLE) {
			tabbar.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.tabbar_fade_in);
			tabbar.startAnimation(animation);
		}
	}

	private void hideTabbar() {
		// The bar stays VISIBLE while the fade-out runs and only becomes INVISIBLE in
		// onAnimationEnd, so visibility checks during that time still see it as shown.
		if(tabbar.getVisibility() != View.INVISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.tabbar_fade_out);
			animation.setAnimationListener(new AnimationListener()
			{
			    @Override
			    public void onAnimationEnd(Animation animation) 
			    {
			    	tabbar.setVisibility(View.INVISIBLE);
			    }

			    @Override
			    public void onAnimationRepeat(Animation animation) 
			    {
			    }
				@Override
				public void onAnimationStart(Animation animation)
				{
			    }
			});
			tabbar.startAnimation(animation);
		}
	}

	private void initTabs() {
		// The null check makes sure the listeners are set only once for each activity instance.
		if (tabs == null) {
			tabs = new ArrayList<ImageButton>();
			
			ImageButton start = (ImageButton)findViewById(R.id.imageButton_menu_start);
			start.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					selectTab(Tabs.START, false);
				}
			});

			ImageButton events = (ImageButton)findViewById(R.id.imageButton_menu_events);
			events.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectTab(Tabs.EVENTS, false);
				}
			});

			ImageButton training = (ImageButton)findViewById(R.id.imageButton_menu_training);
			training.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectTab(Tabs.TRAINING, false);
				}
			});

			ImageButton ausruestung = (ImageButton)findViewById(R.id.imageButton_menu_ausruestung);
			ausruestung.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectTab(Tabs.AUSRUESTUNG, false);
				}
			});

			ImageButton shop = (ImageButton)findViewById(R.id.imageButton_menu_shop);
			// The shop button opens a web page in another app and pushes no fragment.
			shop.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://m.runner-store.example"));
					startActivity(i);
				}
			});

			ImageButton more = (ImageButton)findViewById(R.id.imageButton_menu_mehr);
			more.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectTab(Tabs.MEHR, false);
				}
			});

			tabs.add(start);
			tabs.add(events);
			tabs.add(training);
			tabs.add(ausruestung);
			tabs.add(shop);
			tabs.add(more);
		}
	}
	private void cleanup() {
		ImageButton start = (ImageButton)findViewById(R.id.imageButton_menu_start);
		start.setImageResource(R.drawable.menu_start);

		ImageButton events = (ImageButton)findViewById(R.id.imageButton_menu_events);
		events.setImageResource(R.drawable.menu_events);

		ImageButton training = (ImageButton)findViewById(R.id.imageButton_menu_training);
		training.setImageResource(R.drawable.menu_training);

		ImageButton ausruestung = (ImageButton)findViewById(R.id.imageButton_menu_ausruestung);
		ausruestung.setImageResource(R.drawable.menu_ausrustung);

		ImageButton shop = (ImageButton)findViewById(R.id.imageButton_menu_shop);
		shop.setImageResource(R.drawable.menu_shop);

		ImageButton more = (ImageButton)findViewById(R.id.imageButton_menu_mehr);
		more.setImageResource(R.drawable.menu_mehr);

		// Each popBackStack call queues one pop that runs later, so the count stays the same
		// through the loop and one pop is queued for each entry.
		for (int i = 0; i < manager.getBackStackEntryCount(); ++i) {
			manager.popBackStack();
		}

		titles.clear();
		titleStack.clear();
		// The title records are reset to the single start screen to match the emptied back stack.
		titles.put("StartActivity", "Start");
		titleStack.add("Start");
	}
}
