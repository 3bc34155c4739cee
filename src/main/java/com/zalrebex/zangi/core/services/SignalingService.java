package com.zalrebex.zangi.core.services;

import android.content.Intent;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.events.RegistrationState;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.http.BaseController;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

/**
 * The signalling link of the native core: signs in with the stored identity to the host of the
 * RTMP_HOST setting and tells the app the outcome with ACTION_REGISTRATION_CHANGED.
 * The setting holds "host:port": the backend answers HTTP on that port and signalling on the next.
 */
public class SignalingService extends BaseController {

    private static final String TAG = SignalingService.class.getCanonicalName();
    public static final String RTMP_HOST = "RTMP_HOST_v330.com.beint.zangi.core.c.b";

    private boolean inBackground;

    public static String getServerAddress() {
        return CoreEngine.getInstance().getConfigurationService().getString(RTMP_HOST, "localhost:8080");
    }

    /**
     * The backend base URL, http://host:port, that replaces the scheme and host of the URLs the
     * code names.
     */
    public static String getHttpBase() {
        String address = getServerAddress();
        return "http://" + (address.contains(":") ? address : address + ":8080");
    }

    public static String toServerUrl(String url) {
        return url.replaceFirst("^https?://[^/]+", getHttpBase());
    }

    @Override
    public boolean start() {
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                register();
            }
        });
        return true;
    }

    @Override
    public boolean stop() {
        ZangiWrapper.unregister();
        return true;
    }

    /**
     * Blocks until the sign-in is answered; call it off the main thread. Once signed in, the
     * stickers that come with the app are fetched and the backend is asked which address-book
     * numbers are app users (their calls are app calls, not call-outs).
     */
    public void register() {
        String address = getHttpBase().substring("http://".length());
        int colon = address.lastIndexOf(':');
        String username = getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        String password = getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        broadcast(RegistrationState.REGISTRATION_INPROGRESS);
        ZangiWrapper.setConnectionCallBack(new Runnable() {
            @Override
            public void run() {
                getEngine().getMessagingService().onConnectionChanged(false);
                broadcast(RegistrationState.CONNECTION_NOK);
            }
        });
        int result = ZangiWrapper.register(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)) + 1, username, password);
        Logger.info(TAG, "signalling sign-in of " + username + " at " + address + ": " + result);
        broadcast(result == 0 ? RegistrationState.REGISTRATION_OK
                : result == 1 ? RegistrationState.REGISTRATION_NOK : RegistrationState.CONNECTION_NOK);
        if (result == 0) {
            getEngine().getStickerService().downloadDefaultBuckets();
            getEngine().getContactService().checkNumbers();
        }
    }

    private void broadcast(RegistrationState state) {
        Intent intent = new Intent(ZangiRegistrationEventArgs.ACTION_REGISTRATION_CHANGED);
        intent.putExtra(ZangiEventArgs.EXTRA_EVENT_ARGS, new ZangiRegistrationEventArgs(state));
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    public boolean isConnected() {
        return ZangiWrapper.isRegistered();
    }

    public boolean isRegistered() {
        return ZangiWrapper.isRegistered();
    }

    /**
     * Signs in again when the link has dropped.
     */
    public void checkConnection() {
        if (!isConnected() && getEngine().isStarted()) {
            start();
        }
    }

    /**
     * Before the app comes back to the foreground the link is checked, so a dropped one is
     * restored.
     */
    public void prepareBackground(boolean background) {
        if (!background) {
            checkConnection();
        }
    }

    /**
     * Back in the foreground the user's own online status is sent again.
     */
    public void setBackground(boolean background) {
        if (inBackground && !background) {
            getEngine().getMessagingService().sendOwnOnlineStatus();
        }
        inBackground = background;
    }
}
