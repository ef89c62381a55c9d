/*
 * Turns the JSON description of one registration step into view entities off the UI thread and
 * hands them to the caller one at a time. doInBackground picks the sub-object named by step and
 * walks its "fields", "gimmicks" and "vouchers" arrays in that order. Each entry is built through
 * the matching factory and handed to publishProgress, and onProgressUpdate forwards it to addField
 * on the UI thread. The caller's progress dialog is shown in onPreExecute and hidden in
 * onPostExecute, right after addSubmitButton, so the submit button follows the entities.
 */
package de.ellazo.activities.mika.core;

import android.app.Activity;
import android.os.AsyncTask;

import de.ellazo.activities.mika.fields.MikaField;
import de.ellazo.activities.mika.gimmicks.MikaGimmick;
import de.ellazo.activities.mika.vouchers.MikaVoucher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ein AsyncTask, der aus den JSON-Daten, die die einzelnen View-Objekte beschreiben, diese
 * View-Objekte erzeugt und nacheinander an den Aufrufer weitergibt
 */
public class MikaViewbuilder extends AsyncTask<JSONObject, IMikaViewEntity, Void>
{
    private final IMikaViewbuilderCaller caller;
    private String step;
    private final Activity activity;

    /**
     * Erstellt ein MikaViewbuilder-Objekt
     * 
     * @param caller Das Aufruf-Objekt, das die Methode showProgressDialog implementieren soll
     * und ein callback bekommt, wenn die Daten gezeichnet werden müssen.
     * @param step Der string, der bezeichnet, welche Daten angezeigt werden
     * @param activity
     */
    public MikaViewbuilder(IMikaViewbuilderCaller caller, String step, Activity activity)
    {
        this.caller = caller;
        this.step = step;
        this.activity = activity;
    }

    protected void onPreExecute()
    {
        this.caller.showProgressDialog(true);
    }

    protected Void doInBackground(JSONObject... jsonSet)
    {
        // A JSONException anywhere ends the whole walk: entities already published stay, and later
        // sections are skipped, e.g. a bad entry in "fields" means no gimmicks or vouchers are
        // built.
        try
        {
            // If there is no input or no key equal to step, nothing is published, but
            // onPostExecute still adds the submit button.
            if (jsonSet != null && jsonSet[0] != null && jsonSet[0].has(step))
            {
                JSONObject data = jsonSet[0].getJSONObject(step);
                IMikaViewEntity view;
                JSONArray array;
                int fieldcount = 0;

                if (data.has("fields"))
                {
                    array = data.getJSONArray("fields");
                    fieldcount = array.length();
                    for (int i = 0; i < fieldcount; i++)
                    {
                        // MikaField.factory returns null for an unknown type, and that null is
                        // published and passed to addField as it is.
                        view = MikaField.factory(array.getJSONObject(i), this.activity);
                        publishProgress(view);
                    }

                }

                if (data.has("gimmicks"))
                {
                    array = data.getJSONArray("gimmicks");
                    fieldcount = array.length();
                    for (int i = 0; i < fieldcount; i++)
                    {
                        view = MikaGimmick.factory(array.getJSONObject(i), this.activity);
                        publishProgress(view);
                    }
                }

                if (data.has("vouchers"))
                {
                    array = data.getJSONArray("vouchers");
                    fieldcount = array.length();
                    for (int i = 0; i < fieldcount; i++)
                    {
                        view = MikaVoucher.factory(array.getJSONObject(i), this.activity);
                        publishProgress(view);
                    }
                }
            }
        }
        catch (JSONException e)
        {
        }

        return null;
    }

    /**
     * Each publishProgress call here carries one entity, so only view[0] is read.
     */
    protected void onProgressUpdate(IMikaViewEntity... view)
    {
        this.caller.addField(view[0]);
    }

    protected void onPostExecute(Void result)
    {
        this.caller.addSubmitButton();
        this.caller.showProgressDialog(false);
    }

}
