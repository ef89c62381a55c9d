package de.ellazo;

import android.app.Application;
import android.util.Base64;

import de.ellazo.data.Event;
import de.ellazo.data.Year;
import de.ellazo.data.utils.ExpandableEventsListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * application class. used as context.
 */
public class EllaZoApplication extends Application {
	/**
	 * base url to load from. Each server's address can be set with a system property.
	 */
	public final static String BASEURL =
			 System.getProperty("ellazo.baseurl", "https://mein.laufportal.example/sport/laufsport/");

	/**
	 * mikatiming portal root url
	 */
	public final static String BASEURL_MIKA_ROOT =
			System.getProperty("ellazo.mikaurl", "https://portal.mikatiming.de/");

	/**
	 * mikatiming api base url
	 */
	public final static String BASEURL_MIKA =
			BASEURL_MIKA_ROOT + "ah/rest/appapi/";

	/**
	 * server that keeps the runs posted to facebook
	 */
	public final static String BASEURL_RUNS =
			System.getProperty("ellazo.runsurl", "https://runs.example/");

	/**
	 * url shortener
	 */
	public final static String BASEURL_TINYURL =
			System.getProperty("ellazo.tinyurl", "http://tinyurl.com/");

	/**
	 * useragent to load with.
	 */
	public static final String USERAGENT =
			"EllaZo Laufsport Android App";

	private ArrayList<Event> events;
	private ArrayList<Year> years;
	private int curYear;
	private ExpandableEventsListAdapter adapter;

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * 
	 * @return the adapter.
	 */
	public ExpandableEventsListAdapter getAdapter() {
		if (adapter == null) {
			adapter =
					new ExpandableEventsListAdapter(getApplicationContext(),
							this);
		}

		return adapter;
	}

	/**
	 * 
	 * @return the current events.
	 */
	public ArrayList<Event> getEvents() {
		if (events == null) {
			events = new ArrayList<Event>();
		}

		return events;
	}

	/**
	 * adds an event to the stack and orders the stack.
	 * 
	 * @param e the event to be added.
	 */
	public void addEvent(Event e) {
		// The list stays sorted after every add, so getNextEvent can return the first event dated
		// after now. Duplicates are detected with Event.equals and skipped entirely, so their year
		// is not touched either.
		if (!getEvents().contains(e)) {
			getEvents().add(e);
			Collections.sort(getEvents());

			Year y = getYearWithDateOrAdd(e.getDate());
			y.addEvent(e);
			// getYearWithDateOrAdd already adds and sorts a new year, so this check is normally
			// false and only guards against adding it twice.
			if (!getYears().contains(y)) {
				getYears().add(y);
				Collections.sort(getYears());
			}
		}
	}

	/**
	 * removes all events and clears their years.
	 */
	public void clearEvents() {

		// The events list is not created here if it was never requested, but years is, through
		// getYears.
		if (events != null) {
			events.clear();
		}

		// Each year is emptied before the list is cleared, so any other holder of a Year reference
		// sees it without events.
		for (Year y : getYears()) {
			y.clear();
		}

		getYears().clear();
	}

	/**
	 * search and return the event with id id
	 * @param id the id of the event
	 * @return the event with id or null if not found
	 */
	public Event getEventWithID(long id) {

		int c = getEvents().size();
		for (int i = 0; i < c; i++) {
			Event e = getEvents().get(i);
			if (e.getId() == id) {
				return e;
			}
		}
		return null;
	}

	/**
	 * search and return the current upcoming event
	 * @return the event happening next or null if not found
	 */
	public Event getNextEvent() {		
		// Relies on the ascending order kept by addEvent; an event dated exactly now is not
		// counted as upcoming.
		int c = getEvents().size();
		Date now = new Date();
		for (int i = 0; i < c; i++) {
			Event e = getEvents().get(i);
			if(e.getDate().after(now)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * 
	 * @return all years of all added events.
	 */
	public ArrayList<Year> getYears() {
		if (years == null) {
			years = new ArrayList<Year>();
		}

		return years;
	}

	/**
	 * 
	 * @return the current year.
	 */
	public int getCurYear() {
		return curYear;
	}

	/**
	 * checks for a {@link Year} to be added for the
	 * {@link EllaZoApplication#getYears()} array.
	 * 
	 * if a {@link Year} with such an date already exists, this one is returned,
	 * else it is created, added and returned.
	 * 
	 * @param d the date of the {@link Year}
	 * @return a {@link Year} which fits the date
	 */
	private Year getYearWithDateOrAdd(Date d) {
		int c = getYears().size();

		// Linear scan; years are few, so no lookup table is kept.
		for (int i = 0; i < c; i++) {
			Year y = getYears().get(i);
			if (y.equalsToDate(d)) {
				return y;
			}
		}

		Year y = new Year(d);
		getYears().add(y);
		Collections.sort(getYears());

		return y;
	}

	/**
	 * sets the current year.
	 * 
	 * used at various places to keep track of the current local year.
	 * 
	 * @param curYear the year to set as current.
	 */
	public void setCurYear(int curYear) {
		this.curYear = curYear;
	}

	/**
	 * Creates the authorization data used for a basic http auth against the mika site
	 *
	 * @return the api key as base64 encoded string
	 */
	public static String getMikaApiKey(String username, String password) {
		String apiVersion = "1";
		String apiKey = "YOUR_MIKA_API_KEY";
		
		// Null credentials become empty strings, so the header still has the form "user:password"
		// with empty parts.
		if(username == null) {
			username = "";
		}
		
		if(password == null) {
			password = "";
		}

	
		String auth =
				String.format("apiVersion=%s;apiKey=%s;%s:%s", apiVersion,
						apiKey, username, password);
		// Base64.NO_WRAP keeps the output on one line without a trailing line break, so it can be
		// sent as a header value as it is.
		String msg =
				"Basic " + Base64.encodeToString(auth.getBytes(),
						Base64.NO_WRAP);

		return msg;

	}
}
