/*
 * Lets the user pick one country from a list and reports the chosen key as value. The constructor
 * downloads the list through loadCountries, doing network I/O on the calling thread, which is the
 * background thread when MikaViewbuilder builds fields in doInBackground. listdata_keys and
 * listdata_values are kept in parallel, so index i of one belongs to index i of the other, and
 * createView appends any listData entries from the JSON after the downloaded ones. Tapping the
 * field opens a single-choice dialog over the labels; a choice stores the key in value and shows
 * its label.
 */
package de.ellazo.activities.mika.fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.ellazo.EllaZoApplication;
import de.ellazo.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Ein View-Objekt, das dem Nutzer ermöglicht, ein Land zu wählen.
 */
public class MikaField_Country extends MikaField
{
    private JSONObject fielddata;
    private Activity   activity;
    private View       view;

    /**
     * Enthält die Keys der auswählbaren Optionen
     */
    protected ArrayList<String> listdata_keys;
    /**
     * Enthält die Labels der auswählbaren Optionen
     */
    protected ArrayList<String> listdata_values;

    /**
     * Erstellt ein MikaField-Objekt, das einen Texteditor mit Auswahloptionen darstellt.
     * 
     * @param fielddata Die JSON-Daten, die das View-Element beschreiben
     * @param activity
     */
    public MikaField_Country(JSONObject fielddata, Activity activity)
    {
        this.fielddata = fielddata;
        this.activity = activity;
        // Both lists must exist before loadCountries runs, since the download appends to them.
        this.listdata_keys = new ArrayList<String>();
        this.listdata_values = new ArrayList<String>();

        loadCountries();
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

        final TextView title = (TextView) this.view.findViewById(R.id.textView_mika_textfield_title);
        final TextView textfield = (TextView) this.view.findViewById(R.id.editText_mika_textfield_field);
        try
        {

            // Name des Textfeldes
            if (this.fielddata.has(NAME))
            {
                this.name = this.fielddata.getString(NAME);
            }

            // mögliche Auswahloptionen
            if (this.fielddata.has(LISTDATA))
            {
                // Each listData entry needs both value and labelText; a missing key throws and
                // ends createView early, keeping the entries read so far but skipping title and
                // text setup.
                JSONArray datas = this.fielddata.getJSONArray(LISTDATA);
                int count = datas.length();
                for (int i = 0; i < count; i++)
                {
                    JSONObject data = datas.getJSONObject(i);
                    this.listdata_keys.add(data.getString(LISTDATA_VALUE));
                    this.listdata_values.add(data.getString(LISTDATA_LABELTEXT));
                }
            }

            // Title
            String tmpTitle = "";
            // The title text is also kept in strTitle for the dialog; if the layout has no title
            // view it stays empty.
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
            final String strTitle = tmpTitle;

            // Textfeld Inhalt
            if (textfield != null)
            {
                // The field first shows labelText; a default found in listdata_keys by exact,
                // case-sensitive match replaces it with that key's label, e.g. keys [a, b], labels
                // [A-Land, B-Land] and default "b" show "B-Land".
                String text = "";
                if (this.fielddata.has(LABELTEXT) && !TextUtils.isEmpty(this.fielddata.getString(LABELTEXT))
                        && !this.fielddata.getString(LABELTEXT).equalsIgnoreCase("null"))
                {
                    text = this.fielddata.getString(LABELTEXT);
                }
                String tmpDefaultValue = "";
                if (this.fielddata.has(DEFAULTVALUE)
                        && !this.fielddata.getString(DEFAULTVALUE).equalsIgnoreCase("null"))
                {
                    tmpDefaultValue = this.fielddata.getString(DEFAULTVALUE);
                    if (this.listdata_keys.contains(tmpDefaultValue))
                    {
                        text = this.listdata_values.get(this.listdata_keys.indexOf(tmpDefaultValue));
                    }
                }
                // value takes the default even when it is not in the list, and is "" when there is
                // no default or it is the text "null".
                this.value = tmpDefaultValue;
                textfield.setText(text);
                // Without enabled true, or with no options at all, no click listener is set, so
                // the selection cannot be changed here.
                final String defaultValue = tmpDefaultValue;

                // falls das Textfeld aktiviert sein soll
                if (this.fielddata.has(ENABLED) && this.fielddata.getBoolean(ENABLED)
                        && !this.listdata_keys.isEmpty())
                {
                    // Listener, um Dropdown-Liste zu zeigen
                    textfield.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // bilde Items, die in Dialog angezeigt werden
                            final int count = MikaField_Country.this.listdata_keys.size();
                            final String[] keys = new String[count];
                            final String[] values = new String[count];
                            // index stays -1 when no key matches, which opens the dialog with no
                            // item preselected; keys are compared ignoring case, and the last
                            // match wins.
                            int index = -1;
                            for (int i = 0; i < count; i++)
                            {
                                String key = MikaField_Country.this.listdata_keys.get(i);
                                String value = MikaField_Country.this.listdata_values.get(i);
                                keys[i] = key;
                                values[i] = value;
                                if (MikaField_Country.this.value != null)
                                {
                                    if (key.equalsIgnoreCase(MikaField_Country.this.value))
                                    {
                                        index = i;
                                    }
                                } else
                                {
                                    if (key.equalsIgnoreCase(defaultValue))
                                    {
                                        index = i;
                                    }
                                }
                            }

                            // Dialog zeichnen
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    MikaField_Country.this.activity);
                            builder.setTitle(strTitle);
                            builder.setSingleChoiceItems(values, index, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int item)
                                {
                                    // keys and values were filled together when the dialog opened,
                                    // so item points to the same position in both.
                                    MikaField_Country.this.value = keys[item];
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

    /**
     * Lädt alle Länder von MIKA herunter und speichert sie in den Attributen
     * listdata_keys und listdata_values
     */
    private void loadCountries()
    {
        // Expects a 200 reply whose body is an object with an "items" array of entries with value
        // and labelText; another status, a null response or an exception leaves the lists with
        // whatever was added before it, possibly nothing.
        try
        {
            // http vorbereiten und ausführen
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80));

            // SSL Anforderungen
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // Same client setup as the submit task: up to 30 connections, no expect-continue,
            // HTTP/1.1, and a new client for each call.
            HttpParams hparams = new BasicHttpParams();
            // Optimierungen
            hparams.setParameter("http.conn-manager.max-total", Integer
                    .valueOf(30));
            hparams
                    .setParameter("http.conn-manager.max-per-route",
                            new ConnPerRouteBean(30));

            hparams.setParameter("http.protocol.expect-continue", Boolean.valueOf(false));

            // HTTP parameters
            HttpProtocolParams.setVersion(hparams, HttpVersion.HTTP_1_1);

            // Instantiate and configure the client
            ClientConnectionManager cm = new SingleClientConnManager(
                    hparams, schemeRegistry);
            HttpClient httpclient = new DefaultHttpClient(cm, hparams);

            HttpGet httpget = new HttpGet(
                    EllaZoApplication.BASEURL_MIKA_ROOT + "api-sps/singleregistration/countries");

            // Execute the HTTP Request
            HttpResponse response = httpclient.execute(httpget);

            if (response != null)
            {
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    String content = EntityUtils.toString(response.getEntity(),
                            "UTF-8");
                    JSONTokener jsonTokener = new JSONTokener(content);
                    JSONObject data = (JSONObject) jsonTokener.nextValue();
                    // For a body like {"items":[{"value":"x","labelText":"X"}]} this adds "x" to
                    // listdata_keys and "X" to listdata_values at the same index.
                    JSONArray items = data.getJSONArray("items");
                    int count = items.length();
                    for (int i = 0; i < count; i++)
                    {
                        JSONObject item = items.getJSONObject(i);
                        this.listdata_keys.add(item.getString("value"));
                        this.listdata_values.add(item.getString("labelText"));
                    }
                }
            }
        }
        catch (JSONException e)
        {
        }
        catch (UnsupportedEncodingException e)
        {
        }
        catch (ClientProtocolException e)
        {
        }
        catch (IOException e)
        {
        }
    }
}
