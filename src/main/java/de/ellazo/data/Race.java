package de.ellazo.data;

/**
 * One race (distance) of an event, read from the event's detail XML. Its id is sent to mika to
 * list results and participants; the short description labels the race's button.
 */
public class Race {

	private String id;
	private String description;
	private String shortDescription;

	/**
	 * All fields stay null until their setter is called; instances are filled one setter at a
	 * time.
	 */
	public Race() {
	}

	/**
	 * @return the mika race id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the mika race id to set
	 */
	public void setId(String id) {
		// This id is the value sent to mika when results and participants of the race are listed.
		this.id = id;
	}

	/**
	 * @param description the long description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the short description used as button label
	 */
	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * @param shortDescription the short description to set
	 */
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

}
