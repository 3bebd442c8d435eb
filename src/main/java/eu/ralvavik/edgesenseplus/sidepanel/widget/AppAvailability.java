/*
 * Static helpers that start another app's activity, either by explicit component, by the package's
 * launch intent or from a stored intent URI, and that check whether a package is installed. Each
 * launcher catches any exception and shows a short toast instead of letting it reach the caller.
 */
package eu.ralvavik.edgesenseplus.sidepanel.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class AppAvailability {

    public static void startActivity(Context context, ComponentName componentName) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // setFlags replaces all flags with NEW_TASK, which starting an activity from a
            // non-Activity context requires.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Could't start activity", Toast.LENGTH_SHORT).show();
        }
    }

    public static void launchPackage(Context context, PackageManager packageManager, String packageName) {
        try {
            // getLaunchIntentForPackage returns null for a package with no launcher entry; the
            // next line then throws and the catch shows the toast.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Could't start activity", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 asks for no extra info; only whether the lookup throws NameNotFoundException
            // matters.
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startShortcut(Context context, String uri) {
        try {
            Intent intent = Intent.parseUri(uri, 0);
            // setFlags overwrites any flags decoded from the URI, leaving only NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Could't start shortcut", Toast.LENGTH_SHORT).show();
        }
    }
}
