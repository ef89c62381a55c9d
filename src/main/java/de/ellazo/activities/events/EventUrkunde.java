/*
 * Shows a runner's result for one event as a certificate screen: the fragment reads an event id
 * and a JSON result string from its arguments, looks the event up in the application object and
 * fills a column of text rows from the result. Three buttons lead on from there: one downloads the
 * certificate image in a GetUrkunde task, stores it as the private file "urkunde" and shows it in
 * an ImageView; one opens the full results fragment on the tab stack; one builds share texts and
 * opens a ShareDialog. The result object set in onCreateView is read by all three button handlers,
 * and the progress dialog stays open while a counter of unmatched show calls is above zero.
 */
package de.ellazo.activities.events;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.EllaZoApplication;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.activities.util.ShareDialog;
import de.ellazo.data.Event;
import de.ellazo.utils.tinyurl.TinyURL;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUrkunde extends Fragment {
    /* Tab Infos */
    public final static String TITLE = "Event";
    public final static String ID = "EventUrkunde";
    private View mainview;
    private Event event;
    /**
     * Parsed participant result, set in onCreateView from the "result" argument and read later by
     * the button handlers and the share task.
     */
    private JSONObject result;
    /**
     * Number of showProgressDialog(true) calls not yet matched by a false call; the dialog is
     * visible while it is above zero.
     */
    private int dialog_count;
    private ProgressDialog dialog;

    /**
     * Static ContentFragment
     */
    public static EventUrkunde newInstance() {
        // Only "id" and "title" are put here; the caller adds "eventid" and "result" to the same
        // bundle before the view is created.
        EventUrkunde fragment = new EventUrkunde();

        Bundle args = new Bundle();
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
        mainview = inflater.inflate(R.layout.layout_events_urkunde, container, false);

        // getLong returns 0 if "eventid" was never put, and that id is then passed to
        // getEventWithID.
        Bundle extras = getArguments();
        long eventid = extras.getLong("eventid");
        event = ((EllaZoApplication) getActivity().getApplication()).getEventWithID(eventid);
        TextView subtitle = (TextView) findViewById(R.id.textView_events_urkunde_lauf);
        subtitle.setText(String.format("Sie haben erfolgreich am %s teilgenommen", event.getTitle()));

        LinearLayout infoContainer = (LinearLayout) findViewById(R.id.linearLayout_events_urkunde_infos);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 0, 10, 0);
        // Rows are added in this order; if a key is missing or has the wrong type, the
        // JSONException ends the block, so the rows before it stay and the rest are left out.
        try {
            result = new JSONObject(extras.getString("result"));
            infoContainer.addView(getTV(String.format("Gesamtplatzierung: %d", result.getInt("place"))), layoutParams);
            infoContainer.addView(getTV(String.format("Lauf: %s", result.getString("raceTitle"))), layoutParams);
            infoContainer.addView(getTV(String.format("Altersklasse: %s", result.getString("ageGroup"))), layoutParams);
            infoContainer.addView(getTV(String.format("Platz: %d", result.getInt("placeAgeGroup"))), layoutParams);
            // Both times arrive as whole seconds and are shown as hh:mm:ss through getFT, e.g.
            // 3725 becomes "01:02:05".
            infoContainer.addView(getTV(String.format("Zeit (netto): %s Stunden", getFT(result.getLong("finishTimeNetSeconds")))), layoutParams);
            infoContainer.addView(getTV(String.format("Zeit (brutto): %s Stunden", getFT(result.getLong("finishTimeGrossSeconds")))), layoutParams);

        } catch (JSONException e) {
        }

        Button urkunde = (Button) findViewById(R.id.button_events_urkunde_getUrkunde);
        Button alle = (Button) findViewById(R.id.button_events_urkunde_alleErgebnisse);
        Button share = (Button) findViewById(R.id.button_events_urkunde_share);

        urkunde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both ids are read when the button is clicked; if either key is missing, the
                    // click starts no download.
                    loadUrkunde(result.getString("idMeeting"), result.getString("idParticipant"));
                } catch (JSONException e) {
                }
            }
        });
        alle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bundle made by EventResults.newInstance is filled in place; title and id
                // override its defaults, and the id includes the event id so each event's results
                // page gets a distinct id.
                Fragment fragment = EventResults.newInstance();
                fragment.getArguments().putLong("eventid", event.getId());
                fragment.getArguments().putString("title", event.getTitle() + " - Ergebnisse");
                fragment.getArguments().putString("id", "EventErgebnisse_" + event.getId());

                Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"),
                        fragment.getArguments().getString("id"),
                        fragment, true);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the links are shortened off the UI thread, which a network call would freeze
                new AsyncTask<Void, Void, String[]>() {
                    @Override
                    protected String[] doInBackground(Void... params) {
                        return new String[] { TinyURL.getShortURL(event.getLink()),
                                TinyURL.getShortURL("https://market.android.com/details?id=de.ellazo") };
                    }

                    @Override
                    protected void onPostExecute(String[] urls) {
                        // If the fragment was detached while the links were loading, getActivity()
                        // is null and no dialog is built.
                        if (getActivity() == null)
                            return;
                        try {
                            String url = urls[0];
                            String appurl = urls[1];
                            // The subject uses the result's meetingTitle, while the message texts
                            // below use the event's own title.
                            String subject = String.format("Mein Ergebnis beim %s", result.getString("meetingTitle"));
                            String longMessage = String.format("Mein Ergebnis beim %s: %s, %s. Platz, %sh\n\n%s\n\nvia Ellazo Laufsport App\n%s",
                                    event.getTitle(),
                                    result.getString("raceTitle"),
                                    result.getString("place"),
                                    getFT(result.getLong("finishTimeNetSeconds")),
                                    url, appurl);
                            // Unlike the long message, this text carries only the event link and a
                            // hashtag, not the app link.
                            String twitterMessage = String.format("Mein Ergebnis beim %s: %s, %s. Platz, %sh #EllaZo %s",
                                    event.getTitle(),
                                    result.getString("raceTitle"),
                                    result.getString("place"),
                                    getFT(result.getLong("finishTimeNetSeconds")),
                                    url);
                            String plainMessage = String.format("Mein Ergebnis beim %s: %s, %s. Platz, %sh %s",
                                    event.getTitle(),
                                    result.getString("raceTitle"),
                                    result.getString("place"),
                                    getFT(result.getLong("finishTimeNetSeconds")),
                                    url);
                            // Structured post passed to ShareDialog as a JSON string: name,
                            // caption, link, description and a media array with one image entry;
                            // if a put fails, the object is passed with the fields set so far.
                            JSONObject jsonSP = new JSONObject();
                            try {
                                jsonSP.put("name", String.format("Mein Ergebnis beim %s", event.getTitle()));
                                jsonSP.put("caption", "via EllaZo Laufsport - Android App");
                                jsonSP.put("href", url);
                                jsonSP.put("description", String.format("Gesamt: %s. Platz | Lauf: %s | Altersklasse: %s | Zeit (netto): %s",
                                        result.getString("place"),
                                        result.getString("raceTitle"),
                                        result.getString("ageGroup"),
                                        getFT(result.getLong("finishTimeNetSeconds"))));
                                JSONObject image = new JSONObject();
                                image.put("type", "image");
                                image.put("src", "http://content.example/images/icons/sps_laufsport_app_icon.png");
                                image.put("href", url);
                                JSONArray media = new JSONArray();
                                media.put(image);
                                jsonSP.put("media", media);
                            } catch (JSONException e) {
                            }

                            // Arguments after the activity are the dialog title, subject, long
                            // text, short text, the JSON post and the plain text.
                            ShareDialog share = new ShareDialog(getActivity(), "Mein Ergebnis teilen", subject, longMessage, twitterMessage, jsonSP.toString(), plainMessage);
                            share.show();
                        } catch (JSONException e) {
                        }
                    }
                }.execute();
            }
        });
        return mainview;
    }

    /**
     * Searches only the inflated layout, so it works only after onCreateView has set mainview.
     */
    private View findViewById(int id) {
        return mainview.findViewById(id);
    }

    /**
     * The size is given in sp, so the rows follow the user's font scale setting.
     */
    private TextView getTV(String string) {
        TextView ret = new TextView(getActivity());
        ret.setText(string);
        ret.setTextColor(getResources().getColor(R.color.gray));
        ret.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        ret.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return ret;
    }

    /**
     * Splits whole seconds into hours, minutes and seconds: 3725 gives 1 hour, 125 left, 2
     * minutes, 5 seconds, "01:02:05"; hours are not capped, so 90000 gives "25:00:00".
     */
    private String getFT(long time) {
        long hours = time / 3600;
        time = time % 3600;
        long minutes = time / 60;
        time = time % 60;
        long seconds = time % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * A new task is made on each click because an AsyncTask instance can be executed only once.
     */
    private void loadUrkunde(String idMeeting, String idParticipant) {
        GetUrkunde getU = new GetUrkunde();
        getU.execute(idMeeting, idParticipant);
    }

    /**
     * Reads the file written by loadPicture; if it does not exist, because the download failed or
     * saved nothing, the FileNotFoundException is caught and no image appears.
     */
    protected void showUrkunde() {
        ImageView urkunde;

        try {
            urkunde = (ImageView) findViewById(R.id.image_urkunde_content);

            Drawable drawable = Drawable.createFromStream(getActivity().openFileInput("urkunde"), "urkunde");
            // Bounds are set to the image's own size before it is handed to the ImageView.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            urkunde.setImageDrawable(drawable);
            urkunde.setVisibility(View.VISIBLE);

            urkunde.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the shown certificate hides it again; a later download shows it
                    // anew.
                    urkunde.setVisibility(View.GONE);
                }
            });
        } catch (FileNotFoundException e) {
        }
    }

    /**
     * Runs in three steps: onPreExecute on the UI thread clears the old file and raises the
     * progress count, doInBackground downloads and stores the image, and onPostExecute shows it
     * and lowers the count.
     */
    private class GetUrkunde extends AsyncTask<String, Void, Void> {
        // the app's context: the fragment may leave while the certificate loads
        private Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            context = getActivity().getApplicationContext();
            // a certificate saved before, maybe of another event, must not be shown if this download fails
            context.deleteFile("urkunde");
            // Matched by showProgressDialog(false) in onPostExecute.
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(String... params) {
            // The URL carries the meeting id and participant id as path parts and asks for an
            // image 800 pixels wide.
            loadPicture(String.format(EllaZoApplication.BASEURL_MIKA_ROOT + "api-sps/meetinginfo/certificate/%s/%s/jpg?width=800", params[0], params[1]));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (getActivity() == null)
                return;

            // The image is shown before the dialog is dismissed, so the spinner covers the file
            // read.
            showUrkunde();

            showProgressDialog(false);
        }

        /**
         * Opens the HTTPS URL and reads its header fields, which sends the request; only when the
         * response carries a Location header is that address fetched and decoded, otherwise
         * nothing is saved.
         */
        private void loadPicture(String strUrl) {

            HttpsURLConnection httpsCon = null;
            HttpURLConnection httpCon = null;
            InputStream in = null;
            OutputStream out = null;
            URL url;

            try {
                url = new URL(strUrl);
                httpsCon = (HttpsURLConnection) url.openConnection();
                Map<String, List<String>> fields = httpsCon.getHeaderFields();
                // The certificate image is served from the redirect target
                if (fields.containsKey("Location")) {
                    // Only the first Location value is used.
                    String loc = fields.get("Location").get(0);
                    URL locationUrl = new URL(loc);
                    httpCon = (HttpURLConnection) locationUrl.openConnection();
                    in = new BufferedInputStream(httpCon.getInputStream());
                    Bitmap bitmapOrg = BitmapFactory.decodeStream(in);
                    // an answer that is no image saves no file, so nothing is shown
                    if (bitmapOrg != null) {
                        out = context.openFileOutput("urkunde", Context.MODE_PRIVATE);
                        // The bitmap is re-encoded as JPEG at quality 40 on the 0 to 100 scale
                        // before it is stored.
                        bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 40, out);
                    }
                }
            } catch (ClientProtocolException e) {

            } catch (IOException e) {

            } finally {
                // Each opened resource is released on its own guard, so a failure closing one does
                // not skip the rest; flush comes first so buffered bytes reach the file.
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (httpsCon != null) {
                    httpsCon.disconnect();
                }
                if (httpCon != null) {
                    httpCon.disconnect();
                }
            }
        }
    }

    /**
     * The dialog is created lazily on the first call with the current activity; two show calls
     * then one hide leave the count at 1 and the spinner open, and the second hide brings it to 0
     * and dismisses it.
     */
    private void showProgressDialog(boolean show) {
        if (dialog == null) {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getResources().getString(R.string.progress_pleasewait));
            dialog.setIndeterminate(true);
        }
        if (show) {
            dialog_count++;
        } else {
            dialog_count--;
        }
        if (dialog_count > 0) {
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }
}
