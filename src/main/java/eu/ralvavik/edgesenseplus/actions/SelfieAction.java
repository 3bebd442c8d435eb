/*
 * Opens the still-image camera and asks it, through three extras, to start on the front lens;
 * press type, orientation and argument are ignored, and no status, title or icon is reported.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import eu.ralvavik.edgesenseplus.ActionManager;

public class SelfieAction implements EdgeAction {
    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        // Camera apps read one or another of these extras to open on the front lens.
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        // NEW_TASK lets a service or other non-activity context start the camera.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public int getIconRes() {
        return 0;
    }
}
