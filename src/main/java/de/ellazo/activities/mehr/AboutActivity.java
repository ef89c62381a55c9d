/*
 * Shows the app description in a fragment: onCreateView inflates the about layout and loads two
 * bundled asset pages, a header and the content, into web views. Both web views get transparent
 * backgrounds so the layout's own background shows through. newInstance stores the id and title
 * that the tab stack reads back when the fragment is pushed.
 */
package de.ellazo.activities.mehr;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.ellazo.R;

/**
 * This class shows a header webview and a webview with the app description.
 *
 */
public class AboutActivity extends Fragment {

    public static final String TITLE = "Über EllaZo";
    public static final String ID = "AboutActivity";
    private View mainview;


    public static AboutActivity newInstance() {
        AboutActivity f = new AboutActivity();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mainview must be assigned before the findViewById calls below, because the helper
        // searches inside it.
        mainview = inflater.inflate(R.layout.layout_about, container, false);
        WebView headerView = (WebView) findViewById(R.id.webview_about_header);
        headerView.setBackgroundColor(Color.TRANSPARENT);
        headerView.loadUrl("file:///android_asset/about_header.html");


        WebView contentView = (WebView) findViewById(R.id.webview_about_content);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        contentView.loadUrl("file:///android_asset/about_content.html");

        return mainview;
    }

    /**
     * Looks up views only inside the inflated layout; called before onCreateView sets mainview, it
     * throws a NullPointerException.
     */
    private View findViewById(int id) {
        return mainview.findViewById(id);
    }

}
