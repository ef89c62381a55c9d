/*
 * Lists events grouped by year in an expandable list, with a row of year buttons above it that
 * choose which year the shared adapter shows. The events, years, current year and adapter are kept
 * in the application object; if it holds no events, an EventsXMLParser task is started with this
 * fragment as its caller. The fragment implements the IEventsXMLParserCaller methods for the
 * adapter, current year, progress, error dialog and eventsParserDone, which builds the year
 * buttons. Tapping an event opens its detail fragment on the tab stack.
 */
package de.ellazo.activities.events;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import de.ellazo.R;
import de.ellazo.EllaZoApplication;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.data.Event;
import de.ellazo.data.Year;
import de.ellazo.data.utils.ExpandableEventsListAdapter;
import de.ellazo.utils.connection.ConnectionUtil;
import de.ellazo.utils.events.EventsXMLParser;
import de.ellazo.utils.events.IEventsXMLParserCaller;

import java.util.ArrayList;

/**
 * Hauptaufgabe der Klasse: Darstellung der Liste aller Events
 */
public class EventsActivity extends Fragment implements AbsListView.OnScrollListener, IEventsXMLParserCaller {
    /* Tab Infos */
    public final static String TITLE = "Events";
    public final static String ID = "EventsActivity";
    private ExpandableListView listView;
    private View mainview;
    /**
     * True while the list is touched or flung, false once it comes to rest.
     */
    private boolean mBusy;
    /**
     * Number of unmatched showProgressDialog(true) calls; the dialog shows while it is above zero.
     */
    private int dialog_count;
    private ProgressDialog dialog;
    /**
     * One entry per year button added in eventsParserDone, used to restyle every button when one
     * is tapped.
     */
    private ArrayList<Button> yearButtons;

    /**
     * Static ContentFragment
     */
    public static EventsActivity newInstance() {
        EventsActivity fragment = new EventsActivity();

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
        mainview = inflater.inflate(R.layout.layout_events_table, container, false);
        // Must follow the inflate call, since findViewById searches mainview.
        initializeUI();
        return mainview;
    }

    private View findViewById(int id) {
        return mainview.findViewById(id);
    }

    private void initializeUI() {
        listView = (ExpandableListView) findViewById(R.id.listview_events);
        // Passing null removes the default expand indicator from group rows.
        listView.setGroupIndicator(null);
        // The adapter lives in the application object, so it and its selected year outlast this
        // fragment.
        listView.setAdapter(getAdapter());
        listView.setOnScrollListener(this);

        /* Lade Events */
        ArrayList<Event> events = ((EllaZoApplication) getActivity().getApplication()).getEvents();

        // With no cached events the download is started and the buttons are built when the parser
        // is done; with cached events they are built right away.
        if (events == null || events.size() == 0) {
            loadEvents();
        } else {
            eventsParserDone();
        }

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // The adapter's children are cast to Event, so it must hold Event objects.
                Event event = (Event) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                Fragment fragment = EventDetail.newInstance();
                fragment.getArguments().putLong("eventid", event.getId());
                fragment.getArguments().putString("title", event.getTitle());
                // The id includes the event id so each detail page gets a distinct id.
                fragment.getArguments().putString("id", "EventDetail_" + event.getId());

                Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"),
                        fragment.getArguments().getString("id"),
                        fragment, true);
                // Returning true marks the click as handled.
                return true;
            }

        });
    }

    /**
     * Creates the list on first use, so it exists even before any button has been made.
     */
    private ArrayList<Button> getYearButtons() {
        if (this.yearButtons == null) {
            this.yearButtons = new ArrayList<Button>();
        }
        return this.yearButtons;
    }

    /**
     * Without a connection only the dialog appears and nothing is loaded; the list stays as it
     * was.
     */
    private void loadEvents() {
        //Prüfung Internetverbindung
        if (!ConnectionUtil.checkConnection(getActivity())) {
            showNoConnectionDialog();
        } else {
            EventsXMLParser eventsXMLParser = new EventsXMLParser(this);
            eventsXMLParser.execute(EllaZoApplication.BASEURL + "all_events.xml");
        }
    }

    /**
     * Only changes the adapter's selected year; which rows appear is left to the adapter.
     */
    private void showEvents(Year year) {
        /* Setze ausgewähltes Jahr */
        getAdapter().setSelectedYear(year.getYear());
    }

    /**
     * Not cancelable, so it closes only through its OK button.
     */
    public void showNoConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.dialog_noconerror_title));
        builder.setMessage(getResources().getString(R.string.dialog_noconerror_msg));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = true;
                break;
            default:
                break;
        }
    }

    /*
        Wird beim beenden des Parsers getriggert.
     */
    @Override
    public void eventsParserDone() {
        // Each call appends one button per year to the container and to yearButtons without
        // removing earlier ones.
        LinearLayout yearsContainer = (LinearLayout) findViewById(R.id.linearLayout_events_yearcontainer);
        ArrayList<Year> years = ((EllaZoApplication) getActivity().getApplication()).getYears();
        int curYear = ((EllaZoApplication) getActivity().getApplication()).getCurYear();

        //Erstelle in Tabelle Buttons für jede Jahreszahl mit Events
        for (final Year year : years) {
            Button button = new Button(getActivity());
            button.setText(year.getName());
            button.setBackgroundResource(R.drawable.button_white_orange_border);
            button.setTextAppearance(getActivity(), R.style.button_white_text);
            button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View view) {
                    // Groups are collapsed after the year changes, and each button is then
                    // compared by identity with the tapped view: that one gets the orange style,
                    // all others the white one.
                    showEvents(year);

                    //Alle Eintraege Minimieren
                    int count = getAdapter().getGroupCount();
                    for (int i = 0; i < count; i++) {
                        listView.collapseGroup(i);
                    }

                    for (Button b : getYearButtons()) {
                        if (b == view) {
                            b.setBackgroundResource(R.drawable.button_orange_white_border);
                            b.setTextAppearance(getActivity(), R.style.button_orange_text);
                        } else {
                            b.setBackgroundResource(R.drawable.button_white_orange_border);
                            b.setTextAppearance(getActivity(), R.style.button_white_text);
                        }
                    }
                }
            });
            /* Buttons zum Container hinzufuegen */
            LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            lP.setMargins(5, 0, 5, 0);
            yearsContainer.addView(button, lP);

            yearsContainer.invalidate();
            getYearButtons().add(button);

            //Aktuelles Jahr vorauswaehlen
            if (year.equalsToYear(curYear)) {
                button.setBackgroundResource(R.drawable.button_orange_white_border);
                button.setTextAppearance(getActivity(), R.style.button_orange_text);
                showEvents(year);
            }
        }
    }

    @Override
    public ExpandableEventsListAdapter getAdapter() {
        // Also serves the parser through the interface, so both work on the same adapter object.
        return ((EllaZoApplication) getActivity().getApplication()).getAdapter();
    }

    @Override
    public void setCurYear(int curYear) {
        ((EllaZoApplication) getActivity().getApplication()).setCurYear(curYear);
    }

    /**
     * Shows a horizontal bar that cannot be cancelled; the count works as in EventUrkunde, so
     * nested show and hide calls keep it open until every show is matched.
     */
    @Override
    public void showProgressDialog(boolean show) {
        if (dialog == null) {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getResources().getString(R.string.progress_pleasewait));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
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

    @Override
    public void setProgressIndex(long cur, long max) {
        // Uses the dialog made in showProgressDialog, so that method must have run first; both
        // values are cast to int.
        dialog.setMax((int) max);
        dialog.setProgress((int) cur);
    }

    @Override
    public void showErrorDialog() {
        // Uses the connection-timeout title and message and, like the no-connection dialog, closes
        // only through OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.dialog_contimeouterror_title));
        builder.setMessage(getResources().getString(R.string.dialog_contimeouterror_msg));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
