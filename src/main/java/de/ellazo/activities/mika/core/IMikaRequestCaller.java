/*
 * Callbacks MikaRequest uses: the event to query, progress toggling, and the parsed response or
 * null.
 */
package de.ellazo.activities.mika.core;

import de.ellazo.data.Event;

import org.json.JSONObject;

public interface IMikaRequestCaller {
	public abstract Event getEvent();
	public abstract void showProgressDialog(boolean show);
	public abstract void handleResponse(JSONObject response);
}
