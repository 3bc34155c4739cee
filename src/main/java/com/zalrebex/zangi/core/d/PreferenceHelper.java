/*
 * Static shortcuts that pass string writes and boolean reads straight to the core engine's
 * configuration service.
 */
package com.zalrebex.zangi.core.d;

import com.zalrebex.zangi.CoreEngine;

public class PreferenceHelper {

    public static void putString(String key, String value){
        CoreEngine.getInstance().getConfigurationService().putString(key,value);
    }
    public static boolean getBoolean(String key, boolean defValue){
        return CoreEngine.getInstance().getConfigurationService().getBoolean(key,defValue);
    }
}
