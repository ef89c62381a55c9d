/*
 * Shows a registration form whose fields come from the server. onCreateView sets the header texts
 * and starts MikaRequest, which fetches the form definition in the background; handleResponse then
 * hands it to MikaViewbuilder, which creates one field per entry, adds each on the UI thread and
 * finally appends the submit button. Tapping the button runs submitData, which collects the field
 * values, adds the meeting id and posts them with MikaSubmit. checkResponse then reports the first
 * validation error or confirms the new account and goes back. Each task shows the progress dialog
 * in onPreExecute and hides it in onPostExecute.
 */
package de.ellazo.activities.mika;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.ellazo.EllaZoApplication;
import de.ellazo.R;
import de.ellazo.activities.mika.core.IMikaViewEntity;
import de.ellazo.activities.mika.core.MikaStep;
import de.ellazo.activities.mika.fields.MikaField;
import de.ellazo.activities.tabbar.Tabbar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This shows the account registration form.
 *
 */
public class MikaAccountRegistration extends MikaStep {

    /**
     * TITLE and ID go into the arguments for the tab stack; the header text shown on the form is
     * set separately in onCreateView.
     */
    public static final String TITLE = "Registrieren";
    public static final String ID = "MikaAccountRegistration";

    public static MikaAccountRegistration newInstance() {
        MikaAccountRegistration f = new MikaAccountRegistration();
        Bundle args = new Bundle();
        args.putString("id", ID);
        args.putString("title", TITLE);
        f.setArguments(args);
        return f;
    }

    /**
     * Public, so the system can re-create the fragment; newInstance sets the id and title
     * arguments.
     */
    public MikaAccountRegistration() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inherited setup runs before the header setters and loadData; mainview, returned
        // below, is not assigned in this class.
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle("Registrierung");
        setMsg("Trage deine Daten in das Formular ein. Felder, die mit einem * markiert sind, sind dabei zwingend erforderlich.");
        loadData();
        return mainview;
    }


    /**
     * Only starts the request; the form is built later, when the task's onPostExecute calls
     * handleResponse.
     */
    private void loadData() {
        MikaRequest con = new MikaRequest();
        con.execute();
    }

    /**
     * Runs on the UI thread after the form request. A null result is passed on as well:
     * MikaViewbuilder then adds no fields, only the submit button.
     */
    private void handleResponse(JSONObject result) {
        if (getActivity() == null) return;

        MikaViewbuilder builder = new MikaViewbuilder(getActivity());
        builder.execute(result);

    }


    @Override
    public void addSubmitButton() {
        // Called from MikaViewbuilder.onPostExecute after all fields are added, so the button
        // lands last in the field container; skipped if the fragment was detached meanwhile.
        if (getActivity() == null) return;
        // create registration button
        Button submit = new Button(getActivity());
        submit.setText("Registrieren");
        submit.setBackgroundResource(R.drawable.button_orange);
        submit.setTextColor(getResources().getColor(R.color.white));
        submit.setPadding(25, 10, 25, 15);
        submit.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitData();
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(5, 0, 5, 0);
        getFieldcontainer().addView(submit, layoutParams);
        getFieldcontainer().invalidate();

    }

    @Override
    public void submitData() {
        try {
            // getJSONForFields gathers the entered values, and the same fixed meeting id used in
            // the form request is added. Any exception is only printed, so nothing is sent and no
            // progress dialog appears.
            JSONObject ret = getJSONForFields();
            ret.put("idMeeting", "000017127891220000000079");
            MikaSubmit con = new MikaSubmit();
            con.execute(ret);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkResponse(JSONObject result) {
        if (getActivity() == null) return;
        // check if an error occured
        try {
            // Only the first entry of validated and its first message are used. Example:
            // {"validated":[{"name":"email","messages":[{"messageText":"X"}]}]} gives errfield
            // email and message X.
            if (result.has("validated")) {
                JSONArray validated = result.getJSONArray("validated");
                if (validated.length() > 0) {
                    // holds the error message
                    String errmsg = validated.getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("messageText");
                    // holds the field name
                    String errfield = validated.getJSONObject(0).getString("name");

                    // search the field
                    IMikaViewEntity field = null;
                    int count = getFields().size();
                    // Names match case-insensitively, so a field named EMAIL matches email; the
                    // loop never breaks, so with duplicate names the last match wins.
                    for (int i = 0; i < count; i++) {
                        IMikaViewEntity tmpField = getFields().get(i);
                        if (tmpField.getName().equalsIgnoreCase(errfield)) {
                            field = tmpField;
                        }
                    }

                    // if the field was found, scroll to it
                    if (field != null) {
                        View view = field.getView();
                        ScrollView s = (ScrollView) findViewById(R.id.scrollView_mika_event_registration);
                        // getTop is the view's offset inside its parent, used as the vertical
                        // scroll target of the form's ScrollView.
                        int y = view.getTop();
                        s.scrollTo(0, y);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setTitle("Fehlerhafte Eingabe");
                    builder.setMessage(errmsg);
                    builder.setCancelable(false);
                    builder.setNeutralButton("Okay",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();

                                }
                            });
                    builder.show();
                }
            }

            // Checked independently of validated, so a response with both keys opens both dialogs;
            // accountCreated false shows nothing.
            if (result.has("accountCreated")) {
                if (result.getBoolean("accountCreated")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setTitle("Registrierung erfolgreich");
                    builder.setMessage("Du erhälst in kürze eine E-Mail mit der du dein Benutzerkonto freischalten kannst.");
                    builder.setCancelable(false);
                    builder.setNeutralButton("Okay",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                    // Leaving the form waits until the user confirms, so the
                                    // success message is seen first.
                                    Tabbar.controller.goBack();
                                }
                            });
                    builder.show();
                }
            }

        } catch (Exception e) {
            // A missing key or wrong type in the response, such as a validated entry without a
            // messages array, ends here; the error is only printed, and no dialog appears if it
            // happens before show.
            e.printStackTrace();
        }

    }


    /**
     * Fetches the form definition. Each run builds its own client with plain sockets on port 80
     * and SSL sockets on 443, set up the same way as in MikaSubmit.
     */
    private class MikaRequest extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject ret = null;
            try {
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory
                        .getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https",
                        SSLSocketFactory.getSocketFactory(), 443));

                HttpParams hparams = new BasicHttpParams();
                {
                    hparams.setParameter(
                            ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);

                    hparams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));

                    // Turns off Expect: 100-continue, so a request body is sent without waiting
                    // for an interim reply.
                    hparams.setParameter(
                            CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                    HttpProtocolParams.setVersion(hparams, HttpVersion.HTTP_1_1);
                }

                ClientConnectionManager cm = new SingleClientConnManager(hparams, schemeRegistry);

                HttpClient httpclient = new DefaultHttpClient(cm, hparams);

                // request the registration form
                HttpGet httpget = new HttpGet(
                        EllaZoApplication.BASEURL_MIKA_ROOT + "sps/SportsProPortal/rest/appapi/weblogin/create/form?apiVersion=1&username=USERNAME&idMeeting=000017127891220000000079&password=PASSWORD&apiKey=API_KEY");

                HttpResponse response = httpclient.execute(httpget);
                if (response != null) {
                    StatusLine statusLine = response.getStatusLine();

                    // Only a 200 response is parsed; any other status leaves ret null.
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK)

                    {
                        String content = EntityUtils.toString(
                                response.getEntity(), "UTF-8");
                        // nextValue returns whatever JSON value the body starts with; a top-level
                        // array makes this cast throw, and the catch below turns that into a null
                        // result.
                        ret = (JSONObject) new JSONTokener(content)
                                .nextValue();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // handleResponse runs before the dialog is hidden and itself returns early when the
            // fragment is detached.
            handleResponse(result);
            showProgressDialog(false);
        }
    }

    /**
     * Posts the collected values as a UTF-8 JSON body to the commit endpoint and parses the reply
     * the same way as MikaRequest.
     */
    private class MikaSubmit extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject ret = null;
            try {
                // Exactly one JSONObject is expected, the one submitData passes to execute.
                JSONObject json = params[0];
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory
                        .getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https",
                        SSLSocketFactory.getSocketFactory(), 443));


                HttpParams hparams = new BasicHttpParams();
                {
                    hparams.setParameter(
                            ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);

                    hparams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));

                    hparams.setParameter(
                            CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                    HttpProtocolParams.setVersion(hparams, HttpVersion.HTTP_1_1);
                }

                ClientConnectionManager cm = new SingleClientConnManager(hparams, schemeRegistry);


                HttpClient httpclient = new DefaultHttpClient(cm, hparams);

                HttpPost httppost = new HttpPost(
                        EllaZoApplication.BASEURL_MIKA_ROOT + "sps/SportsProPortal/rest/appapi/weblogin/create/commit?apiVersion=1&username=USERNAME&password=PASSWORD&apiKey=API_KEY");
                httppost.setHeader(new BasicHeader("Content-Type",
                        "application/json"));
                httppost.setHeader(new BasicHeader("Content-Encoding", "UTF-8"));
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                httppost.setEntity(se);

                HttpResponse response = httpclient.execute(httppost);
                if (response != null) {
                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        String content = EntityUtils.toString(
                                response.getEntity(), "UTF-8");
                        ret = (JSONObject) new JSONTokener(content)
                                .nextValue();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result comes from a network error or a non-200 status.
            if (result != null)
                checkResponse(result);
            else if (getActivity() != null)
                new AlertDialog.Builder(getActivity()).setTitle("Fehler!")
                        .setMessage("Die Daten konnten nicht gesendet werden. Bitte versuche es noch einmal.")
                        .setNeutralButton("Okay", null).show();

            showProgressDialog(false);
        }
    }


    /**
     * Turns the form definition into views: fields are created on the background thread and handed
     * one at a time to onProgressUpdate, which adds them on the UI thread.
     */
    private class MikaViewbuilder extends AsyncTask<JSONObject, IMikaViewEntity, Void> {

        /**
         * Context for every field MikaField.factory creates; it is taken from getActivity on the
         * UI thread in handleResponse.
         */
        private final Activity activity;

        public MikaViewbuilder(Activity a) {
            activity = a;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(JSONObject... params) {
            if (params != null) {
                try {
                    // get the received entity
                    JSONObject object = params[0];

                    // if the fields array is set, add the fields
                    if (object != null && object.has("fields")) {
                        JSONArray fields = object.getJSONArray("fields");

                        // If factory throws for one entry, the loop ends there: earlier fields are
                        // already published and later ones are skipped, but the submit button is
                        // still added.
                        int fieldcount = fields.length();
                        // publishProgress gets one field per call, which is why onProgressUpdate
                        // reads only values[0]; fields appear in array order.
                        for (int i = 0; i < fieldcount; i++) {
                            // create a field for the current json object
                            IMikaViewEntity field = MikaField
                                    .factory(fields.getJSONObject(i), activity);
                            // add field to the UI
                            publishProgress(field);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(IMikaViewEntity... values) {
            addField(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after the published updates, so the button follows the last field, even when no
            // field was created.
            addSubmitButton();
            showProgressDialog(false);
        }
    }
}
