/*
 * Fixed catalogue of eight plans, each holding an asset CSV path, a display label, a help page URL
 * under android_asset, and a string type id from "1" to "8". A plan is found either from a Run and
 * Target pair or from its stored type id, and the getters return the four values.
 */
package de.ellazo.data.training;

public enum TrainingsPlan {
	Einsteiger5km("training/5kmEinsteiger.csv", "5 km - Einsteiger", "file:///android_asset/training/5kmEinsteiger.html", "1"), 
	Fortgeschritten5km("training/5kmFortgeschritten.csv", "5 km - Fortgeschritten", "file:///android_asset/training/5kmFortgeschritten.html", "2"), 
	Profi5km("training/5kmProfi.csv", "5 km - Profi", "file:///android_asset/training/5kmProfi.html", "3"), 
	Einsteiger10km("training/10kmEinsteiger.csv", "10 km - Einsteiger", "file:///android_asset/training/10kmEinsteiger.html", "4"), 
	Fortgeschritten10km("training/10kmFortgeschritten.csv", "10 km - Fortgeschritten", "file:///android_asset/training/10kmFortgeschritten.html", "5"), 
	Profi10km("training/10kmProfi.csv", "10 km - Profi", "file:///android_asset/training/10kmProfi.html", "6"), 
	Fortgeschritten21km("training/21kmFortgeschritten.csv", "21 km - Fortgeschritten", "file:///android_asset/training/21kmFortgeschritten.html", "7"), 
	Profi21km("training/21kmProfi.csv", "21 km - Profi", "file:///android_asset/training/21kmProfi.html", "8");

	/**
	 * Relative asset path of the plan's CSV data, for example "training/5kmProfi.csv".
	 */
	private String filename;
	private String name;
	private String helpfile;
	/**
	 * Digit string that identifies the plan; getTrainingsPlan(String) looks it up and getTypeID
	 * returns it.
	 */
	private String type;
	
	private TrainingsPlan(String file, String name, String helpfile, String type) {
		this.filename = file;
		this.name = name;
		this.helpfile = helpfile;
		this.type = type;
	}

	/**
	 * Maps the pair with nested switches; a null run or target throws NullPointerException, as
	 * Java does for a switch on a null enum.
	 */
	public static TrainingsPlan getTrainingsPlan(Run run, Target target) {

		TrainingsPlan result = null;

		switch (run) {
		case RUN_5KM:
			switch (target) {
			case INSZIEL:
				result = Einsteiger5km;
				break;
			case ZEITBESSER:
				result = Fortgeschritten5km;
				break;
			case ERSTERSEIN:
				result = Profi5km;
				break;
			}
			break;
		case RUN_10KM:
			switch (target) {
			case INSZIEL:
				result = Einsteiger10km;
				break;
			case ZEITBESSER:
				result = Fortgeschritten10km;
				break;
			case ERSTERSEIN:
				result = Profi10km;
				break;

			}
			break;

		// The 21 km branch has no INSZIEL case, so RUN_21KM with INSZIEL returns null and callers
		// must handle that.
		case RUN_21KM:
			switch (target) {
			case ZEITBESSER:
				result = Fortgeschritten21km;
				break;
			case ERSTERSEIN:
				result = Profi21km;
				break;
			}

		}

		return result;
	}

	/**
	 * Linear scan over all plans, ignoring case; for example "7" gives Fortgeschritten21km, and an
	 * unknown or null id gives null.
	 */
	public static TrainingsPlan getTrainingsPlan(String type) {
		for (TrainingsPlan t : TrainingsPlan.values()) {
			if (t.type.equalsIgnoreCase(type)) {
				return t;
			}
		}
		
		return null;
	}
	
	public String getFilename() {
		return filename;
	}

	public String getName() {
		return name;
	}
	
	public String getHelpfile() {
		return helpfile;
	}
	
	public String getTypeID() {
		return type;
	}
}
