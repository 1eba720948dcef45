package cn.dalbenor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the launcher for a home-screen shortcut that opens the given activity.
 */
public class Shortcut {
    public static void Create(Activity activity, Context context, int iconRes, int nameRes) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        // The shortcut opens the class of the activity passed in, resolved in context's package.
        launch.setClass(context, activity.getClass());

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(nameRes));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconRes));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        // The launcher keeps a single shortcut however often this is asked.
        shortcut.putExtra("duplicate", false);
        // A broadcast gives no answer, so nothing here tells whether the launcher added the
        // shortcut.
        context.sendBroadcast(shortcut);
    }
}
