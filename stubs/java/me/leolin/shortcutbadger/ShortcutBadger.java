// Stand-in for the ShortcutBadger library (its member a(Context,int) as called by the app): sends
// the common launcher badge broadcast.
package me.leolin.shortcutbadger;

import android.content.Context;
import android.content.Intent;

public final class ShortcutBadger {

    private ShortcutBadger() {
    }

    public static void a(Context context, int badgeCount) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        context.sendBroadcast(intent);
    }
}
