/*
 * Fragment that inflates a layout holding a WebView, makes the WebView's background transparent
 * and loads the URL passed under the FILEURL argument.
 */
package de.ellazo.activities.util;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.ellazo.R;

public class WebviewActivity extends Fragment {
	
	
	public static final String ID = "WebviewActivity";
	public static final String TITLE = "Webview";
	
	public static final String FILEURL = "fileurl";
	
	private View mainview;
	
	
	/**
	 * Sets only the id and title arguments. A caller must add a FILEURL string to the arguments
	 * before the view is created, because onCreateView reads it from there.
	 */
	public static WebviewActivity newInstance() {
		WebviewActivity f = new WebviewActivity();
		
		Bundle args = new Bundle();
		args.putString("id", ID);
		args.putString("title", TITLE);
		f.setArguments(args);
		return f;
	}
	
	public WebviewActivity() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mainview = inflater.inflate(R.layout.layout_webview, container, false);
		
		//Get URL from Bundle
		String fileurl = getArguments().getString(FILEURL);
		
		//Webview to Display Information
		WebView webView_content = (WebView)findViewById(R.id.webview_content);
		//Support for transparency
		webView_content.setBackgroundColor(Color.TRANSPARENT);
		//Load the URL into the WebView
		webView_content.loadUrl(fileurl);
		
		
		return mainview;
	}
	
	/**
	 * Searches only inside mainview, so it works only after onCreateView has inflated it.
	 */
	private View findViewById(final int resId) {
		return (mainview.findViewById(resId));
	}
	
}
