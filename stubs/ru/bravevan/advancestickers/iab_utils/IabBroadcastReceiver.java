// Stand-in for the in-app billing helper and the store behind it (no real Play store here):
// passes the store's "purchases updated" broadcast on to a listener.
package ru.bravevan.advancestickers.iab_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener _listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        _listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (_listener != null) {
            _listener.receivedBroadcast();
        }
    }
}
