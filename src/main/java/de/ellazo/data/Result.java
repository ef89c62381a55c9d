/*
 * Holds one participant's race result as plain properties, with no logic beyond getters and
 * setters. Race, meeting and participant ids are strings, places and start number are ints, and
 * finish times are whole seconds. Nothing sets the fields up, so an unset int reads 0 and an unset
 * string reads null.
 */
package de.ellazo.data;

/**
 * Model-Klasse für die Darstellung eines einzelnen Ergebnisses 
 *
 */
public class Result {

	//
	// Properties
	//

	private String ageGroup;
	public String getAgeGroup() { return ageGroup; }
	public void setAgeGroup(String ageGroup) { this.ageGroup = ageGroup; }
	
	/**
	 * The race and meeting ids are kept as strings, and nothing here parses them as numbers.
	 */
	private String idRace;
	public String getIdRace() { return idRace; }
	public void setIdRace(String idRace) { this.idRace = idRace; }
	
	private String idMeeting;
	public String getIdMeeting() { return idMeeting; }
	public void setIdMeeting(String idMeeting) { this.idMeeting = idMeeting; }
	
	/**
	 * The age-group place is a string while the overall place below is an int, so the age-group
	 * place is stored exactly as given, with no numeric check.
	 */
	private String placeAgeGroup;
	public String getPlaceAgeGroup() {return placeAgeGroup;}
	public void setPlaceAgeGroup(String placeAgeGroup) { this.placeAgeGroup = placeAgeGroup; }	
	
	
	private int birthYear;
	public int getBirthYear() {return birthYear;}
	public void setBirthYear(int birthYear) { this.birthYear = birthYear; }	

	private String lastname;
	public String getLastname() { return lastname; }
	public void setLastname(String lastname) { this.lastname = lastname; }
	
	private String firstname;
	public String getFirstname() { return firstname; }
	public void setFirstname(String firstname) { this.firstname = firstname; }
	
	private String nationality;
	public String getNationality() { return nationality; }
	public void setNationality(String nationality) { this.nationality = nationality; }
	
	private String addressCountry;
	public String getAddressCountry() { return addressCountry; }
	/**
	 * The three address setters take underscore-named parameters but fill the camel-case fields
	 * that the getters read.
	 */
	public void setAddressCountry(String address_country) { this.addressCountry = address_country; }
	
	private String addressState;
	public String getAddressState() { return addressState; }
	public void setAddressState(String address_state) { this.addressState = address_state; }
	
	private String addressCity;
	public String getAddressCity() { return addressCity; }
	public void setAddressCity(String address_city) { this.addressCity = address_city; }	
	
	private String idParticipant;
	public String getIdParticipant() { return idParticipant; }
	public void setIdParticipant(String idParticipant) { this.idParticipant = idParticipant; }	
	
	private String raceTitle;
	public String getRaceTitle() { return raceTitle; }
	public void setRaceTitle(String raceTitle) { this.raceTitle = raceTitle; }	
	
	private int startNo;
	public int getStartNo() {return startNo;}
	public void setStartNo(int startNo) {this.startNo = startNo;}

	/**
	 * Net time is a long while gross time is an int, and both setters store the value as given
	 * without range checks.
	 */
	private long finishTimeNetSeconds;
	public long getFinishTimeNetSeconds() {	return finishTimeNetSeconds; }
	public void setFinishTimeNetSeconds(long finishTimeNetSeconds) { this.finishTimeNetSeconds = finishTimeNetSeconds; }
	
	private int finishTimeGrossSeconds;
	public int getFinishTimeGrossSeconds() {	return finishTimeGrossSeconds; }
	public void setFinishTimeGrossSeconds(int finishTimeGrossSeconds) { this.finishTimeGrossSeconds = finishTimeGrossSeconds; }
	
	private int place;
	public int getPlace() {	return place; }
	public void setPlace(int place) { this.place = place; }
	
	private String meetingTitle;
	public String getMeetingTitle() { return meetingTitle; }
	public void setMeetingTitle(String meetingTitle) { this.meetingTitle = meetingTitle; }
	
	/**
	 * The meeting date is a raw long, and nothing in this class turns it into a Date.
	 */
	private long meetingDate;
	public long getMeetingDate() {	return meetingDate; }
	public void setMeetingDate(long meetingDate) { this.meetingDate = meetingDate; }

}
