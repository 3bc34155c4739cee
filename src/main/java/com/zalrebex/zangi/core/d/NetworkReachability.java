/*
 * Classifies the current connection as Wi-Fi, mobile 2G or 3G, or not reachable. A user
 * low-bandwidth setting per network makes that network report as 2G. Both public methods first
 * read the per-network flags from the configuration service, moving the older single flag into
 * them while it is still set. They then switch on the network service's connection type.
 */
package com.zalrebex.zangi.core.d;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;

public class NetworkReachability {

    /**
     * Each constant carries an explicit int, 0 to 4, returned by getValue, so reordering the
     * constants would not change those numbers.
     */
    public enum ReachabilityType {

        TBINotReachable(0),
        TBIReachableViaWWAN(1),
        TBIReachableViaWiFi(2),
        TBIReachableVia2G(3),
        TBIReachableVia3G(4);

        private int value;

        private ReachabilityType(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Example: Wi-Fi with its flag off gives TBIReachableViaWiFi, and with the flag on gives
     * TBIReachableVia2G. Mobile on EDGE gives TBIReachableVia2G, and mobile on LTE gives
     * TBIReachableVia3G. Any type outside the three cases gives TBINotReachable.
     */
    public static ReachabilityType getReachability() {

        boolean isLowBandwithModeWi = false;
        boolean isLowBandwithModeCellular = false;
        // The legacy single low-bandwidth flag is moved to both per-network flags
        if (CoreEngine.getInstance().getConfigurationService().getBoolean(AppConfig.turnOnLowBandwidthMode, false)) {
            // Written as the strings "true" and "false" but read back with getBoolean. Once the
            // old flag is stored as false, every later call takes the else branch, so this move
            // runs once.
            CoreEngine.getInstance().getConfigurationService().putString(AppConfig.turnOnLowBandwidthModeWifi, String.valueOf(true));
            CoreEngine.getInstance().getConfigurationService().putString(AppConfig.turnOnLowBandwidthModeCellular, String.valueOf(true));
            CoreEngine.getInstance().getConfigurationService().putString(AppConfig.turnOnLowBandwidthMode, String.valueOf(false));
            isLowBandwithModeWi = true;
            isLowBandwithModeCellular = true;
        } else {
            isLowBandwithModeWi = CoreEngine.getInstance().getConfigurationService().getBoolean(AppConfig.turnOnLowBandwidthModeWifi, false);
            isLowBandwithModeCellular = CoreEngine.getInstance().getConfigurationService().getBoolean(AppConfig.turnOnLowBandwidthModeCellular, false);
        }
        switch (CoreEngine.getInstance().getNetworkService().getNetworkType()) {
            case ConnectivityManager.TYPE_WIFI:
                if (isLowBandwithModeWi) {
                    return ReachabilityType.TBIReachableVia2G;
                }
                return ReachabilityType.TBIReachableViaWiFi;
            case ConnectivityManager.TYPE_MOBILE:
                if(isLowBandwithModeCellular){
                    return ReachabilityType.TBIReachableVia2G;
                }
                // Asked only for mobile connections with the cellular flag off. Every radio type
                // other than EDGE and GPRS, including unknown, counts as 3G.
                TelephonyManager telephonyMgr = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                int type = telephonyMgr.getNetworkType();
                return (type == TelephonyManager.NETWORK_TYPE_EDGE || type == TelephonyManager.NETWORK_TYPE_GPRS) ? ReachabilityType.TBIReachableVia2G : ReachabilityType.TBIReachableVia3G;
            // Ethernet follows the Wi-Fi branch and uses the Wi-Fi flag.
            case ConnectivityManager.TYPE_ETHERNET:
                if (isLowBandwithModeWi) {
                    return ReachabilityType.TBIReachableVia2G;
                }
                return ReachabilityType.TBIReachableViaWiFi;
        }
        return ReachabilityType.TBINotReachable;
    }

    // Returns true when low bandwidth mode is enabled for the current connection type
    public static boolean isPreferredNetworkReachable() {
        boolean isLowBandwithModeWi = false;
        boolean isLowBandwithModeCellular = false;
        if (CoreEngine.getInstance().getConfigurationService().getBoolean(AppConfig.turnOnLowBandwidthMode, false)) {
            CoreEngine.getInstance().getConfigurationService().putString(AppConfig.turnOnLowBandwidthModeWifi, String.valueOf(true));
            CoreEngine.getInstance().getConfigurationService().putString(AppConfig.turnOnLowBandwidthModeCellular, String.valueOf(true));
            CoreEngine.getInstance().getConfigurationService().putString(AppConfig.turnOnLowBandwidthMode, String.valueOf(false));
            isLowBandwithModeWi = true;
            isLowBandwithModeCellular = true;
        } else {
            isLowBandwithModeWi = CoreEngine.getInstance().getConfigurationService().getBoolean(AppConfig.turnOnLowBandwidthModeWifi, false);
            isLowBandwithModeCellular = CoreEngine.getInstance().getConfigurationService().getBoolean(AppConfig.turnOnLowBandwidthModeCellular, false);
        }
        // Ethernet shares the Wi-Fi flag. Types not listed return false.
        switch (CoreEngine.getInstance().getNetworkService().getNetworkType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                if (isLowBandwithModeWi) {
                    return true;
                }
                return false;
            case ConnectivityManager.TYPE_MOBILE:
                if(isLowBandwithModeCellular){
                    return true;
                }
                return false;
        }
        return false;
    }
}
