package de.ellazo.activities.mika.fields;

import android.app.Activity;

import org.json.JSONObject;

/**
 * A field that lets the user choose a nationality: the choice of a {@link MikaField_Country},
 * from the same list of countries plus the field's own listData.
 */
public class MikaField_Nationality extends MikaField_Country
{
	/**
	 * Built exactly like MikaField_Country; only the class differs.
	 */
	public MikaField_Nationality(JSONObject fielddata, Activity activity)
	{
		super(fielddata, activity);
	}
}
