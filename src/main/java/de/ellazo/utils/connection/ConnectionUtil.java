package de.ellazo.utils.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks the device's network state.
 */
public class ConnectionUtil {

	/**
	 * @param ctx the context to get the connectivity service from
	 * @return true if the active network is connected
	 */
	public static boolean checkConnection(Context ctx) {
		// isConnected is used rather than isConnectedOrConnecting, so a network that is still
		// connecting counts as not connected.
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network at all gives null.
		return info != null && info.isConnected();
	}
}
