/*
 * Shows a date as day.month.year and reports it as year-month-day text in value. The first getView
 * call inflates the view, reads name, label and an optional default, and fills mYear, mMonth and
 * mDay, with mMonth zero-based as in Calendar. updateDisplay turns these three fields into both
 * the shown text and value. When enabled, tapping the field opens a date picker seeded with the
 * current fields, and its result goes through updateDisplay again.
 */
package de.ellazo.activities.mika.fields;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import de.ellazo.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MikaField_DateDMY extends MikaField
{
    private JSONObject fielddata;
    private Activity activity;
    private View view;

    /**
     * Current date parts; mMonth runs from 0 to 11, so each output adds 1.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Set once a default was parsed or a date was picked; until then value stays null and the
     * field shows labelText.
     */
    private boolean datechanged;

    public MikaField_DateDMY(JSONObject fielddata, Activity activity)
    {
        this.fielddata = fielddata;
        this.activity = activity;
    }

    public View getView()
    {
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

        TextView title = (TextView) this.view.findViewById(R.id.textView_mika_textfield_title);
        TextView textfield = (TextView) this.view.findViewById(R.id.editText_mika_textfield_field);
        try
        {

            // Name des Textfeldes
            if (this.fielddata.has(NAME))
            {
                this.name = this.fielddata.getString(NAME);
            }

            // Title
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

            // Textfeld Inhalt
            if (textfield != null)
            {

                String tmpDefaultValue = null;
                // Empty text and the literal "null" both count as no default.
                if (this.fielddata.has(DEFAULTVALUE) && !TextUtils.isEmpty(this.fielddata.getString(DEFAULTVALUE))
                        && !this.fielddata.getString(DEFAULTVALUE).equalsIgnoreCase("null"))
                {
                    tmpDefaultValue = this.fielddata.getString(DEFAULTVALUE);
                }

                Calendar c = Calendar.getInstance();
                // Parse Date from String
                if (tmpDefaultValue != null && tmpDefaultValue.length() == 10)
                {
                    String year = tmpDefaultValue.substring(0, 4);
                    String month = tmpDefaultValue.substring(5, 7);
                    String day = tmpDefaultValue.substring(8, 10);
                    c = new GregorianCalendar(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer.valueOf(day));
                    this.datechanged = true;
                }
                this.mYear = c.get(Calendar.YEAR);
                this.mMonth = c.get(Calendar.MONTH);
                this.mDay = c.get(Calendar.DAY_OF_MONTH);

                updateDisplay();

                // falls das Textfeld aktiviert sein soll
                if (this.fielddata.has(ENABLED) && this.fielddata.getBoolean(ENABLED))
                {
                    // Listener, um den Datumsauswahl-Dialog zu zeigen
                    textfield.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // The picker reports the month zero-based as well, so it is stored
                            // unchanged.
                            DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
                            {
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                                {
                                    MikaField_DateDMY.this.mYear = year;
                                    MikaField_DateDMY.this.mMonth = monthOfYear;
                                    MikaField_DateDMY.this.mDay = dayOfMonth;
                                    MikaField_DateDMY.this.datechanged = true;
                                    updateDisplay();
                                }
                            };
                            DatePickerDialog dialog = new DatePickerDialog(MikaField_DateDMY.this.activity,
                                    mDateSetListener, MikaField_DateDMY.this.mYear, MikaField_DateDMY.this.mMonth,
                                    MikaField_DateDMY.this.mDay);
                            dialog.show();
                        }
                    });
                }
            }
        }
        catch (JSONException e)
        {
        }

    }

    /**
     * Writes both forms from the same fields with zero padding, e.g. mDay 5 and mMonth 0 come out
     * as "05" and "01", and the year as four digits.
     */
    private void updateDisplay()
    {
        TextView textfield = (TextView) this.view.findViewById(R.id.editText_mika_textfield_field);
        if (textfield != null)
        {
            if (this.datechanged)
            {
                this.value = String.format("%04d-%02d-%02d", this.mYear, this.mMonth + 1, this.mDay);
                textfield.setText(String.format("%02d.%02d.%04d", this.mDay, this.mMonth + 1, this.mYear));
            } else
            {
                // Without a set date the field keeps showing labelText, and value is left
                // untouched.
                if (this.fielddata.has(LABELTEXT))
                {
                    try
                    {
                        textfield.setText(this.fielddata.getString(LABELTEXT));
                    }
                    catch (JSONException e)
                    {
                    }
                }
            }
        }
    }
}
