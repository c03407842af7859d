/*
 * Forwards each broadcast it receives to NetworkUtils.updateNetworkInfo without looking at the
 * intent's contents. The injected NetworkUtils is fetched from the application graph on the first
 * broadcast.
 */
package com.calviza.filliboyakatalog.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calviza.filliboyakatalog.MainApplication;

import javax.inject.Inject;

/**
 * Receives the connectivity broadcasts while NetworkUtils has it registered (from each activity
 * resume to its pause) and has NetworkUtils read the new network state, which signals a change to
 * its listeners.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    public ConnectivityBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Injected on first use, not in the constructor: NetworkUtils builds this receiver while it
        // is itself being built, so asking the graph for it then would build a second one.
        if (_networkUtils == null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
        // NetworkUtils reads the current state itself, so a repeated broadcast only causes another
        // read.
        _networkUtils.updateNetworkInfo();
    }
}
