package de.ellazo.activities.mika.fields;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.ellazo.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field for free text input.
 */
public class MikaField_Text extends MikaField
{
	private JSONObject fielddata;
	private Activity activity;
	private View view;
	private int inputType;

	public MikaField_Text(JSONObject fielddata, Activity activity)
	{
		this(fielddata, activity, InputType.TYPE_CLASS_TEXT);
	}

	/**
	 * for the text fields that differ only in their input type (e-mail, phone, password).
	 */
	protected MikaField_Text(JSONObject fielddata, Activity activity, int inputType)
	{
		this.fielddata = fielddata;
		this.activity = activity;
		this.inputType = inputType;
	}

	public View getView()
	{
		// Built once; the field and its value listener are set up only on the first call.
		if (this.view == null)
		{
			createView();
		}
		return this.view;
	}

	private void createView()
	{
		this.view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.layout_mika_textfield, null);

		TextView title = (TextView) this.view.findViewById(R.id.textView_mika_textfield_title);
		EditText textfield = (EditText) this.view.findViewById(R.id.editText_mika_textfield_field);
		// A JSONException, e.g. a "required" that is not a boolean, leaves the rest of the field
		// unset.
		try
		{
			if (this.fielddata.has(NAME))
			{
				this.name = this.fielddata.getString(NAME);
			}

			// Title: label text, "*" if required, then ":"
			if (title != null)
			{
				String tmpTitle = "";
				if (this.fielddata.has(LABELTEXT))
				{
					tmpTitle = this.fielddata.getString(LABELTEXT);
				}
				if (this.fielddata.has(REQUIRED) && this.fielddata.getBoolean(REQUIRED))
				{
					tmpTitle += "*";
				}
				tmpTitle += ":";
				title.setText(tmpTitle);
			}

			if (textfield != null)
			{
				textfield.setInputType(this.inputType);

				// A maxLength of 0 or less, or one that is not a number, sets no limit.
				int maxLength = this.fielddata.optInt(MAXLENGTH, 0);
				if (maxLength > 0)
				{
					// This replaces any filters the field had. E.g. maxLength 20 cuts typed or
					// pasted text at 20 characters.
					textfield.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
				}

				// An empty or literal "null" default is treated as no default; value is then "".
				String text = "";
				if (this.fielddata.has(DEFAULTVALUE) && !TextUtils.isEmpty(this.fielddata.getString(DEFAULTVALUE))
						&& !this.fielddata.getString(DEFAULTVALUE).equalsIgnoreCase("null"))
				{
					text = this.fielddata.getString(DEFAULTVALUE);
				}
				textfield.setText(text);
				// The value is read back from the field, so a default longer than maxLength is
				// stored cut to that limit.
				this.value = textfield.getText().toString();

				// Only an enabled field can be edited; value follows the text as it is typed.
				if (this.fielddata.has(ENABLED) && this.fielddata.getBoolean(ENABLED))
				{
					textfield.addTextChangedListener(new TextWatcher()
					{
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
						}

						@Override
						public void afterTextChanged(Editable s)
						{
							MikaField_Text.this.value = s.toString();
						}
					});
				} else
				{
					// A disabled field keeps its default as the value and cannot be edited.
					textfield.setEnabled(false);
				}
			}
		}
		catch (JSONException e)
		{
		}
	}
}
