package de.ellazo.utils.events;

import de.ellazo.data.utils.ExpandableEventsListAdapter;

/**
 * Callbacks of the {@link EventsXMLParser}; all of them are called on the UI thread.
 */
public interface IEventsXMLParserCaller {

	/**
	 * called when the events list was loaded successfully.
	 */
	public abstract void eventsParserDone();

	/**
	 * @return the adapter the loaded events are added to.
	 */
	public abstract ExpandableEventsListAdapter getAdapter();

	/**
	 * @param show true when loading starts, false when it ends.
	 */
	public abstract void showProgressDialog(boolean show);

	/**
	 * @param curYear the current calendar year, e.g. 2014.
	 */
	public abstract void setCurYear(int curYear);

	/**
	 * @param cur the number of events done
	 * @param max the number of events to do
	 */
	public abstract void setProgressIndex(long cur, long max);

	/**
	 * called instead of {@link #eventsParserDone()} when the events list could not be loaded.
	 */
	public abstract void showErrorDialog();
}
