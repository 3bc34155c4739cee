package com.zalrebex.zangi.core.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.ZangiApplication;

/**
 * The device's network as ConnectivityManager reports it.
 */
public class NetworkService {

    /**
     * The ConnectivityManager TYPE_* of the active network (1 Wi-Fi, 0 mobile, 9 ethernet), -1 when
     * there is none.
     */
    @SuppressWarnings("deprecation")
    public int getNetworkType() {
        NetworkInfo info = activeNetwork();
        return info == null ? -1 : info.getType();
    }

    public boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    private NetworkInfo activeNetwork() {
        return ((ConnectivityManager) ZangiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
