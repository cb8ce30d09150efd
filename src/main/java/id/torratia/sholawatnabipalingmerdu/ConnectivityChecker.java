/*
 * Answers from the active network that ConnectivityManager reports, through a context held
 * statically.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online. AudioCacheService hands it the application context when
 * it is created.
 */
public final class ConnectivityChecker {

	static Context context;

	private ConnectivityChecker() {
	}

	public static boolean isConnected() {
		// Before a context is set, the answer is always offline.
		if (context == null) return false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as offline.
		return network != null && network.isConnected();
	}
}
