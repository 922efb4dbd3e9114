package com.quanovel.lib.core.newapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's connection and tells each listener when it comes or goes.
 */
public class ConnectionStateWatcher
{
    public interface IConnectionListener
    {
        void connectionStateChanged(boolean isConnected);
    }

    private static final List<IConnectionListener> sListeners = new CopyOnWriteArrayList<IConnectionListener>();
    private static volatile boolean sConnected;

    /**
     * Reads the current state and listens for changes; listeners of an earlier call are dropped.
     */
    public static void startWatching(Context context)
    {
        sListeners.clear();
        sConnected = isConnected(context);
        context.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                sConnected = isConnected(context);
                for (IConnectionListener listener : sListeners)
                {
                    listener.connectionStateChanged(sConnected);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The listener is told the current state at once.
     */
    public static void addConnectionListener(IConnectionListener listener)
    {
        sListeners.add(listener);
        listener.connectionStateChanged(sConnected);
    }

    private static boolean isConnected(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
