/*
 * Groups events by calendar year into a sorted list of Month objects. addEvent finds or creates
 * the month for an event's date and keeps the list ordered. Equality, hashing and ordering use
 * only the year of the stored date, so two instances for different days of one year are equal.
 */
package de.ellazo.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Year implements Comparable<Year> {

	/**
	 * Shared by every instance; it formats only the four-digit year.
	 */
	static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy");

	private Date date;
	private List<Month> months;

	public Year(Date date) {
		this.date = date;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return FORMATTER.format(date);
	}

	public int getYear() {
		// Date.getYear counts from 1900, so a date in 2015 gives 115 and this returns 2015.
		return date.getYear() + 1900;
	}

	/**
	 * @param event
	 *            the event to add
	 */
	public void addEvent(Event event) {
		// A month created here is already added and sorted, so the later contains check finds it
		// and skips a second add.
		Month month = getMonthWithDateOrAdd(event.getDate());
		if (!month.getEvents().contains(event)) {
			month.addEvent(event);
		}
		if (!getMonths().contains(month)) {
			getMonths().add(month);
			Collections.sort(getMonths());
		}
	}

	/**
	 * @return the months
	 */
	public List<Month> getMonths() {
		// Created lazily, so every access goes through this getter.
		if (months == null) {
			months = new ArrayList<Month>();
		}
		return months;
	}

	public Month getMonth(int index) {
		return getMonths().get(index);
	}

	private Month getMonthWithDateOrAdd(Date date) {
		int count = getMonths().size();
		for (int i = 0; i < count; i++) {
			Month month = getMonths().get(i);
			if (month.equalsToDate(date)) {
				return month;
			}
		}
		Month month = new Month(date);
		getMonths().add(month);
		Collections.sort(getMonths());
		return month;
	}

	public void clear() {
		for (Month month : getMonths()) {
			month.clear();
		}
		getMonths().clear();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int compareTo(Year another) {
		return date.getYear() < another.date.getYear() ? -1 : date.getYear() > another.date
				.getYear() ? 1 : 0;
	}

	@Override
	public int hashCode() {
		// Built from the same year value as equals, so equal years share a hash.
		return 31 + (date == null ? 0 : date.getYear());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Year))
			return false;
		Year other = (Year) obj;
		if (date.getYear() != other.date.getYear())
			return false;
		return true;
	}

	public boolean equalsToDate(Date date) {
		return this.date.getYear() == date.getYear();
	}

	public boolean equalsToYear(int curYear) {
		return date.getYear() + 1900 == curYear;
	}

}
