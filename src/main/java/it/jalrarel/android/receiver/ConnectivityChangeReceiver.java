/*
 * Starts or stops auto-update whenever connectivity changes, but only while a password is stored
 * and both the auto-update and notification preferences are on. If any of these is missing, it
 * switches the connectivity receiver setting off through Utility instead.
 */
package it.jalrarel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import it.jalrarel.android.Constants;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Being logged in is judged only by the password key being present, whatever value it
        // holds.
        boolean loggedIn = sp.contains(Constants.PreferenceKey.PASSWORD);
        boolean autoUpdate = sp.getBoolean(context.getString(R.string.general_auto_update), false);
        boolean notification = sp.getBoolean(context.getString(R.string.general_notification), false);

        if (loggedIn && notification && autoUpdate) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network counts as offline. A network that is still connecting already
            // counts as connected.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            if (isConnected) {
                Utility.startAutoUpdate(context);
            } else {
                Utility.stopAutoUpdate(context);
            }
        } else {
            // This runs once for any failed condition. The receiver stays switched off until
            // something else turns it back on, as RestartReceiver does.
            Utility.setConnectivityChangeReceiverEnableSettings(context, false);
        }
    }
}
