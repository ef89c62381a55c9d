/*
 * A form field as MikaStep uses it: its view to display, its name, and a map of submitted names to
 * values.
 */
package de.ellazo.activities.mika.core;

import android.view.View;

import java.util.HashMap;

public interface IMikaViewEntity {
	public abstract View                         getView();
	public abstract HashMap<String, String>      getValue();
	public abstract String                       getName();
}
