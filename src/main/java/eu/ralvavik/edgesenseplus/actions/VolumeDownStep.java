/*
 * Lowers the music stream volume by one step and shows the system volume UI. Title and icon come
 * from resources, and status is null.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.media.AudioManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class VolumeDownStep implements EdgeAction {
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
        // ADJUST_LOWER lets the system move one step and keep the level in range, so no clamping
        // is done here.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }
}
