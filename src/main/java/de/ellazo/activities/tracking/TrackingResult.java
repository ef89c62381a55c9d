/*
 * Shows the result of one finished run as a fragment whose pager holds three or five pages: a
 * summary with share and delete actions, averages and calories, a map of the recorded path with
 * kilometre pins, speed or tempo graphs, and a table of per-kilometre splits. onCreateView reads
 * the tracking and step ids from the fragment arguments, and loadData loads both records into
 * static fields. Only then is the static MyAdapter built, because its constructor and every page
 * builder read those statics rather than the fragment. The adapter queries a content provider for
 * the breadcrumbs and kilometre rows of the current tracking, builds each page the first time the
 * pager asks for it, and caches it. While its view exists, the fragment is registered as Tabbar's
 * key listener, and it sends back presses to the training screen.
 */
package de.ellazo.activities.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LineGraphView;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.activities.util.ShareDialog;
import de.ellazo.data.Tracking;
import de.ellazo.data.TrainingStep;
import de.ellazo.data.db.BreadcrumbItem;
import de.ellazo.data.db.KmItem;
import de.ellazo.utils.connection.ConnectionUtil;
import de.ellazo.utils.map.Km;
import de.ellazo.utils.map.KmPinOverlay;
import de.ellazo.utils.map.TrackingPathOverlay;
import de.ellazo.utils.tracking.MyViewPager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that owns the pager and the page indicators; all page content comes from the nested
 * static adapter, which shares data with it only through the static fields below.
 */
public class TrackingResult extends Fragment implements Tabbar.Keylistener {
  public static final String ID = "TrackingResult";
  public static final String TITLE = "Übersicht zum Lauf";
  private View mainview;
  private long trackingid;
  /**
   * Shared with the static MyAdapter, which reads this record directly. Because it is static it
   * outlives the fragment, so an instance created without a trackingid argument shows the run
   * loaded last.
   */
  static Tracking tracking;
  private long stepid;
  /**
   * Training step the run belongs to, or null for a free run; page one shows its title and week
   * number or the free-run text.
   */
  private static TrainingStep step;
  private MyAdapter adapter;
  /**
   * Static so that the map page's lock button, which lives in the static adapter, can change the
   * pager's enabled flag.
   */
  protected static MyViewPager pager;

  /**
   * Only id and title go into the arguments here. onCreateView reads trackingid and stepid from
   * the same bundle, so they are expected to be added to it before the view is created.
   */
  public static TrackingResult newInstance() {
    final TrackingResult fragment = new TrackingResult();
    final Bundle args = new Bundle();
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

    // Registered before anything else so Tabbar forwards key events to this fragment;
    // onDestroyView sets it back to null.
    Tabbar.controller.keylistener = this;
    
    mainview = inflater.inflate(R.layout.layout_tracking_result, container, false);
    Bundle extras = getArguments();

    // A missing id becomes -1, which loadData reads as keep the previous tracking and no step.
    if (extras != null) {
      if (extras.containsKey("trackingid"))
        this.trackingid = extras.getLong("trackingid");
      else
        this.trackingid = -1;

      if (extras.containsKey("stepid"))
        this.stepid = extras.getLong("stepid");
      else
        this.stepid = -1;

    }

    // Must run before the adapter is built, because MyAdapter's constructor dereferences the
    // static tracking to count its breadcrumbs.
    loadData();
    adapter = new MyAdapter(getActivity());

    //page indikatoren
    final ImageView[] page_indikatoren = new ImageView[]{
        (ImageView)findViewById(R.id.imageView_page_indikator_1),
        (ImageView)findViewById(R.id.imageView_page_indikator_2),
        (ImageView)findViewById(R.id.imageView_page_indikator_3),
        (ImageView)findViewById(R.id.imageView_page_indikator_4),
        (ImageView)findViewById(R.id.imageView_page_indikator_5)
    };

    // The adapter yields either 3 or 5 pages. For 3 the last two indicators are hidden; for 5 all
    // are shown. Any other count would leave the layout's own visibility untouched.
    int pages = adapter.getCount();

    if (pages == 3) {
      page_indikatoren[0].setVisibility(ImageView.VISIBLE);
      page_indikatoren[1].setVisibility(ImageView.VISIBLE);
      page_indikatoren[2].setVisibility(ImageView.VISIBLE);
      page_indikatoren[3].setVisibility(ImageView.GONE);
      page_indikatoren[4].setVisibility(ImageView.GONE);
    } else if (pages == 5) {
      page_indikatoren[0].setVisibility(ImageView.VISIBLE);
      page_indikatoren[1].setVisibility(ImageView.VISIBLE);
      page_indikatoren[2].setVisibility(ImageView.VISIBLE);
      page_indikatoren[3].setVisibility(ImageView.VISIBLE);
      page_indikatoren[4].setVisibility(ImageView.VISIBLE);
    }

    // The pager is stored in the static field so the map page can reach it later.
    pager = (MyViewPager)findViewById(R.id.pager);
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
          // All five indicators are updated even when two are hidden; the one whose index equals
          // the selected position gets the selected image, and hidden ones simply stay invisible.
          for (int i = 0; i < 5; i++) {
            if (i == position) page_indikatoren[i].setImageDrawable(getResources().getDrawable(R.drawable.page_indikator_selected));
            else page_indikatoren[i].setImageDrawable(getResources().getDrawable(R.drawable.page_indikator_unselected));
          }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    });
    return mainview;
  }

  /**
   * Looks up views only inside the inflated fragment layout, so it returns results only after
   * onCreateView has assigned mainview.
   */
  private View findViewById(int id) {
    return mainview.findViewById(id);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Sets the private mMapView field of MapActivity on the hosting activity to null by
    // reflection. Field.set throws if the host is not a MapActivity. That failure and any other is
    // printed and swallowed, so the key listener below is still cleared.
    try {
      Field mMapViewField = MapActivity.class.getDeclaredField("mMapView");
      if (mMapViewField != null) {
        mMapViewField.setAccessible(true);
        mMapViewField.set(getActivity(), null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Tabbar.controller.keylistener = null;
  }

  /**
   * Returns false for every key, so no key event is reported as handled by this fragment.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    return false;
  }
  
  /**
   * Tries to return to the TrainingActivity entry in Tabbar's history and falls back to one plain
   * step back. The press is always reported as handled.
   */
  public boolean onBackPressed() {
    boolean goBack = Tabbar.controller.goBackTo("TrainingActivity");
    if (!goBack)
      Tabbar.controller.goBack();
    return true;
  }

  /**
   * Fills the static fields that MyAdapter reads, using the ids set in onCreateView.
   */
  private void loadData() {
    // A trackingid of -1 from onCreateView means the argument was absent, so the static field keeps
    // whatever a previous instance loaded. A stepid of -1 (a free run) clears the step. When there
    // are no arguments at all, both ids stay at the field default 0, which is not -1, so both
    // lookups run with id 0.
    if (trackingid != -1)
      tracking = Tracking.getTracking(trackingid, getActivity());
    if (stepid != -1)
      step = TrainingStep.getStep(stepid, getActivity());
    else
      step = null;
  }

  /**
   * Static pager adapter with no reference to the fragment. It reads the outer class's static
   * tracking, step and pager, so those must be set before it is created or any page is built.
   */
  public static class MyAdapter extends PagerAdapter {
    /**
     * Page views keyed by position, built once and reused each time the pager asks for that
     * position again.
     */
    private HashMap<Integer, View> items;
    protected Activity activity; // unser aktuelles Fenster
    /**
     * Fixed at construction to 3 or 5 and never changed afterwards.
     */
    private int count;


    public MyAdapter(Activity activity) {
      super();


      this.activity = activity; //wenn wir später nochmal auf unsere Activity-Werte,
      //  z.B. die Resourcen zugreifen wollen
      Uri breadcrumbsUri = Uri.withAppendedPath(BreadcrumbItem.CONTENT_URI, "allBreadcrumbsForTracking/" + tracking.getId());
      Cursor cursor = this.activity.managedQuery(breadcrumbsUri, null, null, null, null);
      int trackingcount = cursor.getCount();

      // Manual entries and runs without any breadcrumb get only the summary, averages and map
      // pages. Example: a GPS run with 240 breadcrumbs and isManuell 0 gets 5 pages; the same
      // numbers with isManuell 1 give 3.
      if (tracking.getIsManuell() == 1 || trackingcount == 0)
        count = 3;
      else
        count = 5;
      items = new HashMap<Integer, View>();

    }
    @Override
    public int getCount() {
      return count;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
      // On a cache hit the stored view is added again. destroyItem only detaches it, so the map,
      // the graphs and the list keep their state while the page is off-screen.
      View v = items.get(position);
      if (v == null) {
        LayoutInflater inflater = activity.getLayoutInflater();
        switch (position) {
          case 0:
            v = createView1(inflater,container);
            break;
          case 1:
            v = createView2(inflater,container);
            break;
          case 2:
            v = createView3(inflater,container);
            break;
          case 3:
            v = createView4(inflater,container);
            break;
          case 4:
            v = createView5(inflater,container);
            break;
          default:
            break;
        }
        items.put(position, v);
      }
      container.addView(v, 0);
      return v;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
      ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void finishUpdate(View view) {}

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the page view itself as the key object, so an identity check is
      // enough to match them.
      return view == object;
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {}

    @Override
    public Parcelable saveState() {
      return null;
    }

    @Override
    public void startUpdate(View view) {}

    /**
     * Summary page: title, date, feeling, notice, duration and distance, plus the share and delete
     * actions. Each field is filled only if the layout contains it.
     */
    private View createView1(LayoutInflater inflater, ViewGroup container) {
      View v = inflater.inflate(R.layout.layout_tracking_result_frame1, container, false);
      TextView tv_title = (TextView)v.findViewById(R.id.textView_tracking_result_title);
      TextView tv_subtitle = (TextView)v.findViewById(R.id.textView_tracking_result_subtitle);
      TextView tv_date = (TextView)v.findViewById(R.id.textView_tracking_result_date);
      ImageView iv_feeling_img = (ImageView)v.findViewById(R.id.imageView_tracking_result_feeling);
      TextView tv_feeling_text = (TextView)v.findViewById(R.id.textView_tracking_result_feeling_text);
      TextView tv_dauer = (TextView)v.findViewById(R.id.textView_tracking_result_dauer);
      TextView tv_distanz = (TextView)v.findViewById(R.id.textView_tracking_result_distanz);
      TextView tv_share = (TextView)v.findViewById(R.id.textView_tracking_result_share);
      TextView tv_delete = (TextView)v.findViewById(R.id.textView_tracking_result_delete);

      // A step gives its title and a week and session subtitle; without a step the page shows the
      // free-run title and an empty subtitle.
      if (tv_title != null && tv_subtitle != null) {
        if (step != null) {
          tv_title.setText(step.getTitle());
          // Example: week 3 and sort 2 give "3. Woche 2. Trainingseinheit".
          tv_subtitle.setText(String.format("%d. Woche %d. Trainingseinheit", step.getWeek_no(), step.getSort()));
        } else {
          tv_title.setText("Freier Lauf");
          tv_subtitle.setText("");
        }
      }
      if (tv_date != null) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        tv_date.setText(String.format("Absolviert am %s", formatter.format(tracking.getFinish_date())));
      }
      // Feeling values 1, 2 and 3 each select one image; any other value leaves whatever image the
      // layout defines.
      if (iv_feeling_img != null) {
        switch (tracking.getFeeling()) {
          case 1:
            iv_feeling_img.setImageDrawable(activity.getResources().getDrawable(R.drawable.s1));
            break;
          case 2:
            iv_feeling_img.setImageDrawable(activity.getResources().getDrawable(R.drawable.s2));
            break;
          case 3:
            iv_feeling_img.setImageDrawable(activity.getResources().getDrawable(R.drawable.s3));
            break;
          default:
            break;
        }
      }
      if (tv_feeling_text != null) {
        // A null notice is shown as an empty text rather than left at the layout's default.
        if (tracking.getNotice() != null)
          tv_feeling_text.setText(tracking.getNotice());
        else
          tv_feeling_text.setText("");
      }
      if (tv_dauer != null) {
        Time time = new Time(Time.TIMEZONE_UTC);
        // The duration is in seconds and is turned into milliseconds for Time.set, which splits it
        // in UTC, so the hour field is the duration's hours whatever the device's time zone.
        // Durations of 24 hours or more wrap, because only hour, minute and second are
        // shown.
        time.set(tracking.getDauer()*1000L);
        // Example: a duration of 3725 s gives hour 1, minute 2, second 5, shown as "01:02:05".
        tv_dauer.setText(String.format("%02d:%02d:%02d", time.hour, time.minute, time.second));
      }
      if (tv_distanz != null) {
        // The distance is in metres and is shown as kilometres, a comma and three metre digits.
        // Example: 12345 m gives m = 345 and km = (12345 - 345) / 1000 = 12, so "12,345". The km
        // part is taken modulo 1000, so from 1000 km on it starts again at 0.
        long distanz = tracking.getDistanz();
        int m = (int) distanz % 1000;
        int km = (int) (distanz - m) / 1000 % 1000;
        tv_distanz.setText(String.format("%d,%03d", km, m));
      }
      if (tv_share != null) {
        tv_share.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            // Sharing needs a connection. The mail, Twitter, Facebook and plain texts are built
            // from the same duration, distance and calories formatting as this page.
            if (ConnectionUtil.checkConnection(activity)) {
              Time time = new Time(Time.TIMEZONE_UTC);
              time.set(tracking.getDauer() * 1000L);

              String strDauer = String.format("%02d:%02d:%02d", time.hour, time.minute, time.second);
              long distanz = tracking.getDistanz();
              int m = (int) distanz % 1000;
              int km = (int) (distanz - m) / 1000 % 1000;
              String strDistanz = String.format("%d,%03d", km, m);
              // Calories are truncated to an integer, so 512.8 becomes "512".
              String strKCal = String.valueOf((int)tracking.getKcal());

              String email = String.format("habe %s km in %s h zurückgelegt und %s Kalorien verbraucht.\n\n" +
                  "Hol sie dir auch! Events, Training und mehr zum Thema Laufen.\n\n" +
                  "Hier geht's zur App:\n%s", strDistanz, strDauer, strKCal, "http://tinyurl.com/6gnftks");
              String twitter = String.format("hat gerade einen Lauf über %s km in %s h zurückgelegt und dabei %s Kalorien verbraucht", strDistanz, strDauer, strKCal);
              String plain = String.format("hab gerade einen Lauf über %s km in %s h zurückgelegt und dabei %s Kalorien verbraucht", strDistanz, strDauer, strKCal);
              String facebook = String.format("hat gerade einen Lauf über %s km in %s h zurückgelegt und dabei %s Kalorien verbraucht.", strDistanz, strDauer, strKCal);
              ShareDialog share = new ShareDialog(activity, "Mit Freunden teilen", "Ich war gerade mit der EllaZo Laufsport App unterwegs", email, twitter, facebook, true, tracking.getId(), plain);

              share.show();
            }
            else {
              showNoConnectionDialog();
            }
          }



        /*
         * zuständige Dialoge für die Anzeige an den Nutzer, wenn keine InternetVerbindung vorhanden ist
         * */
          private void showNoConnectionDialog(){
            // The dialog cannot be cancelled with the back key; only its ok button closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(activity.getResources().getString(R.string.dialog_noconerror_title));
            builder.setMessage(activity.getResources().getString(R.string.dialog_noconerror_msg));
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int id){
                dialog.dismiss();
              }
            });
            builder.show();
          }
        });
      }
      /*
       * delete run button
       */
      if (tv_delete != null) {
        tv_delete.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            // Deleting asks for confirmation first. No closes the dialog and leaves the run
            // untouched.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle("Lauf löschen?");
            builder.setMessage("Möchtest du diesen Lauf wirklich löschen?");
            builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // The run is deleted first. The screen is then left the same way as in
                // onBackPressed: back to TrainingActivity if it is in the history, otherwise one
                // step back.
                tracking.delete(activity);
                dialog.cancel();
                boolean goBack = Tabbar.controller.goBackTo("TrainingActivity");
                if (!goBack)
                  Tabbar.controller.goBack();
              }
            });
            builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
            builder.show();
          }
        });
      }
      return v;
    }

    /**
     * Averages page. Layout frame2a is used for isManuell 0 and frame2b for any other value. Each
     * field below is filled only if the chosen layout contains it.
     */
    private View createView2(LayoutInflater inflater, ViewGroup container) {
      //view's für manuelle Einträge (ohne GPS Signal)
      View v;
      if (tracking.getIsManuell() == 0)
        v = inflater.inflate(R.layout.layout_tracking_result_frame2a, container, false);
      else
        v = inflater.inflate(R.layout.layout_tracking_result_frame2b, container, false);
      TextView tv_avg_speed = (TextView)v.findViewById(R.id.textView_tracking_result_avg_speed);
      TextView tv_avg_tempo = (TextView)v.findViewById(R.id.textView_tracking_result_avg_tempo);
      TextView tv_max_speed = (TextView)v.findViewById(R.id.textView_tracking_result_max_speed);
      TextView tv_max_tempo = (TextView)v.findViewById(R.id.textView_tracking_result_max_tempo);
      TextView tv_kcal = (TextView)v.findViewById(R.id.textView_tracking_result_kcal);

      if (tv_avg_speed != null) {
        // Two decimals with rounding, e.g. 11.456 becomes "11.46 km/h".
        tv_avg_speed.setText(String.format("%.02f km/h", tracking.getSpeed_avg()));
      }
      if (tv_avg_tempo != null) {
          Time time = new Time(Time.TIMEZONE_UTC);
          // The average tempo is seconds per km, split in UTC. Hours are folded into minutes.
          // Example: 330 s gives "05:30 min/km".
          time.set((long) (tracking.getTempo_avg() * 1000.0));
          tv_avg_tempo.setText(String.format("%02d:%02d min/km", time.hour * 60 + time.minute, time.second));
      }
      if (tv_max_speed != null) {
        tv_max_speed.setText(String.format("%.02f km/h", tracking.getSpeed_max()));
      }
      if (tv_max_tempo != null) {
        Time time = new Time(Time.TIMEZONE_UTC);
        // Same seconds-per-km rendering as the average. Example: 4000 s is 1 h 6 min 40 s, which
        // folds to "66:40 min/km".
        time.set((long) (tracking.getTempo_max() * 1000.0));
        tv_max_tempo.setText(String.format("%02d:%02d min/km", time.hour * 60 + time.minute, time.second));
      }
      if (tv_kcal != null) {
        // Truncated, not rounded, like the calories in the share text.
        tv_kcal.setText(String.format("%d kcal", (int) tracking.getKcal()));
      }

      return v;
    }

    /**
     * Map page: path overlays, kilometre pins and three buttons to re-centre the map, lock it and
     * switch the map type.
     */
    private View createView3(LayoutInflater inflater, ViewGroup container) {
      View v = inflater.inflate(R.layout.layout_tracking_result_frame3, container, false);
      final MapView mapView = (MapView)v.findViewById(R.id.mapview_tracking_result_map);
      ImageButton ib_center = (ImageButton)v.findViewById(R.id.imageButton_tracking_result_center);
      final ImageButton ib_nomove = (ImageButton)v.findViewById(R.id.imageButton_tracking_result_nomove);
      final ImageButton ib_changemap = (ImageButton)v.findViewById(R.id.imageButton_tracking_result_changemap);
      // Re-fits the map to the path after the user has panned or zoomed.
      if (ib_center != null) {
        ib_center.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            zoomToRect(mapView);
          }
        });
      }
      if (ib_nomove != null) {
        ib_nomove.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            // After each click the pager's enabled flag is the inverse of the map's clickable
            // flag. Locking the map hides its zoom controls, makes it unclickable, enables the
            // pager and marks the button as selected; unlocking does the reverse.
            if (mapView.isClickable()) {
              mapView.setBuiltInZoomControls(false);
              mapView.displayZoomControls(false);
              mapView.setClickable(false);
              ib_nomove.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_nomove_selected));
              pager.setEnabled(true);
            } else {
              mapView.setBuiltInZoomControls(true);
              mapView.displayZoomControls(true);
              mapView.setClickable(true);
              ib_nomove.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_nomove_unselected));
              pager.setEnabled(false);
            }
          }
        });
      }
      if (ib_changemap != null) {
        ib_changemap.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            // Toggles between satellite and street view. The selected image means street view is
            // showing.
            if (mapView.isSatellite()) {
              mapView.setSatellite(false);
              ib_changemap.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_changemap_selected));
            } else {
              mapView.setSatellite(true);
              ib_changemap.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_changemap_unselected));
            }
          }
        });
      }

      // The path and pin overlays must be added before zoomToRect, because it only sees overlays
      // that are already on the map.
      loadBreadcrumbs(mapView);
      loadPins(mapView);
      zoomToRect(mapView);

      return v;
    }

    /**
     * Adds one path overlay per part row returned for this tracking, so each part is drawn by its
     * own overlay rather than being joined into one line.
     */
    private void loadBreadcrumbs(MapView mapView) {
      Uri partsUri = Uri.withAppendedPath(BreadcrumbItem.CONTENT_URI, "partsForTracking/" + tracking.getId());
      Cursor cursor = activity.managedQuery(partsUri, null, null, null, null);
      while (cursor.moveToNext()) {
        int part = cursor.getInt(cursor.getColumnIndex("part"));

        TrackingPathOverlay overlay = new TrackingPathOverlay(activity, tracking.getId(), part);
        mapView.getOverlays().add(overlay);
      }
    }

    /**
     * The pin overlay is added to the map first and filled afterwards; each kilometre row becomes
     * one pin labelled with its distanz value.
     */
    private void loadPins(MapView mapView) {
      KmPinOverlay pinOverlay = new KmPinOverlay(activity);
      mapView.getOverlays().add(pinOverlay);

      Uri kmsUri = Uri.withAppendedPath(KmItem.CONTENT_URI, "allKmsForTracking/" + tracking.getId());
      Cursor cursor = activity.managedQuery(kmsUri, null, null, null, null);
      while (cursor.moveToNext()) {
        double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
        int km = cursor.getInt(cursor.getColumnIndex("distanz"));

        // GeoPoint takes microdegrees, so latitude 52.52 becomes 52520000. The fraction beyond six
        // decimals is dropped by the int cast.
        Km kmpoint = new Km(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), km);
        pinOverlay.addKmPoint(kmpoint);
      }
    }

    /**
     * Centres and zooms the map on the union of the bounding boxes of all path overlays; the pin
     * overlay and any other overlays are ignored.
     */
    final void zoomToRect(MapView mapView) {
      int top = 0;
      int bottom = 0;
      int left = 0;
      int right = 0;
      boolean first = true;

      // Each rect is read as top, bottom, left and right. The first rect seeds the bounds and
      // later ones widen them. Example: {10,2,1,5} and {8,0,3,7} give top 10, bottom 0, left 1,
      // right 7.
      for (Overlay overlay: mapView.getOverlays()) {
        if (overlay instanceof TrackingPathOverlay) {
          TrackingPathOverlay trOverlay = (TrackingPathOverlay) overlay;
          int[] rect = trOverlay.getRect();
          if (first) {
            top = rect[0];
            bottom = rect[1];
            left = rect[2];
            right = rect[3];
            first = false;
          } else {
            top = Math.max(top, rect[0]);
            bottom = Math.min(bottom, rect[1]);
            left = Math.min(left, rect[2]);
            right = Math.max(right, rect[3]);
          }
        }
      }

      // For the example above the spans are 10 and 6 and the centre is 0 + 5, 1 + 3. With no path
      // overlay all bounds stay 0, so the map centres on 0,0 with a zero span. Halving is integer
      // division, so a span of 7 adds 3.
      int latSpan = top - bottom;
      int longSpan = right - left;

      GeoPoint center = new GeoPoint(bottom + latSpan / 2, left + longSpan / 2 );
      mapView.getController().setCenter(center);
      mapView.getController().zoomToSpan(latSpan, longSpan);
    }

    /*
     * graphen
     */
    boolean dauer = true;
    boolean speed = true;

    /**
     * One graph per axis combination. All four stay in ll_graph, and exactly one is visible at a
     * time.
     */
    LineGraphView dauer_speed_graph;
    LineGraphView dauer_tempo_graph;
    LineGraphView distanz_speed_graph;
    LineGraphView distanz_tempo_graph;
    /**
     * Must be assigned before loadData4 runs, because loadData4 adds the four graphs to it.
     */
    private LinearLayout ll_graph;
    private View createView4(LayoutInflater inflater, ViewGroup container) {
      View v = inflater.inflate(R.layout.layout_tracking_result_frame4, container, false);
      final TextView tv_speed = (TextView)v.findViewById(R.id.textView_tracking_result_btn_speed);
      final TextView tv_tempo = (TextView)v.findViewById(R.id.textView_tracking_result_btn_tempo);
      final TextView tv_dauer = (TextView)v.findViewById(R.id.textView_tracking_result_btn_dauer);
      final TextView tv_distanz = (TextView)v.findViewById(R.id.textView_tracking_result_btn_distanz);
      final TextView tv_topleft = (TextView)v.findViewById(R.id.textView_tracking_result_graph_label_topleft);
      final TextView tv_bottomright = (TextView)v.findViewById(R.id.textView_tracking_result_graph_label_bottomright);
      this.ll_graph = (LinearLayout)v.findViewById(R.id.linearLayout_tracking_result_graph);

      // Builds all four graphs hidden. The page then starts on duration against speed, which
      // matches the initial values of both flags.
      loadData4();
      dauer_speed_graph.setVisibility(View.VISIBLE);
      dauer_tempo_graph.setVisibility(View.GONE);
      distanz_speed_graph.setVisibility(View.GONE);
      distanz_tempo_graph.setVisibility(View.GONE);


      if (tv_speed != null && tv_tempo != null) {
        // The speed and tempo buttons swap their orange and white styles, set the y-axis label and
        // keep the current x axis.
        tv_speed.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            speed = true;

            tv_speed.setBackgroundResource(R.drawable.button_orange_white_border);
            tv_speed.setTextAppearance(activity, R.style.button_orange_text);
            tv_tempo.setBackgroundResource(R.drawable.button_white_orange_border);
            tv_tempo.setTextAppearance(activity, R.style.button_white_text);
            tv_topleft.setText("km/h");



            if (dauer) {
              dauer_speed_graph.setVisibility(View.VISIBLE);
              dauer_tempo_graph.setVisibility(View.GONE);
              distanz_speed_graph.setVisibility(View.GONE);
              distanz_tempo_graph.setVisibility(View.GONE);
            }
            else {
              dauer_speed_graph.setVisibility(View.GONE);
              dauer_tempo_graph.setVisibility(View.GONE);
              distanz_speed_graph.setVisibility(View.VISIBLE);
              distanz_tempo_graph.setVisibility(View.GONE);
            }

          }
        });
        tv_tempo.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            speed = false;

            tv_speed.setBackgroundResource(R.drawable.button_white_orange_border);
            tv_speed.setTextAppearance(activity, R.style.button_white_text);
            tv_tempo.setBackgroundResource(R.drawable.button_orange_white_border);
            tv_tempo.setTextAppearance(activity, R.style.button_orange_text);
            tv_topleft.setText("min/km");

            if (dauer) {
              dauer_speed_graph.setVisibility(View.GONE);
              dauer_tempo_graph.setVisibility(View.VISIBLE);
              distanz_speed_graph.setVisibility(View.GONE);
              distanz_tempo_graph.setVisibility(View.GONE);
            }
            else {
              dauer_speed_graph.setVisibility(View.GONE);
              dauer_tempo_graph.setVisibility(View.GONE);
              distanz_speed_graph.setVisibility(View.GONE);
              distanz_tempo_graph.setVisibility(View.VISIBLE);
            }
          }
        });
      }

      if (tv_dauer != null && tv_distanz != null) {
        // The duration and distance buttons set the x-axis label to min or km and keep the current
        // y axis.
        tv_dauer.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            dauer = true;

            tv_dauer.setBackgroundResource(R.drawable.button_orange_white_border);
            tv_dauer.setTextAppearance(activity, R.style.button_orange_text);
            tv_distanz.setBackgroundResource(R.drawable.button_white_orange_border);
            tv_distanz.setTextAppearance(activity, R.style.button_white_text);
            tv_bottomright.setText("min");

            if (speed) {
              dauer_speed_graph.setVisibility(View.VISIBLE);
              dauer_tempo_graph.setVisibility(View.GONE);
              distanz_speed_graph.setVisibility(View.GONE);
              distanz_tempo_graph.setVisibility(View.GONE);
            }
            else {
              dauer_speed_graph.setVisibility(View.GONE);
              dauer_tempo_graph.setVisibility(View.VISIBLE);
              distanz_speed_graph.setVisibility(View.GONE);
              distanz_tempo_graph.setVisibility(View.GONE);
            }
          }
        });
        tv_distanz.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            dauer = false;

            tv_dauer.setBackgroundResource(R.drawable.button_white_orange_border);
            tv_dauer.setTextAppearance(activity, R.style.button_white_text);
            tv_distanz.setBackgroundResource(R.drawable.button_orange_white_border);
            tv_distanz.setTextAppearance(activity, R.style.button_orange_text);
            tv_bottomright.setText("km");

            if (speed) {
              dauer_speed_graph.setVisibility(View.GONE);
              dauer_tempo_graph.setVisibility(View.GONE);
              distanz_speed_graph.setVisibility(View.VISIBLE);
              distanz_tempo_graph.setVisibility(View.GONE);
            }
            else {
              dauer_speed_graph.setVisibility(View.GONE);
              dauer_tempo_graph.setVisibility(View.GONE);
              distanz_speed_graph.setVisibility(View.GONE);
              distanz_tempo_graph.setVisibility(View.VISIBLE);
            }
          }
        });
      }
      return v;
    }
    /**
     * Turns the breadcrumbs of this tracking into four point series with the same points. Speed
     * and tempo are computed per kept segment, and the x values are the running duration or the
     * running distance.
     */
    private void loadData4() {
      Uri breadcrumbsUri = Uri.withAppendedPath(BreadcrumbItem.CONTENT_URI, "allBreadcrumbsForTracking/" + tracking.getId());
      Cursor cursor = activity.managedQuery(breadcrumbsUri, null, null, null, null);
      int count = cursor.getCount();

      GraphView.GraphViewData[] tmp_dauer_speed = new GraphView.GraphViewData[count];
      GraphView.GraphViewData[] tmp_dauer_tempo = new GraphView.GraphViewData[count];
      GraphView.GraphViewData[] tmp_distanz_speed = new GraphView.GraphViewData[count];
      GraphView.GraphViewData[] tmp_distanz_tempo = new GraphView.GraphViewData[count];

      int index = 0;
      double lastDistanz = 0;
      double lastDauer = 0;
      int lastStep = 0;
      // Rows are read in provider order. distanz and dauer are treated as running totals, since
      // each kept point uses its difference from the previously kept one.
      while (cursor.moveToNext()) {
        double curDistanz = cursor.getDouble(cursor.getColumnIndex("distanz"));
        double curDauer = cursor.getDouble(cursor.getColumnIndex("dauer"));

        // nur alle 50 m einen Messpunkt aufnehmen
        if ((int) curDistanz / 50 > lastStep) {
          // A row is kept only when it enters a new 50 m bucket, so rows before the first 50 m are
          // never kept. When the distance skips buckets, one point covers the whole jump: from a
          // point kept at 50 m straight to 160 m gives a segment of 110 m.
          lastStep = (int) curDistanz / 50;
          double distanz = curDistanz - lastDistanz;
          double dauer = curDauer - lastDauer;
          lastDistanz = curDistanz;
          lastDauer = curDauer;

          // The factors turn metres per second into km/h. Example: 50 m in 15 s gives 50 / 15 *
          // 3600 / 1000 = 12 km/h.
          double speed;
          if (distanz != 0 && dauer != 0)
            speed = distanz / dauer * 3600 / 1000;
          else
            speed = 0;

          // Minutes per km. For the same 50 m in 15 s: 15 / 50 * 1000 / 60 = 5 min/km. A zero
          // distance or zero duration yields 0 instead of a division by zero.
          double tempo;
          if (distanz != 0 && dauer != 0)
            tempo = dauer / distanz * 1000 / 60;
          else
            tempo = 0;

          // The x values are minutes for the duration graphs and kilometres for the distance
          // graphs; the label buttons show the matching units.
          tmp_dauer_speed[index] = new GraphView.GraphViewData(curDauer / 60, speed);
          tmp_dauer_tempo[index] = new GraphView.GraphViewData(curDauer / 60, tempo);
          tmp_distanz_speed[index] = new GraphView.GraphViewData(curDistanz / 1000, speed);
          tmp_distanz_tempo[index] = new GraphView.GraphViewData(curDistanz / 1000, tempo);
          index++;
        }
      }

      // Only the first index slots were filled, so the series get arrays of exactly that length.
      // With no kept rows every series is empty.
      GraphView.GraphViewData[] dauer_speed = new GraphView.GraphViewData[index];
      GraphView.GraphViewData[] dauer_tempo = new GraphView.GraphViewData[index];
      GraphView.GraphViewData[] distanz_speed = new GraphView.GraphViewData[index];
      GraphView.GraphViewData[] distanz_tempo = new GraphView.GraphViewData[index];

      for (int i = 0; i < index; i++) {
        dauer_speed[i] = tmp_dauer_speed[i];
        dauer_tempo[i] = tmp_dauer_tempo[i];
        distanz_speed[i] = tmp_distanz_speed[i];
        distanz_tempo[i] = tmp_distanz_tempo[i];
      }

      // Each graph is created hidden with an empty title, and createView4 decides which one to
      // show.
      this.dauer_speed_graph = new LineGraphView(activity, "");
      this.dauer_speed_graph.setDrawBackground(true);
      this.dauer_speed_graph.addSeries(new GraphView.GraphViewSeries(dauer_speed));
      this.dauer_speed_graph.setVisibility(View.GONE);
      this.dauer_tempo_graph = new LineGraphView(activity, "");
      this.dauer_tempo_graph.setDrawBackground(true);
      this.dauer_tempo_graph.addSeries(new GraphView.GraphViewSeries(dauer_tempo));
      this.dauer_tempo_graph.setVisibility(View.GONE);
      this.distanz_speed_graph = new LineGraphView(activity, "");
      this.distanz_speed_graph.setDrawBackground(true);
      this.distanz_speed_graph.addSeries(new GraphView.GraphViewSeries(distanz_speed));
      this.distanz_speed_graph.setVisibility(View.GONE);
      this.distanz_tempo_graph = new LineGraphView(activity, "");
      this.distanz_tempo_graph.setDrawBackground(true);
      this.distanz_tempo_graph.addSeries(new GraphView.GraphViewSeries(distanz_tempo));
      this.distanz_tempo_graph.setVisibility(View.GONE);

      ll_graph.addView(this.dauer_speed_graph);
      ll_graph.addView(this.dauer_tempo_graph);
      ll_graph.addView(this.distanz_speed_graph);
      ll_graph.addView(this.distanz_tempo_graph);
    }

    private LayoutInflater inflater_frame5;
    /**
     * The inflater is kept because Frame5Adapter.getView inflates its rows with it.
     */
    private View createView5(LayoutInflater inflater, ViewGroup container) {
      inflater_frame5 = inflater;
      View v = inflater.inflate(R.layout.layout_tracking_result_frame5, container, false);
      ListView list = (ListView)v.findViewById(R.id.listView_tracking_result_km_stats);
      TextView emptylist = (TextView)v.findViewById(R.id.textView_tracking_result_km_empty);

      ArrayList<Row> data = loadData5();
      ListAdapter adapter = new Frame5Adapter(data);
      list.setAdapter(adapter);

      // The empty hint is shown instead of list rows when the tracking has no kilometre rows.
      if (data == null || data.isEmpty()) {
        emptylist.setVisibility(View.VISIBLE);
      } else {
        emptylist.setVisibility(View.GONE);
      }
      return v;
    }

    /**
     * Turns each kilometre row into a Row with its distance and preformatted speed and tempo
     * strings, in provider order.
     */
    private ArrayList<Row> loadData5() {
      Uri kmsUri = Uri.withAppendedPath(KmItem.CONTENT_URI, "allKmsForTracking/" + tracking.getId());
      Cursor cursor = activity.managedQuery(kmsUri, null, null, null, null);

      ArrayList<Row> ret = new ArrayList<Row>();
      while (cursor.moveToNext()) {
        int distanz = cursor.getInt(cursor.getColumnIndex("distanz"));
        double speed = cursor.getDouble(cursor.getColumnIndex("speed"));
        double tempo = cursor.getDouble(cursor.getColumnIndex("tempo"));
        String strSpeed = String.format("%.02f km/h", speed);
        String strTempo;

        Time time = new Time(Time.TIMEZONE_UTC);
        // Tempo is seconds per km, split in UTC with hours folded into minutes, as on the averages
        // page; 330 s gives "05:30 min/km".
        time.set((long) (tempo * 1000));
        strTempo = String.format("%02d:%02d min/km", time.hour * 60 + time.minute, time.second);

        ret.add(new Row(distanz, strSpeed, strTempo));
      }


      return ret;
    }

    /**
     * List adapter over the Rows from loadData5, used for position and item lookup by the split
     * list.
     */
    protected class Frame5Adapter extends BaseAdapter {
      private List<Row> mData;

      public Frame5Adapter(List<Row> data) {
        mData = data;
      }

      public int getCount() {
        return mData.size();
      }

      public Row getItem(int position) {
        return mData.get(position);
      }

      public long getItemId(int position) {
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and fills its three fields from the Row at that position;
        // convertView is not reused.
        View v = inflater_frame5.inflate(R.layout.layout_tracking_result_frame5_row, parent, false);

        TextView km = (TextView)v.findViewById(R.id.textView_tracking_result_km_stats_field_km);
        TextView speed = (TextView)v.findViewById(R.id.textView_tracking_result_km_stats_field_speed);
        TextView tempo = (TextView)v.findViewById(R.id.textView_tracking_result_km_stats_field_tempo);

        km.setText(String.valueOf(this.getItem(position).getKm()));
        speed.setText(this.getItem(position).getSpeed());
        tempo.setText(this.getItem(position).getTempo());

        return v;
      }
    }

    /**
     * One split table entry: the kilometre value as an int and speed and tempo as already
     * formatted text.
     */
    protected class Row {
      private int km;
      private String speed;
      private String tempo;

      public Row(int km, String speed, String tempo) {
        this.km = km;
        this.speed = speed;
        this.tempo = tempo;
      }

      public int getKm() {
        return this.km;
      }

      public String getSpeed() {
        return this.speed;
      }

      public String getTempo() {
        return this.tempo;
      }
    }
  }
}
