/*
 * Bare activity that only runs the platform's default onCreate and sets no view.
 */
package de.ellazo.activities.util;

import android.app.Activity;
import android.os.Bundle;

public class ImageViewActivity extends Activity {
	
	
	public ImageViewActivity() {
	
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
