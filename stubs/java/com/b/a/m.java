// Stand-in for the breadcrumb call of an obfuscated third-party crash-log SDK (names kept as
// called). It writes the breadcrumb to the Android log.
package com.b.a;

import android.util.Log;

public final class m {

    private m() {
    }

    public static void a(String message, o level) {
        Log.i("Breadcrumb", level + ": " + message);
    }
}
