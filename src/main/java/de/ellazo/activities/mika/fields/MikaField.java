/*
 * Base for the form entries of a registration step. The static factory maps the "type" string of a
 * JSON description to one of the concrete field classes, and each subclass builds its own view
 * from that description. Subclasses fill the shared name and value fields, which getValue reports
 * as a one-entry map keyed by name.
 */
package de.ellazo.activities.mika.fields;

import android.app.Activity;
import android.view.View;

import de.ellazo.activities.mika.core.IMikaViewEntity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eine Abstrakte Klasse, die die Grundlegenden Methoden eines View-Elements bietet.
 */
public abstract class MikaField implements IMikaViewEntity
{

    /**
     * Keys read from the JSON description; LISTDATA_VALUE and LISTDATA_LABELTEXT name the keys
     * inside each listData entry, and LISTDATA_LABELTEXT and LABELTEXT hold the same string.
     */
    public static final String LISTDATA_VALUE = "value";
    public static final String LISTDATA = "listData";
    public static final String LISTDATA_LABELTEXT = "labelText";
    
    public static final String DEFAULTVALUE = "defaultValue";
    public static final String LABELTEXT = "labelText";
    public static final String MAXLENGTH = "maxLength";
    public static final String REQUIRED = "required";
    public static final String IMAGEURL = "imageUrl";
    public static final String TOOLTIPTEXT = "tooltipText";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String ENABLED = "enabled";

    /**
     * der Wert des Feldes 
     */
    protected String                   value;
    /**
     * Der Identifikator des Feldes
     */
    protected String                   name;

    /**
     * Erzeugt ein MikaField Objekt. Je nach Wert von fielddata wird ein entsprechendes
     * MikaField-Objekt instanziiert und dieses zurückgegeben.
     * 
     * @param fielddata Die JSONDaten, die das Objekt beschreiben
     * @param activity Die Activity
     * @return Ein Objekt, das eines der MikaField-Klassen implementiert. 
     */
    public static MikaField factory(JSONObject fielddata, Activity activity)
    {

        // The type match ignores case, so "EMail" and "email" both give MikaField_EMail; a missing
        // or unknown type, or a JSONException while reading it, returns null.
        MikaField field = null;
        try
        {
            if (fielddata.has("type"))
            {
                // text
                if (fielddata.getString("type").equalsIgnoreCase("text"))
                {
                    field = new MikaField_Text(fielddata, activity);
                } else if (fielddata.getString("type").equalsIgnoreCase("one_of"))
                {
                    field = new MikaField_OneOf(fielddata, activity);
                } else if (fielddata.getString("type").equalsIgnoreCase("email"))
                {
                    field = new MikaField_EMail(fielddata, activity);
                } else if (fielddata.getString("type").equalsIgnoreCase("phone"))
                {
                    field = new MikaField_Phone(fielddata, activity);
                } else if (fielddata.getString("type").equalsIgnoreCase("date_dmy"))
                {
                    field = new MikaField_DateDMY(fielddata, activity);
                } else if (fielddata.getString("type").equalsIgnoreCase("nationality"))
                {
                    field = new MikaField_Nationality(fielddata, activity);
                } else if (fielddata.getString("type").equalsIgnoreCase("country"))
                {
                    field = new MikaField_Country(fielddata, activity);
                } else if (fielddata.getString("type").equalsIgnoreCase("boolean"))
                {
                    field = new MikaField_Boolean(fielddata, activity);
                } else if (fielddata.getString("type").equalsIgnoreCase("password"))
                {
                    field = new MikaField_Password(fielddata, activity);
                }
            }
        }
        catch (JSONException e)
        {
        }
        return field;
    }

    /**
     * name is set only by subclasses; MikaField_Boolean, MikaField_Country and MikaField_DateDMY
     * set it in createView, so for them this returns null before the first getView call.
     */
    @Override
    public String getName()
    {
        return this.name;
    }

    /**
     * Returns a new map with the single entry name to value; a null name or value is stored as it
     * is, since HashMap accepts both. MikaField_Boolean overrides this.
     */
    @Override
    public HashMap<String, String> getValue()
    {
        HashMap<String,String> ret = new HashMap<String, String>();
        ret.put(this.name, this.value);
        return ret;
    }

    @Override
    public abstract View getView();

}
