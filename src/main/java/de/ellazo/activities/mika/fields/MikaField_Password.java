package de.ellazo.activities.mika.fields;

import android.app.Activity;
import android.text.InputType;

import org.json.JSONObject;

/**
 * A text field for a password; the input is shown masked.
 */
public class MikaField_Password extends MikaField_Text
{
	/**
	 * Same as a text field. The password variation masks the typed characters.
	 */
	public MikaField_Password(JSONObject fielddata, Activity activity)
	{
		super(fielddata, activity, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
}
