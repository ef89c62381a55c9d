/*
 * Shows one running event in a support-library Fragment. It fetches the Event from the application
 * by the "eventid" argument, wires the buttons that open sibling screens, and fills the
 * description, picture and button states from that object. When the event's details are not loaded
 * yet, EventXMLParser fetches its XML in the background, writes the fields into the same shared
 * Event and then reruns updateUI. When the "mika_pref" preferences mark a login, MyResultLoader
 * posts the stored account to a results service and hands the entry for this meeting back through
 * setResult. Both tasks share one progress dialog through a pending-load counter, and the result
 * is read only when the results button is clicked, so it may arrive after the screen is drawn.
 */
package de.ellazo.activities.events;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.ellazo.R;
import de.ellazo.EllaZoApplication;
import de.ellazo.activities.mika.MikaEventRegistrationFirstStep;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.activities.util.ShareDialog;
import de.ellazo.data.Event;
import de.ellazo.data.Race;
import de.ellazo.utils.tinyurl.TinyURL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;

/**
 * Screen fragment whose displayed state lives in the shared Event; result holds this user's own
 * result entry once MyResultLoader finds it and stays null otherwise.
 */
public class EventDetail extends Fragment
{
    /**
     * Stored under "id" and "title" by newInstance; the sibling screens opened here instead get
     * ids of the form class name, underscore, event id, so event 42 gives for example
     * "EventInfo_42".
     */
    public static final String ID = "EventDetail";
    public static final String TITLE = "Event";
    /**
     * Set on the UI thread by setResult; the results click handler checks it only at click time,
     * choosing the user's certificate screen when non-null and the full results list when null.
     */
    private JSONObject result;
    /**
     * Root of the inflated layout; every findViewById call here searches only inside it, so it
     * must be set before initializeUI runs.
     */
    private View mainview;
    /**
     * Created lazily on the first showProgressDialog call and then reused by both background
     * loads.
     */
    private ProgressDialog dialog;
    /**
     * Number of loads still running; raised and lowered only through showProgressDialog.
     */
    private int dialog_count;
    /**
     * The Event object held by the application; the parser writes its details into this same
     * object, so updateUI sees them after the load without any copying back.
     */
    private Event event;

    /**
     * Creates the fragment with only "id" and "title" set; the caller must add a long "eventid" to
     * the arguments before the view is created, because Bundle.getLong gives 0 for a missing key.
     */
    public static EventDetail newInstance()
    {
        EventDetail f = new EventDetail();
        Bundle args = new Bundle();
        args.putString("id", ID);
        args.putString("title", TITLE);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate first: the local findViewById and everything after it depend on mainview being
        // set.
        mainview = inflater.inflate(R.layout.layout_event_detail, container, false);

        long eventid = this.getArguments().getLong("eventid");
        // The event is looked up by id in the application's store, so the application must already
        // hold an event with this id when the screen opens.
        event = ((EllaZoApplication)this.getActivity().getApplication()).getEventWithID(eventid);

        // initializeUI ends in updateUI, so the screen is first drawn from whatever the Event
        // already holds and redrawn once EventXMLParser finishes successfully.
        initializeUI();

        // Details are fetched only once per Event: the parser sets the loaded flag when the
        // closing event element is reached, so reopening the screen for an already loaded event
        // skips the network.
        if(!event.isDetailloaded())
        {
            loadEvent();
        }

        // The same preference file holds the login flag checked here and the account and password
        // that MyResultLoader reads later.
        SharedPreferences preferences = this.getActivity().getSharedPreferences("mika_pref", Context.MODE_PRIVATE);

        if(preferences.getBoolean("mika_haslogin", false) == true)
        {
            // Runs for any logged-in user, alongside the event load; both tasks raise the shared
            // dialog counter, so the dialog stays until the later one finishes.
            loadMyResult(event.getIdMeeting());
        }

        return mainview;
    }

    /**
     * Scopes view lookups to the inflated layout, since the support Fragment has no findViewById
     * of its own.
     */
    private View findViewById(int id)
    {
        return mainview.findViewById(id);
    }

    /**
     * Attaches the navigation, share and calendar handlers once per view, then sets enabled states
     * through updateUI. The anmeldung and tlist handlers attached here are the ones kept for
     * meeting events; for other events updateUI replaces them with dialogs that open external
     * links, because setOnClickListener keeps only the last listener.
     */
    private void initializeUI()
    {
        ImageButton ibutton;

        ibutton = (ImageButton) findViewById(R.id.button_eventdetail_info);
        ibutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each navigation handler builds the target fragment, adds eventid, a title with a
                // suffix and an id, and pushes it with the same Tabbar call; title and id are read
                // back from the arguments so the stack entry and the fragment agree.
                EventInfo newframent = EventInfo.newInstance();
                newframent.getArguments().putLong("eventid", event.getId());
                newframent.getArguments().putString("title", event.getTitle()+" - Infos");
                newframent.getArguments().putString("id", "EventInfo_"+event.getId());
                Tabbar.controller.replaceFragmentOnStack(newframent.getArguments().getString("title"), newframent.getArguments().getString("id"), newframent, true);
            }
        });

        ibutton = (ImageButton) findViewById(R.id.button_eventdetail_strecke);
        ibutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventMap newframent = EventMap.newInstance();
                newframent.getArguments().putLong("eventid", event.getId());
                newframent.getArguments().putString("title", event.getTitle()+" - Karte");
                newframent.getArguments().putString("id", "EventMap_"+event.getId());
                Tabbar.controller.replaceFragmentOnStack(newframent.getArguments().getString("title"), newframent.getArguments().getString("id"), newframent, true);
            }
        });

        ibutton = (ImageButton) findViewById(R.id.button_eventdetail_anmeldung);
        ibutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Typed as Fragment because only newInstance and the argument bundle are used
                // here.
                Fragment newframent = MikaEventRegistrationFirstStep.newInstance();
                newframent.getArguments().putLong("eventid", event.getId());
                newframent.getArguments().putString("title", event.getTitle()+" - Anmeldung");
                newframent.getArguments().putString("id", "MikaEventRegistrationFirstStep_"+event.getId());
                Tabbar.controller.replaceFragmentOnStack(newframent.getArguments().getString("title"), newframent.getArguments().getString("id"), newframent, true);
            }
        });

        ibutton = (ImageButton) findViewById(R.id.button_eventdetail_bilder);
        ibutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventPictures newframent = EventPictures.newInstance();
                newframent.getArguments().putLong("eventid", event.getId());
                newframent.getArguments().putString("title", event.getTitle()+" - Bilder");
                newframent.getArguments().putString("id", "EventPictures_"+event.getId());
                Tabbar.controller.replaceFragmentOnStack(newframent.getArguments().getString("title"), newframent.getArguments().getString("id"), newframent, true);
            }
        });

        ibutton = (ImageButton) findViewById(R.id.button_eventdetail_tlist);
        ibutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventParticipations newframent = EventParticipations.newInstance();
                newframent.getArguments().putLong("eventid", event.getId());
                newframent.getArguments().putString("title", event.getTitle()+" - Teilnehmer");
                newframent.getArguments().putString("id", "EventParticipations_"+event.getId());
                Tabbar.controller.replaceFragmentOnStack(newframent.getArguments().getString("title"), newframent.getArguments().getString("id"), newframent, true);
            }
        });

        Button btn;
        btn = (Button)findViewById(R.id.button_eventdetail_share);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The short URL is requested in the background; the share dialog opens when it is in.
                new AsyncTask<Void, Void, String>()
                {
                    @Override
                    protected String doInBackground(Void... params)
                    {
                        // Runs off the UI thread because getting the short link involves a network
                        // call.
                        return TinyURL.getShortURL(event.getLink());
                    }

                    @Override
                    protected void onPostExecute(String shorturl)
                    {
                        // The user may have left the screen while the link was fetched; without an
                        // activity the share dialog cannot be built, so nothing is shown.
                        if (getActivity() == null)
                            return;
                        // Four plain-text variants for the different share channels, all built
                        // from the event title and the short link; the twitter line additionally
                        // carries a hashtag.
                        String emailsubject = String.format("EllaZo %s", event.getTitle());
                        String emailmessgage = String.format("Mach deinen Lauf! %s\n\nvia Ellazo Laufsport App\n%s", event.getTitle(), shorturl);
                        String twittermessage = String.format("Mach deinen Lauf! %s #EllaZo %s", event.getTitle(), shorturl);
                        String fallbackmessage = String.format("Mach deinen Lauf! %s %s", event.getTitle(), shorturl);
                        // Feed payload with name, caption, link, description and one image item
                        // whose link is again the short URL; it is handed to ShareDialog as a JSON
                        // string.
                        JSONObject facebook = new JSONObject();
                        try
                        {
                            facebook.put("name", String.format("Mach deinen Lauf! %s", event.getTitle()));
                            facebook.put("caption", "via EllaZo Laufsport - Android App");
                            facebook.put("href", shorturl);
                            facebook.put("description", event.getDescription());
                            JSONObject media = new JSONObject();
                            media.put("type", "image");
                            media.put("src", "http://icons.example/images/icons/app_icon.png");
                            media.put("href", shorturl);
                            JSONArray mediaarray = new JSONArray();
                            mediaarray.put(media);
                            facebook.put("media", mediaarray);
                        }
                        catch (JSONException e)
                        {
                        }

                        // If any put above throws, the exception is swallowed and the payload
                        // keeps only the keys put before it.
                        ShareDialog dialog = new ShareDialog(getActivity(), "Event teilen", emailsubject, emailmessgage, twittermessage, facebook.toString(), fallbackmessage);
                        dialog.show();
                    }
                }.execute();
            }
        });

        btn = (Button)findViewById(R.id.button_eventdetail_ical);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Opens a calendar editor for a new entry; the extras use the calendar event keys,
                // with times given as milliseconds since the epoch.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("title", event.getTitle());
                intent.putExtra("description", event.getDescription());
                // Every event has a start date; one without an end date is exported without it.
                intent.putExtra("beginTime", event.getDate().getTime());
                if (event.getEnddate() != null)
                    intent.putExtra("endTime", event.getEnddate().getTime());
                startActivity(intent);
            }
        });

        // First draw from the Event as it currently is; EventXMLParser calls updateUI again after
        // a successful load.
        updateUI();
    }

    /**
     * Derives the visible state only from the Event and the current clock, so it can run more than
     * once; it sets enabled flags and, for some buttons, replaces their click handlers.
     */
    private void updateUI()
    {
        TextView tv;

        // description
        if(event.getDescription() != null)
        {
            // The description is HTML and is rendered through Html.fromHtml; a null description
            // leaves the layout's text untouched.
            tv = (TextView) findViewById(R.id.tv_eventdetail_description);
            tv.setText(Html.fromHtml(event.getDescription()));
        }

        // image
        Drawable drw = null;
        // The thumbnail bytes are decoded as an image; a missing or empty array falls back to the
        // bundled events picture instead.
        byte[] image = event.getThumbnail();
        if(image != null && image.length > 0)
        {
            ByteArrayInputStream is = new ByteArrayInputStream(image);
            drw =  Drawable.createFromStream(is, event.getTitle());
        }
        else
        {
            drw = this.getResources().getDrawable(R.drawable.fallback_events);
        }

        ImageView imageview = (ImageView) findViewById(R.id.image_eventdetail_event);
        // createFromStream can give null for bytes that do not decode, in which case the view
        // keeps its current image; bounds are set to the picture's own size.
        if(imageview != null && drw != null)
        {
            drw.setBounds(0, 0, drw.getIntrinsicWidth(), drw.getIntrinsicHeight());
            imageview.setImageDrawable(drw);
        }

        // buttons
        boolean mika = (event.getIdMeeting() != null && !TextUtils.isEmpty(event.getIdMeeting())) ? true : false;

        // A meeting event is one with a non-empty meeting id; such events use in-app screens,
        // while all others rely on the external links read from the meetingURL element.
        ImageButton ibutton_strecke;
        ImageButton ibutton_anmeldung;
        ImageButton ibutton_tlist;
        ImageButton ibutton_ergebnisse;
        ImageButton ibutton_gallery;

        ibutton_strecke = (ImageButton) findViewById(R.id.button_eventdetail_strecke);
        ibutton_anmeldung = (ImageButton) findViewById(R.id.button_eventdetail_anmeldung);
        ibutton_tlist = (ImageButton) findViewById(R.id.button_eventdetail_tlist);
        ibutton_ergebnisse = (ImageButton) findViewById(R.id.button_eventdetail_ergebnisse);
        ibutton_gallery = (ImageButton) findViewById(R.id.button_eventdetail_bilder);

        // gallery - depends only on the property
        if(event.getGalleryAvailable())
        {
            ibutton_gallery.setEnabled(true);
        }
        else
        {
            ibutton_gallery.setEnabled(false);
        }

        // strecke
        if(event.getRaces().size() == 0)
        {
            // With no races parsed the EventMap screen has nothing to show, so its button is
            // disabled.
            ibutton_strecke.setEnabled(false);
        }
        else
        {
            ibutton_strecke.setEnabled(true);
        }

        if(mika)
        {
            // anmeldung
            if(event.getSignup_deadline() == null)
            {
                // In the meeting branch a missing deadline means sign-up stays open.
                ibutton_anmeldung.setEnabled(true);
            }
            else
            {
                // A deadline already passed disables sign-up; a deadline exactly equal to now
                // still counts as open, since before is strict.
                Date now = new Date();
                if(event.getSignup_deadline().before(now))
                    ibutton_anmeldung.setEnabled(false);
                else
                    ibutton_anmeldung.setEnabled(true);
            }

            ibutton_tlist.setEnabled(true); // always enabled with mika meetings

            // ergebnisse
            if(event.getEnddate() != null && event.getEnddate().after(new Date()))
            {
                // Results wait until the end date has passed, and an event without an end date
                // shows results at once. Example: an end date one hour ahead disables the button,
                // one hour behind enables it.
                ibutton_ergebnisse.setEnabled(false);
            }
            else
            {
                ibutton_ergebnisse.setEnabled(true);
                // Only here does the results button get a handler; it reads result at click time,
                // so a result that arrives after this draw is still used.
                ibutton_ergebnisse.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // show the users urkunde or all ergebnisse
                        if(result != null)
                        {
                            // The result entry is passed on as JSON text inside the argument
                            // bundle.
                            EventUrkunde newframent = EventUrkunde.newInstance();
                            newframent.getArguments().putLong("eventid", event.getId());
                            newframent.getArguments().putString("result", result.toString());
                            newframent.getArguments().putString("title", event.getTitle()+" - Ergebniss");
                            newframent.getArguments().putString("id", "EventUrkunde_"+event.getId());
                            Tabbar.controller.replaceFragmentOnStack(newframent.getArguments().getString("title"), newframent.getArguments().getString("id"), newframent, true);

                        }
                        else
                        {
                            // Without a personal result, the full results list for the event is
                            // opened instead.
                            EventResults newframent = EventResults.newInstance();
                            newframent.getArguments().putLong("eventid", event.getId());
                            newframent.getArguments().putString("title", event.getTitle() + " - Ergebnisse");
                            newframent.getArguments().putString("id", "EventErgebnisse_" + event.getId());
                            Tabbar.controller.replaceFragmentOnStack(newframent.getArguments().getString("title"), newframent.getArguments().getString("id"), newframent, true);
                        }
                    }
                });
            }
        }
        else
        {
            // anmeldung
            if((event.getSignupURL() == null || event.getSignupURL().length() <= 0)
                    || (event.getSignup_deadline() == null || event.getSignup_deadline().after(new Date()) == false))
            {
                // External sign-up needs a non-empty URL and a deadline strictly in the future; a
                // missing deadline disables it here, unlike the meeting branch where it means
                // open.
                ibutton_anmeldung.setEnabled(false);
            }
            else
            {
                ibutton_anmeldung.setEnabled(true);
                // Replaces the in-app registration handler set in initializeUI.
                ibutton_anmeldung.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Asks before leaving the app; only Fortfahren opens the link in a viewer
                        // chosen by the system, and setCancelable(false) stops the back key from
                        // closing the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.dialog_extern_anmeldung))
                                .setCancelable(false)
                                .setPositiveButton("Fortfahren", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(event.getSignupURL()));
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                });
            }

            // teilnehmer
            if(event.getParticipantsURL() == null || event.getParticipantsURL().length() <= 0)
            {
                // Without a participants URL the list button is disabled; otherwise the in-app
                // participant handler from initializeUI is replaced by the external one.
                ibutton_tlist.setEnabled(false);
            }
            else
            {
                ibutton_tlist.setEnabled(true);
                ibutton_tlist.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.dialog_extern_tlist))
                                .setCancelable(false)
                                .setPositiveButton("Fortfahren", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(event.getParticipantsURL()));
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                });
            }

            // ergebnisse
            if(event.getResultsURL() == null || event.getResultsURL().length() <= 0
                    || (event.getEnddate() == null || event.getEnddate().before(new Date()) == false))
            {
                // External results need a URL and an end date strictly in the past; an end date
                // equal to now or later, or none at all, keeps the button disabled, which differs
                // from the meeting branch where a missing end date enables results.
                ibutton_ergebnisse.setEnabled(false);
            }
            else
            {
                ibutton_ergebnisse.setEnabled(true);
                ibutton_ergebnisse.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.dialog_extern_ergebnisse))
                                .setCancelable(false)
                                .setPositiveButton("Fortfahren", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(event.getResultsURL()));
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                });
            }
        }
    }

    /**
     * Keeps one progress dialog for all loads and shows it while the counter is positive.
     */
    private void showProgressDialog(boolean show)
    {
        if(dialog == null)
        {
            // Built with the current activity on first use; later calls reuse this instance.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getResources().getString(R.string.progress_pleasewait));
            dialog.setIndeterminate(true);
        }

        // Reference count of pending loads: each task raises it in onPreExecute and lowers it in
        // onPostExecute or onCancelled, so the shared dialog stays up until both the event load
        // and the result load are done. Example: two starts give 2, one finish gives 1 and the
        // dialog stays, the second finish gives 0 and it is dismissed.
        if(show)
            ++dialog_count;
        else
            --dialog_count;

        // A count of zero or below dismisses the dialog.
        if(dialog_count > 0)
            dialog.show();
        else
            dialog.dismiss();
    }

    /**
     * Passes the shared Event so the task writes the loaded fields straight into it.
     */
    private void loadEvent()
    {
        EventXMLParser parser = new EventXMLParser();
        parser.execute(event);
    }

    /**
     * The meeting id selects which entry of the returned results list is kept.
     */
    private void loadMyResult(String id)
    {
        MyResultLoader loader = new MyResultLoader();
        loader.execute(id);
    }

    /**
     * Stores the user's result entry; MyResultLoader calls it on the UI thread from
     * onProgressUpdate.
     */
    public void setResult(JSONObject result)
    {
        this.result = result;
    }
    
    /**
     * Downloads the event XML and fills the Event through android.sax listeners, each of which
     * fires as its matching element closes. Element paths follow the nesting registered in parse:
     * event, then races, race and its fields, then meetingURL with its three link elements.
     */
    private class EventXMLParser extends AsyncTask<Event, Void, Void>
    {
        private static final String EVENT = "event";
        private static final String TITLE = "title";
        private static final String DESCRIPTION = "description";
        private static final String LINK = "link";
        private static final String ENDDATE = "end_date";
        private static final String DEADLINE = "signup_deadline";
        private static final String GALLERY_AVAILABLE = "gallery_available";

        /**
         * Names of the three link elements nested under meetingURL, matched exactly as written.
         */
        private static final String signupURL = "signupURL";
        private static final String resultsURL = "resultsURL";
        private static final String meetingURL = "meetingURL";
        private static final String participantsURL = "participantsURL";

        private static final String RACES = "races";
        private static final String RACE = "race";
        private static final String RACE_ID = "id_race";
        private static final String RACE_DESCRIPTION = "race_description";
        private static final String RACE_DESCRIPTION_SHORT = "short_description";

        /**
         * The race being built between the start and end of one race element; replaced at every
         * start.
         */
        protected Race tmpRace;
        /**
         * The Event under load, taken from the task parameter; it shadows the fragment's field,
         * though loadEvent passes that same object.
         */
        private Event event;
        /**
         * Each task has its own formatter, used only on its background thread; date text must read
         * as four-digit year, month, day, then 24-hour time with seconds, separated as in the
         * pattern.
         */
        private final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        private Event getEvent()
        {
            return event;
        }

        @Override
        protected void onPreExecute()
        {
            // Raised on the UI thread before the download starts.
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Event... params)
        {
            // Only the first task parameter is used.
            event = params[0];
            String url = event.getUrl();

            AndroidHttpClient httpClient = null;
            try
            {
                // Connecting and reading each time out after 15 seconds; a timeout surfaces as an
                // IOException and cancels the task through the catch below.
                httpClient = AndroidHttpClient.newInstance("EllaZo Laufsport Android App");
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                HttpConnectionParams.setSoTimeout(httpParameters, 15000);
                HttpGet request = new HttpGet(url);
                request.setParams(httpParameters);
                HttpResponse response = httpClient.execute(request);

                int status = response.getStatusLine().getStatusCode();
                if(status != HttpStatus.SC_OK)
                {
                    // A cancelled task skips onPostExecute, so updateUI never runs for a non-200
                    // reply; onCancelled lowers the progress counter.
                    this.cancel(false);
                    return null;
                }

                HttpEntity entity = response.getEntity();
                // With no body, nothing is parsed, but onPostExecute still runs and redraws from
                // the unchanged Event.
                if (entity != null)
                {
                    this.parse(entity.getContent());
                    // Releases any remaining content of the response after parsing.
                    entity.consumeContent();
                }
            }
            catch (IOException | RuntimeException e)
            {
                e.printStackTrace();
                // Same as a non-200 reply, also for XML that does not parse: cancelling skips
                // onPostExecute, so the UI is not refreshed with partial data.
                this.cancel(false);
            }
            finally
            {
                // The client is closed on every path, including the cancelled ones.
                if(httpClient != null)
                    httpClient.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Skips the redraw once the fragment has no activity.
            if (getActivity() == null)
                return;
            // Redraws before lowering the counter, so the dialog goes away only after the buttons
            // reflect the new data.
            updateUI();
            showProgressDialog(false);
        }

        @Override
        protected void onCancelled()
        {
            // Called instead of onPostExecute after cancel, keeping the counter balanced.
            showProgressDialog(false);
        }

        /**
         * Registers one listener per element of interest, then runs the parse that calls them in
         * document order; it returns the same Event it was given, now filled in.
         */
        public Event parse(InputStream in)
        {
            RootElement docRoot = new RootElement(EVENT);
            docRoot.setEndElementListener(new EndElementListener()
            {
                @Override
                public void end()
                {
                    // Set only when the closing event tag is reached, so the flag marks a document
                    // read to its end.
                    getEvent().setDetailloaded(true);
                }
            });

            docRoot.getChild(TITLE).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    getEvent().setTitle(body);
                }
            });

            docRoot.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    getEvent().setDescription(body);
                }
            });

            docRoot.getChild(LINK).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    getEvent().setLink(body);
                }
            });

            docRoot.getChild(ENDDATE).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    try
                    {
                        // Surrounding whitespace is trimmed first; text that does not match the
                        // pattern is logged and the previous end date is kept.
                        getEvent().setEnddate(FORMATTER.parse(body.trim()));
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            docRoot.getChild(DEADLINE).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    try
                    {
                        getEvent().setSignup_deadline(FORMATTER.parse(body.trim()));
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            docRoot.getChild(GALLERY_AVAILABLE).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    // parseBoolean gives true only for "true" in any letter case, so "1" or "yes"
                    // yields false.
                    getEvent().setGalleryAvailable(Boolean.parseBoolean(body));
                }
            });

            Element mikaRaces = docRoot.getChild(RACES);
            Element mikaRace = mikaRaces.getChild(RACE);
            mikaRace.setStartElementListener(new StartElementListener()
            {
                @Override
                public void start(Attributes attributes)
                {
                    // A fresh Race for each race element, so no field carries over from the
                    // previous race.
                    tmpRace = new Race();
                }
            });
            mikaRace.setEndElementListener(new EndElementListener()
            {
                @Override
                public void end()
                {
                    // Only races whose id is non-empty are added to the Event's list; an absent or
                    // empty id_race drops the race.
                    if (!TextUtils.isEmpty(tmpRace.getId()))
                    {
                        event.getRaces().add(tmpRace);
                    }
                }
            });

            mikaRace.getChild(RACE_ID).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    tmpRace.setId(body);
                }
            });

            mikaRace.getChild(RACE_DESCRIPTION).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    tmpRace.setDescription(body);
                }
            });

            mikaRace.getChild(RACE_DESCRIPTION_SHORT).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    tmpRace.setShortDescription(body);
                }
            });

            // signupURL, resultsURL and participantsURL are read only when nested inside
            // meetingURL.
            Element mikaMeeting = docRoot.getChild(meetingURL);
            mikaMeeting.getChild(signupURL).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    event.setSignupURL(body);
                }
            });
            mikaMeeting.getChild(resultsURL).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    event.setResultsURL(body);
                }
            });
            mikaMeeting.getChild(participantsURL).setEndTextElementListener(new EndTextElementListener()
            {
                @Override
                public void end(String body)
                {
                    event.setParticipantsURL(body);
                }
            });

            try
            {
                // The stream is read as UTF-8 and the content handler drives all listeners
                // registered above.
                Xml.parse(in, Xml.Encoding.UTF_8, docRoot.getContentHandler());
            }
            catch (Exception e)
            {
                // Any parse failure is rethrown unchecked and cancels the task in doInBackground.
                throw new RuntimeException(e);
            }

            // The return value is not used by doInBackground; the Event is already updated in
            // place.
            return getEvent();
        }
    }

    /**
     * Fetches the logged-in user's results and keeps the entry whose idMeeting matches this event;
     * the JSONObject progress type carries that entry to the UI thread.
     */
    private class MyResultLoader extends AsyncTask<String, JSONObject, Void>
    {
        @Override
        protected void onPreExecute()
        {
            // Raises the shared counter; onPostExecute lowers it on every outcome, since this task
            // never calls cancel itself.
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(String... params)
        {
            String idMeeting = params[0];

            AndroidHttpClient httpclient = null;
            try
            {
                // Request body: a callData object with API version 1 and client credentials, and a
                // webLogin object with the user's credentials, both wrapped in one JSON object.
                JSONObject callData = new JSONObject();
                callData.put("apiVersion", 1);
                callData.put("apiKey", "YOUR_API_KEY");
                callData.put("client", "YOUR_CLIENT_ID");

                // Account and password come from the preferences checked in onCreateView; an empty
                // string is sent when either is absent. Nothing is asked once the screen has left.
                Context context = getActivity();
                if (context == null)
                    return null;
                SharedPreferences pref = context.getSharedPreferences("mika_pref", Context.MODE_PRIVATE);
                JSONObject webLogin = new JSONObject();
                webLogin.put("username", pref.getString("mika_account", ""));
                webLogin.put("password", pref.getString("mika_password", ""));

                JSONObject json = new JSONObject();
                json.put("callData", callData);
                json.put("webLogin", webLogin);

                httpclient = AndroidHttpClient.newInstance("EllaZo Laufsport Android App");
                // Posted to the results path under the application's base address.
                HttpPost httppost = new HttpPost(EllaZoApplication.BASEURL_MIKA + "meetinginfo/myresults");

                httppost.addHeader(new BasicHeader("Content-Type", "application/json"));
                httppost.addHeader(new BasicHeader("Content-Encoding", "UTF-8"));

                // The body is encoded as UTF-8 to match the headers above.
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                httppost.setEntity(se);

                HttpResponse response = httpclient.execute(httppost);
                // A missing response or any status other than 200 becomes an HttpException, which
                // is only logged below, leaving result unset.
                if (response == null)
                    throw new HttpException();

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK)
                    throw new HttpException();

                HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    entity.consumeContent();

                    JSONTokener tokener = new JSONTokener(responseString);
                    // The reply must be a JSON object holding a results array; a missing array
                    // raises JSONException, which is logged.
                    JSONObject jsonresult = (JSONObject)tokener.nextValue();

                    JSONArray results = jsonresult.getJSONArray("results");
                    int len = results.length();
                    // Linear scan for the first entry whose idMeeting equals the meeting id
                    // ignoring case, so "ab12" matches "AB12"; later matches are ignored and no
                    // match leaves result null.
                    for(int i = 0; i < len; ++i)
                    {
                        JSONObject result = results.getJSONObject(i);
                        if(idMeeting.equalsIgnoreCase(result.getString("idMeeting")))
                        {
                            // Publishing delivers the entry to onProgressUpdate on the UI thread;
                            // returning right after ends the scan.
                            publishProgress(result);
                            return null;
                        }
                    }
                }
            }
            catch (HttpException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Closed on every path, including the early returns.
                if(httpclient != null)
                    httpclient.close();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(JSONObject... values)
        {
            // The single published value is the matching result entry.
            setResult(values[0]);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs after success, failure and the early return alike, so the counter always drops
            // back.
            showProgressDialog(false);
        }
    }
}
