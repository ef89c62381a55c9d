/*
 * Makes a text field with an e-mail address keyboard; otherwise it behaves like MikaField_Text.
 */
package de.ellazo.activities.mika.fields;

import android.app.Activity;
import android.text.InputType;

import org.json.JSONObject;

/**
 * A text field for an e-mail address.
 */
public class MikaField_EMail extends MikaField_Text
{
	public MikaField_EMail(JSONObject fielddata, Activity activity)
	{
		// The e-mail variation only refines the text class, so both flags are combined.
		super(fielddata, activity, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}
}
