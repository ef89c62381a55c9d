/*
 * Builds the "Mehr" menu fragment, where initializeUI gives each row of the inflated layout its
 * own click handler. A row either hands an Intent to another app, such as a store page or an email
 * chooser, or pushes a new fragment onto the tab stack through the static Tabbar.controller. Every
 * push passes the title and id kept in that fragment's arguments. The recommend row first checks
 * the connection, then shortens the store link in a background task and opens a share dialog with
 * texts built around the short link; without a connection it shows a blocking notice instead.
 */
package de.ellazo.activities.mehr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.ellazo.R;
import de.ellazo.activities.mika.MikaLoginActivity;
import de.ellazo.activities.tabbar.Tabbar;
import de.ellazo.activities.util.ShareDialog;
import de.ellazo.activities.util.WebviewActivity;
import de.ellazo.utils.connection.ConnectionUtil;
import de.ellazo.utils.tinyurl.TinyURL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends Fragment {

    public static final String TITLE = "Mehr";
    public static final String ID = "MoreActivity";
    /**
     * Root of the inflated layout, set in onCreateView; every row lookup in initializeUI goes
     * through it.
     */
    private View mainview;

    /**
     * Id and title go into the arguments Bundle so whoever pushes the fragment can read them back
     * with getArguments, as the click handlers below do for other fragments.
     */
    public static MoreActivity newInstance() {
        MoreActivity f = new MoreActivity();
        Bundle args = new Bundle();
        args.putString("id", ID);
        args.putString("title", TITLE);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and stored first, since initializeUI finds each row through
        // mainview.
        mainview = inflater.inflate(R.layout.layout_more, container, false);
        initializeUI();
        return mainview;
    }

    private View findViewById(int id) {
        return mainview.findViewById(id);
    }

    /**
     * Wires every menu row; each lookup is cast to the widget type the layout is expected to hold,
     * so a row whose type changes in the layout fails here with a ClassCastException.
     */
    private void initializeUI() {

        ImageView iv = (ImageView) findViewById(R.id.imageView_more_shoppingapp);
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the shopping app's store entry through a market URI; startActivity needs
                // an installed app that handles that scheme.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("market://details?id=com.ellazo.shop.ellazo"));
                startActivity(intent);

            }
        });

        LinearLayout account = (LinearLayout) findViewById(R.id.linearLayout_more_account);
        account.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = MikaLoginActivity.newInstance();
                // Title and id are read from the login fragment's own arguments, so the stack
                // entry uses whatever its newInstance stored.
                Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
            }
        });

        LinearLayout feedback = (LinearLayout) findViewById(R.id.linearLayout_more_lob);
        feedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array of recipients, here holding a single address.
                emailIntent.setType("plain/text");
                emailIntent
                        .putExtra(
                                android.content.Intent.EXTRA_EMAIL,
                                new String[]{"service@shop.example"});
                emailIntent
                        .putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                "EllaZo Android Laufsport Feedback");
                // createChooser with a null title makes the system list the matching apps instead
                // of sending straight to a default one.
                startActivity(Intent.createChooser(emailIntent, null));

            }
        });

        LinearLayout recommend = (LinearLayout) findViewById(R.id.linearLayout_more_promot);
        recommend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The connection is checked before any work starts, so an offline tap only shows
                // the notice and launches no task.
                if (ConnectionUtil.checkConnection(getActivity())) {
                    // The shortening request runs in the background, so the click does not block
                    // the UI thread; the share dialog opens when the request returns.
                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            // Whatever string this returns goes to onPostExecute and is inserted
                            // unchanged into every share text through %s.
                            return TinyURL.getShortURL("https://market.android.com/details?id=de.ellazo");
                        }

                        @Override
                        protected void onPostExecute(String short_url) {
                            // The user may leave the fragment while the request runs; with no
                            // attached activity neither the texts' dialog nor its context exist,
                            // so the result is dropped.
                            if (getActivity() == null) return;

                            // generate mail text
                            String sMailText = String
                                    .format("Ich habe mir die EllaZo Laufsport App runtergeladen!\n\nHol sie dir auch! Events, Training und mehr zum Thema Laufen.\n\nHier geht's zur App:\n%s", short_url);

                            // generate twitter text
                            String sTwitterText = String.format("Ich habe mir die EllaZo Laufsport App runtergeladen! Events, Training und mehr zum Thema Laufen #EllaZo %s", short_url);

                            // generate plain text
                            String sSMSText = String.format("Empfehlenswert! EllaZo Laufsport App %s", short_url);

                            // generate facebook object
                            JSONObject jsonObject = new JSONObject();
                            // A JSONException here is swallowed: the object keeps the keys put
                            // before the failure and is still serialized and shared below.
                            try {
                                jsonObject.put("name", "Empfehlenswert! Die EllaZo Laufsport Android App");
                                jsonObject.put("caption",
                                        "via EllaZo Laufsport - Android App");
                                jsonObject.put("href", short_url);

                                jsonObject.put(
                                        "description",
                                        "Mit der EllaZo Laufsport App einfach Stadtläufe finden, anmelden und Trainingspläne absolvieren.");

                                // The media array holds one image entry whose href is the same
                                // short link as the post itself.
                                JSONObject object = new JSONObject();
                                object.put("type", "image");
                                object.put("src",
                                        "http://media.example/images/icons/sps_laufsport_app_icon.png");
                                object.put("href", short_url);

                                JSONArray jsonArray = new JSONArray();
                                jsonArray.put(object);
                                jsonObject.put("media", jsonArray);

                            } catch (JSONException e) {
                            }

                            // The dialog gets the three plain texts plus the Facebook object
                            // serialized as a JSON string; it is shown from onPostExecute, which
                            // runs on the UI thread.
                            ShareDialog shareDialog = new ShareDialog(getActivity(),
                                    "App weiterempfehlen", "EllaZo Laufsport App",
                                    sMailText, sTwitterText, jsonObject.toString(),
                                    sSMSText);
                            shareDialog.show();
                        }
                    }.execute();
                } else
                    showNoConnectionDialog();

            }
        });

        LinearLayout vote = (LinearLayout) findViewById(R.id.linearLayout_more_vote);
        vote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW);
                // Same store mechanism as the shopping app row, pointing at this app's own entry.
                intent.setData(Uri.parse("market://details?id=de.ellazo"));
                startActivity(intent);
            }
        });

        LinearLayout about = (LinearLayout) findViewById(R.id.linearLayout_more_about);
        about.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = AboutActivity.newInstance();
                Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
            }
        });

        LinearLayout imprint = (LinearLayout) findViewById(R.id.linearLayout_more_impress);
        imprint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = WebviewActivity.newInstance();
                // These puts rely on WebviewActivity.newInstance attaching an arguments Bundle;
                // they replace its id and title so each legal page gets its own id, and fileurl
                // names the bundled asset to show.
                fragment.getArguments().putString("fileurl", "file:///android_asset/impressum.html");
                fragment.getArguments().putString("id", "WebviewActivity_Impress");
                fragment.getArguments().putString("title", "Impressum");

                Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
            }
        });

        LinearLayout terms = (LinearLayout) findViewById(R.id.linearLayout_more_agb);
        terms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = WebviewActivity.newInstance();
                // Same pattern as the imprint row, with a different asset, id and title.
                fragment.getArguments().putString("fileurl", "file:///android_asset/agb.html");
                fragment.getArguments().putString("id", "WebviewActivity_AGB");
                fragment.getArguments().putString("title", "AGB");

                Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
            }
        });

        LinearLayout privacy = (LinearLayout) findViewById(R.id.linearLayout_more_security);
        privacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = WebviewActivity.newInstance();
                fragment.getArguments().putString("fileurl", "file:///android_asset/datenschutz.html");
                fragment.getArguments().putString("id", "WebviewActivity_Datenschutz");
                fragment.getArguments().putString("title", "Datenschutz");

                Tabbar.controller.replaceFragmentOnStack(fragment.getArguments().getString("title"), fragment.getArguments().getString("id"), fragment, true);
            }
        });

    }

    /**
     * Not cancelable, so only the ok button closes it; title and message come from string
     * resources, which needs the fragment to be attached.
     */
    private void showNoConnectionDialog() {

        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(getResources()
                .getString(R.string.dialog_noconerror_title));
        builder.setMessage(getResources().getString(
                R.string.dialog_noconerror_msg));

        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
