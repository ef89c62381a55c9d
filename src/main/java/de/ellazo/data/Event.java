package de.ellazo.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One running event. The list XML gives id, title, start date, detail url, thumbnail and mika
 * meeting id; the rest is filled in once the event's detail XML is loaded. Events are ordered by
 * start date and are equal when their ids are.
 */
public class Event implements Comparable<Event> {

	/**
	 * Shared SimpleDateFormat for the displayed date; it is not thread-safe, so getDateFormated
	 * must only run from one thread at a time.
	 */
	static SimpleDateFormat FORMATTER = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * The only field that equals and hashCode use.
	 */
	private long id;
	private String title;
	private String description;
	private String link;
	private Date date;
	private Date enddate;
	private Date signup_deadline;
	private boolean galleryAvailable;
	/**
	 * getRaces hands out this list itself, so what callers add changes this event.
	 */
	private List<Race> races = new ArrayList<Race>();
	private String signupURL;
	private String resultsURL;
	private String participantsURL;
	private String idMeeting;
	private byte[] thumbnail;
	private String url;
	private boolean detailloaded;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the description as html text
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the html description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the url of the event's public web page
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @param link the url of the event's public web page
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * @return the start date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date the start date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @return the start date as text, e.g. "24.05.2014"
	 */
	public String getDateFormated() {
		// date must be set before this is called. This uses the shared FORMATTER, so the
		// one-thread rule on it applies here.
		return FORMATTER.format(date);
	}

	/**
	 * @return the end date or null if not known
	 */
	public Date getEnddate() {
		return enddate;
	}

	/**
	 * @param enddate the end date to set
	 */
	public void setEnddate(Date enddate) {
		this.enddate = enddate;
	}

	/**
	 * @return the signup deadline or null if there is none
	 */
	public Date getSignup_deadline() {
		return signup_deadline;
	}

	/**
	 * @param signup_deadline the signup deadline to set
	 */
	public void setSignup_deadline(Date signup_deadline) {
		this.signup_deadline = signup_deadline;
	}

	/**
	 * @return true if the event has a picture gallery
	 */
	public boolean getGalleryAvailable() {
		return galleryAvailable;
	}

	/**
	 * @param galleryAvailable whether the event has a picture gallery
	 */
	public void setGalleryAvailable(boolean galleryAvailable) {
		this.galleryAvailable = galleryAvailable;
	}

	/**
	 * @return the races, never null; the detail parser adds to this list
	 */
	public List<Race> getRaces() {
		return races;
	}

	/**
	 * @return the external signup url
	 */
	public String getSignupURL() {
		return signupURL;
	}

	/**
	 * @param signupURL the external signup url to set
	 */
	public void setSignupURL(String signupURL) {
		this.signupURL = signupURL;
	}

	/**
	 * @return the external results url
	 */
	public String getResultsURL() {
		return resultsURL;
	}

	/**
	 * @param resultsURL the external results url to set
	 */
	public void setResultsURL(String resultsURL) {
		this.resultsURL = resultsURL;
	}

	/**
	 * @return the external participants list url
	 */
	public String getParticipantsURL() {
		return participantsURL;
	}

	/**
	 * @param participantsURL the external participants list url to set
	 */
	public void setParticipantsURL(String participantsURL) {
		this.participantsURL = participantsURL;
	}

	/**
	 * @return the mika meeting id, "" for events not run by mika
	 */
	public String getIdMeeting() {
		// Never null: an unset id reads as "", so callers can test it with isEmpty.
		return idMeeting == null ? "" : idMeeting;
	}

	/**
	 * @param idMeeting the mika meeting id to set
	 */
	public void setIdMeeting(String idMeeting) {
		this.idMeeting = idMeeting;
	}

	/**
	 * @return the thumbnail image bytes or null
	 */
	public byte[] getThumbnail() {
		return thumbnail;
	}

	/**
	 * @param thumbnail the thumbnail image bytes to set
	 */
	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * @return the url of the event's detail xml
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url of the event's detail xml
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return true once the detail xml has been parsed completely
	 */
	public boolean isDetailloaded() {
		return detailloaded;
	}

	/**
	 * @param detailloaded whether the detail xml has been parsed
	 */
	public void setDetailloaded(boolean detailloaded) {
		this.detailloaded = detailloaded;
	}

	@Override
	public int compareTo(Event another) {
		// Ascending by start date, so the earliest event comes first.
		return date.compareTo(another.date);
	}

	@Override
	public int hashCode() {
		// Long's hash of the id plus 31, e.g. id 5 gives 36. Like equals, it depends only on id.
		return 31 + (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof lets a subclass of Event equal an Event with the same id.
		if (!(obj instanceof Event))
			return false;
		Event other = (Event) obj;
		return id == other.id;
	}

}
