package com.zalrebex.zangi;

import android.app.Application;
import android.content.Context;

public class ZangiApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
