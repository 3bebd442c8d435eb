/*
 * Lowers the music stream volume by four steps at once, clamped at 0, and shows the system volume
 * UI.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.media.AudioManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class VolumeDownLarge implements EdgeAction {

    @Override
    public int getTitleRes() {
        return R.string.vibration;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_vibrationp;
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public void perform(Context context, String gesture, ActionManager.Orientation orientation, Object actionParam) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: at volume 3 the target is -1, which is clamped to 0; at volume 10 it is 6.
        int target = current - 4;
        if (target < 0)
            target = 0;
        // FLAG_SHOW_UI makes the system volume panel appear with the new level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, AudioManager.FLAG_SHOW_UI);
    }
}
