package de.ellazo.activities.mika.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import de.ellazo.EllaZoApplication;

/**
 * Eine AsyncTask, um Daten an MIKA zu senden. Hier wird nur die POST-Methode benutzt.
 */
public class MikaSubmit extends AsyncTask<JSONObject, Void, JSONObject>
{
    private final IMikaSubmitCaller caller;
    private String step;
    private final Activity activity;

    /**
     * Erstellt ein MikaSubmit-Objekt
     * 
     * @param caller Das Aufruf-Objekt, das die Methode showProgressDialog implementieren soll
     * und die Antwort des Servers über checkResponse bekommt.
     * @param step Der string, der bezeichnet, welche Daten gesendet werden
     * @param activity zeigt die Fehlermeldung, wenn keine Antwort kommt
     */
    public MikaSubmit(IMikaSubmitCaller caller, String step, Activity activity)
    {
        this.caller = caller;
        this.step = step;
        this.activity = activity;
    }

    protected void onPreExecute()
    {
        this.caller.showProgressDialog(true);
    }

    /**
     * Runs on a worker thread; only params[0] is read, so a call without arguments throws
     * ArrayIndexOutOfBoundsException instead of returning null.
     */
    protected JSONObject doInBackground(JSONObject... params)
    {
        JSONObject ret = null;
        try
        {
            JSONObject json = params[0];

            // http vorbereiten und ausführen
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80));

            // SSL Anforderungen
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpParams hparams = new BasicHttpParams();
            // Optimierungen
            hparams.setParameter("http.conn-manager.max-total", Integer
                    .valueOf(30));
            hparams
                    .setParameter("http.conn-manager.max-per-route",
                            new ConnPerRouteBean(30));

            // Disabling expect-continue sends the body straight away instead of waiting for a 100
            // response first.
            hparams.setParameter("http.protocol.expect-continue", Boolean.valueOf(false));

            // HTTP parameters
            HttpProtocolParams.setVersion(hparams, HttpVersion.HTTP_1_1);

            // Instantiate and configure the client
            ClientConnectionManager cm = new SingleClientConnManager(
                    hparams, schemeRegistry);
            // A fresh client and connection manager are built for every request, so the pool
            // limits set above only apply within this one call.
            HttpClient httpclient = new DefaultHttpClient(cm, hparams);

            // The step string is appended to the path unencoded, so it must already be a valid URL
            // path segment.
            HttpPost httppost = new HttpPost(
                    EllaZoApplication.BASEURL_MIKA_ROOT + "sps/SportsProPortal/rest/appapi/singleregistration/"
                            + this.step);
            // Prepare header
            httppost.setHeader(new BasicHeader("Content-Type",
                    "application/json"));
            httppost.setHeader(new BasicHeader("Content-Encoding",
                    "UTF-8"));

            // Execute the HTTP Request with entity
            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            httppost.setEntity(se);
            HttpResponse response = httpclient.execute(httppost);

            if (response != null)
            {
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                Log.i("mika", "status: " + statusLine + " - " + statusCode);

                // Any status other than 200 leaves ret null, so the caller never gets
                // checkResponse for error replies; onPostExecute reports them instead.
                if (statusCode == HttpStatus.SC_OK)
                {
                    String content = EntityUtils.toString(response.getEntity(),
                            "UTF-8");
                    JSONTokener jsonTokener = new JSONTokener(content);
                    // The cast assumes the body is a JSON object; a top-level array or string
                    // throws ClassCastException, caught below like a parse error.
                    ret = (JSONObject) jsonTokener.nextValue();
                    Log.i("response", ret.toString(3));
                }
            } else
            {
                Log.i("mika", "response == null");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }

        // Null here means no usable response, whether from a network failure, a bad status or a
        // parse error.
        return ret;
    }

    /**
     * Runs on the UI thread. The progress dialog is hidden even when result is null; the user is
     * then told that the data could not be sent.
     */
    protected void onPostExecute(JSONObject result)
    {
        if (result != null)
        {
            // dem aufrufenden objekt die daten mitgeben
            this.caller.checkResponse(result);
        }
        else
        {
            new AlertDialog.Builder(this.activity).setTitle("Fehler!")
                    .setMessage("Die Daten konnten nicht gesendet werden. Bitte versuche es noch einmal.")
                    .setNeutralButton("Okay", null).show();
        }
        this.caller.showProgressDialog(false);
    }
}
