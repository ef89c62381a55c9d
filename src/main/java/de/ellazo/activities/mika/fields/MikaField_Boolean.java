/*
 * Shows a labelled checkbox for a yes/no entry and reports its state as the text "true" or
 * "false". The view is inflated on the first getView call, which also reads name, label, default
 * and enabled flag from the JSON description. The checkbox listener then keeps bvalue in step with
 * the user's clicks.
 */
package de.ellazo.activities.mika.fields;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.ellazo.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MikaField_Boolean extends MikaField
{
    private JSONObject fielddata;
    private Activity activity;
    private View view;

    /**
     * The state reported by getValue; false until a default of "true" or a user click sets it.
     */
    protected boolean bvalue;

    public MikaField_Boolean(JSONObject fielddata, Activity activity)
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

    /**
     * Overrides the base map so the entry is the text "true" or "false", never null; before
     * getView has run, name is still null, so the key is null.
     */
    public HashMap<String, String> getValue()
    {
        HashMap<String, String> ret = new HashMap<String, String>();
        if (this.bvalue)
        {
            ret.put(this.name, "true");
        } else
        {
            ret.put(this.name, "false");
        }
        return ret;
    }

    private void createView()
    {
        this.view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.layout_mika_booleanfield, null);

        TextView title = (TextView) this.view.findViewById(R.id.textView_mika_textfield_title);
        CheckBox button = (CheckBox) this.view.findViewById(R.id.checkBox_mika_booleanValue);
        try
        {

            if (this.fielddata.has(NAME))
            {
                this.name = this.fielddata.getString(NAME);
            }

            if (title != null)
            {
                // A label of the literal text "null" counts as absent and hides the title;
                // otherwise a required field gets "*" before the colon, e.g. labelText
                // "Newsletter" with required true shows "Newsletter*:".
                if (this.fielddata.has(LABELTEXT) && !this.fielddata.getString(LABELTEXT).equalsIgnoreCase("null"))
                {
                    String tmpTitle = this.fielddata.getString(LABELTEXT);
                    if (this.fielddata.has(REQUIRED) && this.fielddata.getBoolean(REQUIRED))
                    {
                        tmpTitle += "*";
                    }
                    tmpTitle += ":";
                    title.setText(tmpTitle);
                } else
                {
                    title.setVisibility(View.GONE);
                }
            }

            if (button != null)
            {
                // Only a default equal to "true", ignoring case, checks the box; any other text
                // unchecks it, and with no default the checkbox is left as inflated while bvalue
                // stays false.
                if (this.fielddata.has(DEFAULTVALUE)
                        && !this.fielddata.getString(DEFAULTVALUE).equalsIgnoreCase("null"))
                {
                    if (this.fielddata.getString(DEFAULTVALUE).equalsIgnoreCase("true"))
                    {
                        button.setChecked(true);
                        this.bvalue = true;

                    } else
                    {
                        button.setChecked(false);
                        this.bvalue = false;
                    }

                }
                // Without enabled=true the checkbox is disabled, so bvalue keeps its default.
                if (this.fielddata.has(ENABLED) && this.fielddata.getBoolean(ENABLED))
                {
                    button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            MikaField_Boolean.this.bvalue = isChecked;

                        }
                    });
                } else
                {
                    button.setEnabled(false);
                }
            }
        }
        catch (JSONException e)
        {
        }

    }

}
