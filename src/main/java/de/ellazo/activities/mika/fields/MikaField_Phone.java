package de.ellazo.activities.mika.fields;

import android.app.Activity;
import android.text.InputType;

import org.json.JSONObject;

/**
 * A text field for a phone number.
 */
public class MikaField_Phone extends MikaField_Text
{
	/**
	 * Same as a text field, with the phone number keyboard.
	 */
	public MikaField_Phone(JSONObject fielddata, Activity activity)
	{
		super(fielddata, activity, InputType.TYPE_CLASS_PHONE);
	}
}
