/*
 * Toggles the ringer between vibrate and normal, reporting enabled while the ringer is in vibrate
 * mode.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.media.AudioManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class RingerToggleAction implements EdgeAction {
    AudioManager audioManager;

    @Override
    public int getIconRes() {
        return R.drawable.ic_vibrationp;
    }

    @Override
    public int getTitleRes() {
        return R.string.vibration;
    }

    @Override
    public String getStatus(Context context) {
        return context.getString(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ?
                R.string.enabled : R.string.disabled);
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int ringerMode;
        // Only vibrate goes to normal; normal and silent both go to vibrate.
        if (audioManager.getRingerMode() ==
                AudioManager.RINGER_MODE_VIBRATE) {
            ringerMode = AudioManager.RINGER_MODE_NORMAL;
        } else {
            ringerMode = AudioManager.RINGER_MODE_VIBRATE;
        }
        // getStatus reads the mode back from AudioManager, so it shows this change once the system
        // applies it.
        audioManager.setRingerMode(ringerMode);
    }
}
