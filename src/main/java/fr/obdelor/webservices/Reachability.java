package fr.obdelor.webservices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the parsers whether the device has a network connection, so that a failed request can be
 * reported as "no network" rather than as a server error.
 */
public class Reachability {

    private final ConnectivityManager mConnectivityManager;

    public Reachability(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
