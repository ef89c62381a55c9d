/*
 * Groups events under one calendar month, where identity is only Date.getMonth() (0 to 11), so the
 * same month in different years is equal, orders the same and hashes the same. Events sit in a
 * lazily created list that addEvent keeps free of duplicates and sorted.
 */
package de.ellazo.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Month implements Comparable<Month> {

	static SimpleDateFormat FORMATTER = new SimpleDateFormat("MMMM");

	private List<Event> events;
	private Date date;

	public Month(Date date) {
		this.date = date;
	}

	public String getName() {
		return FORMATTER.format(date);
	}

	public List<Event> getEvents() {
		// The list is created on first use, and every accessor goes through here, so all of them
		// share one list.
		if( events == null ) {
			events = new ArrayList<Event>();
		}
		return events;
	}

	public Event getEvent(int index) {
		return getEvents().get(index);
	}

	public void addEvent(Event event) {
		if( !getEvents().contains(event) ) {
			getEvents().add(event);
			// Sorting again after each add keeps getEvent(index) in Event's natural order.
			Collections.sort(getEvents());
		}
	}

	public void clear() {
		getEvents().clear();
	}

	@Override
	public int compareTo(Month another) {
		return date.getMonth() < another.date.getMonth() ? -1 : (date.getMonth() > another.date.getMonth() ? 1 : 0);
	}

	@Override
	public int hashCode() {
		return date.getMonth() + 31;
	};

	@Override
	public boolean equals(Object obj) {
		if( this == obj )
			return true;
		if( obj != null && obj instanceof Month ) {
			Month other = (Month) obj; 
			return (date.getMonth() == other.date.getMonth());
		}
		return false;
	};

	public boolean equalsToDate(Date date) {
		return this.date.getMonth() == date.getMonth();
	}
}
