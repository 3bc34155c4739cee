// Stand-in for the ShortcutBadger library (its member a(Context,int) as called by the app): stores
// the count and sends the common launcher badge broadcast.
package me.leolin.shortcutbadger;

import android.content.Context;
import android.content.Intent;

public final class ShortcutBadger {

    private static int count;

    private ShortcutBadger() {
    }

    public static void a(Context context, int badgeCount) {
        count = badgeCount;
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static int getCount() {
        return count;
    }
}
