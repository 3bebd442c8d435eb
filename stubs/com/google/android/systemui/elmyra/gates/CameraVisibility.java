// Stands in for Pixel SystemUI's elmyra CameraVisibility gate: blocked while the camera app is in
// front. Hookable methods run through the Xposed stand-in's bridge.
package com.google.android.systemui.elmyra.gates;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import de.robv.android.xposed.XposedBridge;

import java.util.List;

public class CameraVisibility extends Gate {

    public CameraVisibility(Context context) {
        super(context);
    }

    @Override
    public boolean isBlocked() {
        return (Boolean) XposedBridge.invokeHooked(CameraVisibility.class, "isBlocked", this, () -> {
            List<ActivityManager.RunningTaskInfo> tasks = mContext.getSystemService(ActivityManager.class).getRunningTasks(1);
            ResolveInfo camera = mContext.getPackageManager().resolveActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), 0);
            return camera != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                    && tasks.get(0).topActivity.getPackageName().equals(camera.activityInfo.packageName);
        });
    }
}
