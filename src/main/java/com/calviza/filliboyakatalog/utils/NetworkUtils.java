package com.calviza.filliboyakatalog.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {

    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    //Thread-Safe vars
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;

    private ConnectivityBroadcastReceiver _receiver = new ConnectivityBroadcastReceiver();

    @Inject
    public NetworkUtils(SignalFactory factory, ConnectivityManager connectivityManager, Application app) {
        // The receiver is registered on every activity resume and unregistered on pause, so
        // updates arrive only while an activity is in the foreground.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                activity.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                // The state is refreshed on resume because broadcasts are not received while
                // paused.
                updateNetworkInfo();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                activity.unregisterReceiver(_receiver);
            }
        });

        _networkChangedSignal = factory.createSignal();
    }

    /**
     * Queries for the current network state and updates network-related members
     */
    public void updateNetworkInfo(){
        ConnectivityManager connManager = (ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        updateNetworkInfo(networkInfo);
    }

    /**
     * Mutator function. Sets the _isConnected and _networkInfo members of this class
     * to the NetworkInfo of the device's connection type and dispatches a signal to alert anyone who's listening.
     */
    synchronized void updateNetworkInfo(NetworkInfo networkInfo){
        boolean networkInfoChanged = false;
        // Compares references, so a new NetworkInfo object counts as a change even when its
        // content is the same.
        if(_networkInfo != networkInfo){
            networkInfoChanged = true;
            _networkInfo = networkInfo;
            _isConnected = _networkInfo != null && _networkInfo.isConnected();
        }
        else if(_networkInfo != null && _networkInfo.isConnected() != _isConnected){
            _isConnected = _networkInfo.isConnected();
            networkInfoChanged = true;
        }

        // The signal is dispatched while the lock is held, so listeners run inside the monitor.
        if(networkInfoChanged){
            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    /**
     * Accessor method.
     * @return True if latest update indicated the device is connected to the internet,
     *         False otherwise.
     */
    public synchronized boolean isOnline() {
        return _isConnected;
    }

    /**
     * Accessor method retrieves object with information regarding
     * current network the device is on.
     * Fields like type, if there are problems,
     * and when last disabled state was cached should be available.
     */
    public synchronized NetworkInfo getNetworkInfo(){
        return _networkInfo;
    }

    /**
     * Gets the signal that is dispatched when the network information changes
     * @return The network changed signal
     */
    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }
}
