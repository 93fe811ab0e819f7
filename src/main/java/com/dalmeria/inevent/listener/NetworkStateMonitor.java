/*
 * Reports network connectivity changes to a Listener, which also supplies the context used to
 * register for connectivity broadcasts. The constructor registers and immediately reports the
 * current state. After that, onReceive forwards only real changes, and unregister detaches the
 * receiver.
 */
package com.dalmeria.inevent.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateMonitor extends BroadcastReceiver{
    private Listener mListener;
    private boolean mIsUp;

    public NetworkStateMonitor(Listener listener) {
        super();
        mListener = listener;
        final IntentFilter NETWORK_FILTER =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mListener.getContext().registerReceiver(this, NETWORK_FILTER);
        // Stores the initial state so that a first broadcast matching it is not reported again.
        mListener.onNetworkStateChange(mIsUp = isUp());
    }
    public void unregister(){
        // Exceptions are swallowed, for example the IllegalArgumentException from unregistering a
        // receiver that is no longer registered.
        try{mListener.getContext().unregisterReceiver(this);
        }catch (Exception e){}
    }
    public boolean isUp() {
        final ConnectivityManager manager =
                (ConnectivityManager) mListener.getContext().
                        getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        // A connecting network counts as up, and no active network counts as down.
        return network != null && network.isConnectedOrConnecting();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final boolean isUp = isUp();
        if (isUp == mIsUp) return;
        mIsUp = isUp;
        mListener.onNetworkStateChange(isUp);
    }

    public interface Listener {
        void onNetworkStateChange(boolean networkIsUp);
        Context getContext();
    }
}
