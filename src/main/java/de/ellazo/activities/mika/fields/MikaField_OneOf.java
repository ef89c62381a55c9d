package de.ellazo.activities.mika.fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.ellazo.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field that lets the user choose one of the options in listData.
 */
public class MikaField_OneOf extends MikaField
{
	private JSONObject fielddata;
	private Activity activity;
	private View view;

	/**
	 * Keys of the options
	 */
	protected ArrayList<String> listdata_keys;
	/**
	 * Labels of the options
	 */
	protected ArrayList<String> listdata_values;

	/**
	 * Creates a field that shows a text with a choice of options.
	 *
	 * @param fielddata The JSON data that describe the field
	 * @param activity
	 */
	public MikaField_OneOf(JSONObject fielddata, Activity activity)
	{
		this.fielddata = fielddata;
		this.activity = activity;
		// The two lists run in parallel: index i of both belongs to the same option.
		this.listdata_keys = new ArrayList<String>();
		this.listdata_values = new ArrayList<String>();
	}

	public View getView()
	{
		// The view is built only once. The option lists are also filled here, so they are never
		// filled twice.
		if (this.view == null)
		{
			createView();
		}
		return this.view;
	}

	private void createView()
	{
		this.view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.layout_mika_dropdownfield, null);

		final TextView title = (TextView) this.view.findViewById(R.id.textView_mika_textfield_title);
		final TextView textfield = (TextView) this.view.findViewById(R.id.editText_mika_textfield_field);
		try
		{
			if (this.fielddata.has(NAME))
			{
				this.name = this.fielddata.getString(NAME);
			}

			// Options from listData
			if (this.fielddata.has(LISTDATA))
			{
				JSONArray datas = this.fielddata.getJSONArray(LISTDATA);
				int count = datas.length();
				for (int i = 0; i < count; i++)
				{
					JSONObject data = datas.getJSONObject(i);
					// An option without value or labelText throws, which skips the rest of
					// createView, including the title and the field.
					this.listdata_keys.add(data.getString(LISTDATA_VALUE));
					this.listdata_values.add(data.getString(LISTDATA_LABELTEXT));
				}
			}

			// Title: label text, "*" if required, then ":"
			String tmpTitle = "";
			if (title != null)
			{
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
			// Final so the dialog can use it as its title. It stays "" when the layout has no
			// title view.
			final String strTitle = tmpTitle;

			if (textfield != null)
			{
				// The label text is shown until a default value matches a known key; then that
				// key's label replaces it.
				String text = "";
				if (this.fielddata.has(LABELTEXT) && !TextUtils.isEmpty(this.fielddata.getString(LABELTEXT))
						&& !this.fielddata.getString(LABELTEXT).equalsIgnoreCase("null"))
				{
					text = this.fielddata.getString(LABELTEXT);
				}
				String tmpDefaultValue = "";
				// A literal "null" default counts as none. An empty default still becomes the
				// value.
				if (this.fielddata.has(DEFAULTVALUE)
						&& !this.fielddata.getString(DEFAULTVALUE).equalsIgnoreCase("null"))
				{
					tmpDefaultValue = this.fielddata.getString(DEFAULTVALUE);
					if (this.listdata_keys.contains(tmpDefaultValue))
					{
						text = this.listdata_values.get(this.listdata_keys.indexOf(tmpDefaultValue));
					}
				}
				// The default is the value even when it matches no key; without one it is "".
				this.value = tmpDefaultValue;
				textfield.setText(text);

				// Only an enabled field with options opens the choice dialog.
				if (this.fielddata.has(ENABLED) && this.fielddata.getBoolean(ENABLED)
						&& !this.listdata_keys.isEmpty())
				{
					textfield.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// Keys and labels are copied on each click, so the dialog shows the
							// lists as they are then. The key match ignores case.
							final int count = MikaField_OneOf.this.listdata_keys.size();
							final String[] keys = new String[count];
							final String[] values = new String[count];
							int index = -1;
							for (int i = 0; i < count; i++)
							{
								keys[i] = MikaField_OneOf.this.listdata_keys.get(i);
								values[i] = MikaField_OneOf.this.listdata_values.get(i);
								// The current value is preselected; -1 opens the dialog with
								// nothing selected.
								if (keys[i].equalsIgnoreCase(MikaField_OneOf.this.value))
								{
									index = i;
								}
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(MikaField_OneOf.this.activity);
							builder.setTitle(strTitle);
							builder.setSingleChoiceItems(values, index, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int item)
								{
									// The key is the value; its label is shown in the field.
									MikaField_OneOf.this.value = keys[item];
									textfield.setText(values[item]);
									dialog.dismiss();
								}
							});
							builder.show();
						}
					});
				}
			}
		}
		catch (JSONException e)
		{
		}
	}
}
