package de.ellazo.activities.tracking;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import de.ellazo.R;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.Tracking;
import de.ellazo.data.db.BreadcrumbItem;
import de.ellazo.data.db.KmItem;
import de.ellazo.utils.map.Km;
import de.ellazo.utils.map.KmPinOverlay;
import de.ellazo.utils.map.PathOverlay;
import de.ellazo.utils.tracking.MyLongpressMapView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

public class ManTracking2 extends Fragment implements MyLongpressMapView.OnLongpressListener, Tabbar.Keylistener {

    public static final String ID    = "ManTracking2";
    public static final String TITLE = "Trainingseinheit speichern";

    private View mainview;

    private MyLongpressMapView  map;
    private MyLocationOverlay   myLocOverlay;

    private PathOverlay         pathOverlay;

    private PinOverlay          pinOverlay;
    private ArrayList<GeoPoint> points;

    private KmPinOverlay        kmPinOverlay;

    private int                 mYear;
    private int                 mDay;
    private int                 mMonth;
    private int                 mKm;
    private int                 mM;
    private int                 mHH;
    private int                 mMM;
    private int                 mSS;

    private double              lastDistanz;
    private GeoPoint            prevLocation;
    private ContentObserver     kmsObserver;
    private KmQueryHandler queryHandler;

    private Tracking            tracking;

    public static ManTracking2 newInstance() {
        ManTracking2 f = new ManTracking2();

        Bundle args = new Bundle();
        args.putString("id", ID);
        args.putString("title", TITLE);
        f.setArguments(args);
        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queryHandler = new KmQueryHandler(getActivity().getContentResolver());
        points = new ArrayList<GeoPoint>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainview = inflater.inflate(R.layout.layout_tracking_man2, container, false);
        Tabbar.controller.keylistener = this;

        Bundle extras = getArguments();
        if (extras != null) {
            mDay = extras.getInt("MANTRACKING_DAY");
            mMonth = extras.getInt("MANTRACKING_MONTH");
            mYear = extras.getInt("MANTRACKING_YEAR");
            mKm = extras.getInt("MANTRACKING_KM");
            mM = extras.getInt("MANTRACKING_M");
            mHH = extras.getInt("MANTRACKING_HH");
            mMM = extras.getInt("MANTRACKING_MM");
            mSS = extras.getInt("MANTRACKING_SS");
        }

        // The tracking is created with the first view, before any pin or kilometre marker can refer
        // to its id; a view built again on the way back keeps it with the pins.
        if(tracking == null)
            tracking = Tracking.startNewTracking(getActivity());

        initializeUI();
        return mainview;
    }

    private View findViewById(int id) {
        return mainview.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMyLocOverlay().enableMyLocation();
        getMapView().invalidate();
    }

    @Override
    public void onPause() {
        super.onPause();
        getMyLocOverlay().disableMyLocation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Clears the host MapActivity's private mMapView field by reflection after the map
            // view is torn down; any failure is only logged.
            Field mMapViewField = MapActivity.class.getDeclaredField("mMapView");
            if(mMapViewField != null) {
                mMapViewField.setAccessible(true);
                mMapViewField.set(getActivity(), null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        Tabbar.controller.keylistener = null;
        // The next view brings its own map, with its own location overlay.
        map = null;
        myLocOverlay = null;

        ContentResolver resolver = getActivity().getContentResolver();
        resolver.unregisterContentObserver(kmsObserver);

    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back first removes the most recent pin and its path point, and only leaves the screen
        // once no pins remain; prevLocation, lastDistanz, the km rows and the drawn km markers go back
        // to the pins left.
        if(points.isEmpty()) {
            Tabbar.controller.goBack();
        } else {
            GeoPoint lastPoint = points.get(points.size() - 1);
            pathOverlay.removePoint(lastPoint);
            // Removes by equality, so the first equal GeoPoint is removed if the same point was
            // pressed twice.
            points.remove(lastPoint);
            pinOverlay.removeLastOverlay();
            prevLocation = points.isEmpty() ? null : points.get(points.size() - 1);
            // The leg is measured as insertKmPoints measured it, from the removed pin back.
            float[] leg = new float[1];
            if(prevLocation != null)
                Location.distanceBetween(lastPoint.getLatitudeE6() / 1E6, lastPoint.getLongitudeE6() / 1E6,
                        prevLocation.getLatitudeE6() / 1E6, prevLocation.getLongitudeE6() / 1E6, leg);
            lastDistanz -= leg[0];
            int lastKm = (int)(lastDistanz / 1000);
            queryHandler.startDelete(0, null, KmItem.CONTENT_URI, "tracking_id = ? AND distanz > ?",
                    new String[] { String.valueOf(tracking.getId()), String.valueOf(lastKm) });
            kmPinOverlay.removeKmPointsAfter(lastKm);
            getMapView().invalidate();
        }
        return true;
    }

    private void initializeUI() {
        // MAPVIEW
        getMapView().setBuiltInZoomControls(false);
        getMapView().displayZoomControls(false);
        getMapView().setClickable(true);

        // CURRENT POSITION
        getMapView().getOverlays().add(getMyLocOverlay());
        getMyLocOverlay().enableMyLocation();

        // PATH OVERLAY
        pathOverlay = new PathOverlay(getActivity());
        getMapView().getOverlays().add(pathOverlay);

        // PIN OVERLAY
        Drawable drawable = getResources().getDrawable(R.drawable.pin);
        pinOverlay = new PinOverlay(drawable, this);
        getMapView().getOverlays().add(pinOverlay);
        // Pins set before the view was built again are drawn on the new map.
        for(GeoPoint p : points) {
            pathOverlay.addPoint(p);
            pinOverlay.addOverlay(new OverlayItem(p, "", ""));
        }

        // KM OVERLAY
        kmPinOverlay = new KmPinOverlay(getActivity());
        map.getOverlays().add(kmPinOverlay);

        // CONTENT OBSERVER für Kmitem's
        kmsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfUpdate) {
                // Every row for this tracking is read again on each change and added again, so
                // earlier markers are passed to addKmPoint more than once; the cursor is closed once read.
                Uri kmsUri = Uri.withAppendedPath(KmItem.CONTENT_URI, "allKmsForTracking/" + tracking.getId());
                Cursor cursor = getActivity().getContentResolver().query(kmsUri, null, null, null, null);
                while(cursor.moveToNext()) {
                    double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                    double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
                    int km = cursor.getInt(cursor.getColumnIndex("distanz"));
                    // GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated;
                    // e.g. 48.137154 becomes 48137154.
                    kmPinOverlay.addKmPoint(new Km(new GeoPoint((int)(lat*1E6), (int)(lng*1E6)), km));
                }
                cursor.close();
            }
        };
        ContentResolver resolver = getActivity().getContentResolver();
        Uri kmsUri = Uri.withAppendedPath(KmItem.CONTENT_URI, "allKmsForTracking/" + tracking.getId());
        // Registered with notifyForDescendants true, so changes to sub-URIs of this tracking also
        // fire; it is unregistered in onDestroyView.
        resolver.registerContentObserver(kmsUri, true, kmsObserver);
        // Kilometre markers stored before the view was built again are drawn on the new map.
        kmsObserver.onChange(false);

        getMapView().invalidate();

        final FrameLayout overlay = (FrameLayout) findViewById(R.id.frameLayout_tracking_man_overlay);
        ImageView overlay_close_button = (ImageView) findViewById(R.id.imageView_tracking_man_closebutton);
        overlay_close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlay.setVisibility(View.GONE);
            }
        });

        TextView weiter = (TextView) findViewById(R.id.textView_tracking_man_weiter);
        weiter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Breadcrumbs einchecken; those of an earlier Weiter for this tracking are replaced.
        getActivity().getContentResolver().delete(BreadcrumbItem.CONTENT_URI, "tracking_id = ?",
                new String[] { String.valueOf(tracking.getId()) });
        double tmpDistanz = 0f;
        Location tmpLoc = null;
        // Each pin is stored as a breadcrumb in part 0 with the save time as timestamp, and
        // consecutive pins are summed as straight-line distances.
        for(GeoPoint p : points) {
            Location newLoc = new Location("self");
            newLoc.setLatitude(p.getLatitudeE6() / 1E6);
            newLoc.setLongitude(p.getLongitudeE6() / 1E6);

            ContentValues values = new ContentValues();
            values.put("lat", newLoc.getLatitude());
            values.put("lng", newLoc.getLongitude());
            values.put("timestamp", System.currentTimeMillis());
            values.put("part", 0);
            values.put("tracking_id", tracking.getId());
            getActivity().getContentResolver().insert(BreadcrumbItem.CONTENT_URI, values);

            if(tmpLoc == null) {
                tmpLoc = newLoc;
            } else {
                tmpDistanz += tmpLoc.distanceTo(newLoc);
                tmpLoc = newLoc;
            }
        }

        // kein Pfad = Strecke manuell
        if(tmpDistanz == 0f)
            tmpDistanz = (mKm * 1000) + mM;
        // Duration in seconds; e.g. 0:45:30 gives 2730 s.
        double dauer = (mHH * 3600) + (mMM * 60) + mSS;

        // Letzte Daten speichern
        tracking.setIsManuell(1);
        tracking.setDauer((long)dauer);
        tracking.setDistanz((long) tmpDistanz);
        // Metres per second times 3.6 gives km/h; e.g. 5300 m in 2730 s is about 7.0 km/h.
        tracking.setSpeed_avg(tmpDistanz / dauer * 3600 / 1000);
        // Seconds per kilometre; e.g. 2730 s for 5300 m is about 515 s/km. A zero distance or
        // duration yields infinity or NaN here.
        tracking.setTempo_avg(dauer / tmpDistanz * 1000);
        SharedPreferences pref = getActivity().getSharedPreferences("kal_pref", Context.MODE_PRIVATE);
        int gewicht = pref.getInt("kal_gewicht", 80);
        // Kilocalories as weight in kg times distance in km, with 80 kg when no weight is stored;
        // e.g. 80 kg over 5.3 km gives 424.
        tracking.setKcal(gewicht * tmpDistanz / 1000);
        // The deprecated Date constructor takes year minus 1900 and a zero-based month, so mMonth
        // must already be zero-based.
        tracking.setFinish_date(new Date(mYear-1900,mMonth,mDay));
        tracking.save(getActivity());

        // Trackingsave öffnen, ohne stepid
        Fragment fragment = TrackingSave.newInstance();
        // The id is added to the new fragment's argument bundle before it is shown, where
        // TrackingSave reads it in onCreateView.
        fragment.getArguments().putLong("trackingid", tracking.getId());
        Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"),
                fragment.getArguments().getString("id"), fragment, true);
    }

    private MyLongpressMapView getMapView() {
        if(map == null) {
            map = (MyLongpressMapView)findViewById(R.id.mapview_tracking_man);
            map.setOnLongpressListener(this);
        }
        return map;
    }

    private MyLocationOverlay getMyLocOverlay() {
        if(myLocOverlay == null) {
            final MapView mapView = getMapView();
            final MyLocationOverlay overlay = myLocOverlay = new MyLocationOverlay(getActivity(), mapView);
            // On the first location fix the map centres on the user at zoom 19, once only.
            myLocOverlay.runOnFirstFix(new Runnable() {
                public void run() {
                    mapView.getController().animateTo(overlay.getMyLocation());
                    mapView.getController().setZoom(19);
                }
            });
        }
        return myLocOverlay;
    }

    private static class PinOverlay extends ItemizedOverlay<OverlayItem> {
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        private ManTracking2           manTracking2;

        public PinOverlay(Drawable defaultMarker, ManTracking2 manTracking2) {
            // The pin's bottom centre is anchored at the point; populate() is called even when
            // empty so the overlay is usable before any item exists.
            super(boundCenterBottom(defaultMarker));
            populate();
            this.manTracking2 = manTracking2;
        }

        public void addOverlay(OverlayItem overlay) {
            mOverlays.add(overlay);
            // Resets the focus index after the item list changes, so ItemizedOverlay does not hold
            // on to an index that may no longer exist.
            setLastFocusedIndex(-1);
            populate();
        }

        public void removeLastOverlay() {
            if(!mOverlays.isEmpty()) {
                mOverlays.remove(mOverlays.size() - 1);
                setLastFocusedIndex(-1);
                populate();
            }
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

        /*
         * Hittest auf der Fläche der Pin-Grafik, deren untere Spitze auf dem
         * Kartenpunkt liegt
         */
        @Override
        protected boolean hitTest(OverlayItem overlayItem, Drawable drawable, int x, int y) {

            // Punkt des ausgewählten Items
            GeoPoint gpoint = overlayItem.getPoint();

            // Über die Projektion der MapView den Item-Punkt in einen Bild-Punkt
            // umrechnen
            Point point = manTracking2.map.getProjection().toPixels(gpoint, null);

            // Stellt sicher, dass der Bild-Punkt nicht null ist
            if(point == null) {
                return false;
            }

            // Boundaries des Marker-Bildes so versetzen, dass der Punkt
            // unten mittig im Bild liegt
            Rect rect = drawable.getBounds();

            // The hit box matches the boundCenterBottom anchor: the full marker width centred on
            // x, extending the marker height above the point.
            int newLeft = point.x - rect.width() / 2;
            int newRight = point.x + rect.width() / 2;
            int newTop = point.y - rect.height();
            int newBottom = point.y;

            Rect dim = new Rect(newLeft, newTop, newRight, newBottom);

            // Prüfe, ob die Fläche des Items getroffen wurde
            return dim.contains(x, y);
        }
    }

    @Override
    public void onLongpress(MapView view, final GeoPoint location) {
        pathOverlay.addPoint(location);
        points.add(location);
        OverlayItem overlayitem = new OverlayItem(location, "", "");
        pinOverlay.addOverlay(overlayitem);
        getMapView().postInvalidate();

        // The first pin only sets prevLocation; kilometre marks need a segment between two pins.
        if(prevLocation != null && location != null) {
            insertKmPoints(prevLocation, location);
        }
        prevLocation = location;
    }

    private void insertKmPoints(GeoPoint lastPoint, GeoPoint point) {
        Location lastLocation = new Location("ManTracking2");
        lastLocation.setLatitude(lastPoint.getLatitudeE6() / 1E6);
        lastLocation.setLongitude(lastPoint.getLongitudeE6() / 1E6);
        Location location = new Location("ManTracking2");
        location.setLatitude(point.getLatitudeE6() / 1E6);
        location.setLongitude(point.getLongitudeE6() / 1E6);

        // lastDistanz is the path length in metres before this segment; e.g. 2350 m gives lastKm
        // 2, so the next marker due is km 3.
        int lastKm = (int)(lastDistanz / 1000);

        double partDistanz = location.distanceTo(lastLocation);
        double distanz = lastDistanz + partDistanz;
        // Number of whole-kilometre marks crossed by this segment; e.g. 2350 m plus 1900 m gives
        // 4250 m, so km = 4 - 2 = 2 and markers 3 and 4 are inserted.
        int km = ((int)(distanz / 1000)) - lastKm;

        int from = lastKm + 1;
        int to = ((int)(distanz / 1000));

        if(km >= 1) { // wenn wir minimum ein Punkt einfügen müssen
            /*
             * Wir haben in jedem Fall einen Vektor, per Richtungsund Betragsangabe.
             * Wir gehen von der Annahme aus, dass die GPS Position geradlinig zwischen X0 und
             * XN liegt damit
             * ist die Berechnung recht einfach.
             * X = (V0->VN)
             * Vnew = (Vold->V0)+X0
             * Also einfacher Vektoradition mit dem Ursprungsvektor
             * 
             * Nötig:
             * - Richtung des Vektors (hier in rad)
             * - Betrag des Vektors
             * - Einheitsvektoren x und y (cos / sin der Richtung)
             * 
             * Wir können die einzelnen Vektoren gleich über die cos/sin Funktion initialisieren.
             */
            /**
             * Achtung: Die Richtung des Vektors in POSITIVE XREICHTUNG ist als 0° bzw 0rad festgelegt.
             */

            // Werte des (0 -> N) Vektors
            double x0_pos = lastLocation.getLongitude();
            double y0_pos = lastLocation.getLatitude();
            double xN_pos = location.getLongitude();
            double yN_pos = location.getLatitude();

            // Werte des (N0) Vektors
            double xN0_pos = xN_pos - x0_pos;
            double yN0_pos = yN_pos - y0_pos;

            // X-Reichtung = 0 Rad
            double winkel_pos = Math.atan2(yN0_pos, xN0_pos);

            // Betrag = r
            double r_pos = Math.sqrt(Math.pow(xN0_pos, 2) + Math.pow(yN0_pos, 2));

            double cos_pos = Math.cos(winkel_pos);
            double sin_pos = Math.sin(winkel_pos);

            for(int i = from; i <= to; i++) {

                // Fasse alle Faktoren zusammen
                double r = (i * 1000 - lastDistanz) * r_pos / partDistanz;

                // Interpolates linearly in plain longitude/latitude degrees, so marker positions
                // only approximate the true distance along the segment.
                double x = x0_pos + r * cos_pos;
                double y = y0_pos + r * sin_pos;

                ContentValues values = new ContentValues();
                values.put("tracking_id", tracking.getId());
                values.put("lat", y);
                values.put("lng", x);
                values.put("speed", 0);
                values.put("tempo", 0);
                values.put("distanz", i);
                values.put("dauer", 0);
                // Inserts are asynchronous and their results are ignored; the markers reach the
                // map only via kmsObserver once the provider notifies.
                queryHandler.startInsert(0, null, KmItem.CONTENT_URI, values);
            }
        }

        // Zwischenspeicher aktualisieren
        lastDistanz = distanz;
    }

    private static class KmQueryHandler extends AsyncQueryHandler {
        public KmQueryHandler(ContentResolver cr) {
            super(cr);
        }
    }
}
