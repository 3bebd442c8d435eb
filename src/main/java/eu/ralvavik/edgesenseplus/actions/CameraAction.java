/*
 * Starts the camera, or fires its shutter, in response to an edge gesture. perform first resolves
 * a camera package with findCameraPackage and then takes one of three paths. The first starts an
 * activity directly, when Helper.isPixelDevice() holds and neither the pixel mod nor root is
 * enabled. The second sends a custom broadcast, when the system mod is enabled and the resolved
 * package equals one fixed package. The third uses root shell commands. Wherever an intent action
 * is chosen, the keyguard state picks between the plain and the secure still-image camera action.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

import java.util.ArrayList;
import java.util.List;

public class CameraAction implements EdgeAction {

    /**
     * Set from the argument at the start of each perform call and then used for startActivity and
     * sendBroadcast, so it holds the context of the latest call.
     */
    Context context;
    /**
     * Returns the first installed package whose preferred-activity filters list STILL_IMAGE_CAMERA
     * as their first action, skipping packages known to be disabled; packages are tried in the
     * order getInstalledPackages returns them.
     */
    public String findCameraPackage(Context context){
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        // These lists are reused across packages and cleared for each one.
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> prefActList = new ArrayList<>();

        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);

            // One fixed package is never picked, even if it holds a camera preference; its
            // lower-cased name is what gets compared.
            if (packageInfo.packageName.toLowerCase().equals("net.dinglisch.android.taskerm")) {
                continue;
            }

            // Without clearing, filters collected for an earlier package would be matched under
            // this package's name.
            filters.clear();
            prefActList.clear();
            int activities = pm.getPreferredActivities(filters, prefActList, packageInfo.packageName);
            int filterCount = filters.size();
            int componentCount = prefActList.size();
            // Only packages reporting at least one preferred activity, filter or component go on
            // to the enabled check.
            if (activities > 0 || filterCount > 0 || componentCount > 0) {
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageInfo.packageName, 0);
                    if (!appInfo.enabled) {
                        continue;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package can't be looked up its enabled state is unknown, so its
                    // filters are still checked.
                    e.printStackTrace();
                }
                for (IntentFilter filter : filters) {
                    // Only the first action of each filter is compared.
                    if (filter.getAction(0).equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)) {
                        return packageInfo.packageName;
                    }
                }
            }
        }
        // Fallback when no preference matches: the package of the first activity resolving
        // ACTION_IMAGE_CAPTURE; an empty resolve list makes get(0) throw.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> captureActivities = pm.queryIntentActivities(captureIntent, 0);
        return captureActivities.get(0).activityInfo.packageName;
    }

    @Override
    public void perform(Context context, String gesture, ActionManager.Orientation orientation, Object actionParam) {
        this.context = context;
        Log.d("Edge Sense Plus","Camera action execute");
        String cameraPackageName = findCameraPackage(context);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        Log.d("Edge Sense Plus","Camera execute");

        // Non-root path: the camera is started as an ordinary activity.
        if( Helper.isPixelDevice() && !Helper.isPixelModEnabled() && !Helper.isRootEnabled(context)){
            Log.d("Edge Sense Plus","Helper.isPixelDevice() && !MainActivity.isPixelModEnabled()");
            if(context instanceof Activity){
                Log.d("Edge Sense Plus","context instanceof Activity");
                Activity activity = (Activity) context;
                // setTurnScreenOn and requestDismissKeyguard exist only from API 27, so older
                // releases skip waking and unlocking here.
                if (Build.VERSION.SDK_INT >= 27){
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if(!powerManager.isInteractive()){
                        activity.setTurnScreenOn(true);
                        if (keyguardManager.inKeyguardRestrictedInputMode()) {
                            keyguardManager.requestDismissKeyguard(activity, null);
                            Log.d("Edge Sense Plus","requestDismissKeyguard");
                        }
                    }
                }
            }
            Intent intent;
            // The keyguard is queried again after any dismiss request, so the choice between the
            // normal and the secure camera action reflects the current lock state.
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            } else {
                intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
            }
            // The context may be the service, which can only start an activity in a new task.
            this.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        } else if(Helper.isSystemModEnabled(context) && cameraPackageName.equals("com.htc.camera2")) {//for htc devices
            // The broadcast carries a "short" boolean that is derived from the gesture name.
            Intent intent = new Intent("com.example.edgesenseplus.action.CAMERA");
            intent.putExtra("short", gesture == "longpress" ? false : true);
            this.context.sendBroadcast(intent);
        } else {
            Log.d("ESP", "TOPACTIVITY: " + Helper.getTopActivity(context));
            Log.d("ESP", "defaultCameraPackage: " + cameraPackageName);
            //when the camera is active
            Log.d("ESP", Helper.getTopActivity(context));
            // When the foreground package already is the camera, key event 27 is sent through the
            // root shell instead of launching the camera again.
            if (Helper.getTopActivity(context).equals(cameraPackageName)) {
                RootShellHelper.runRootCommand("input keyevent 27");
                Log.d("ESP", "YOU ARE THE GOAT!!!");
            } else {
                Intent intent;
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if(!powerManager.isInteractive()){
                    // wake the screen with the power key
                    RootShellHelper.runRootCommand("input keyevent 26");
                }
                // The action string gains a _SECURE suffix while the keyguard is locked, so the
                // root shell starts the same secure action the intent branch would use.
                if(Helper.isPixelDevice()){
                    Log.d("Edge Sense Plus","Launching Camera");
                    RootShellHelper.runRootCommand("am start -a android.media.action.STILL_IMAGE_CAMERA" + (keyguardManager.inKeyguardRestrictedInputMode() ? "_SECURE" : ""));
                } else {
                    if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                        intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                    } else {
                        intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
                    }
                    try {
                        // The PendingIntent uses request code 0 and no flags; any exception while
                        // creating or sending it falls back to startActivity in a new task.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                        pendingIntent.send();
                    } catch (Exception e) {
                        this.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            }
        }
    }

    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }
}
