/*
 * Raises the music stream volume by two steps, never past the stream maximum, and shows the system
 * volume panel.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.media.AudioManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class VolumeStepUpAction implements EdgeAction {
    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Raises music volume by 2 steps, capped at the stream maximum.
        int next = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 2;
        // For example, with a maximum of 15, volume 14 becomes 16 and is capped to 15, while
        // volume 10 becomes 12.
        if (next > maxStreamVolume) {
            next = maxStreamVolume;
        }
        // FLAG_SHOW_UI makes the system show its volume panel with the new level.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, next, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public int getTitleRes() {
        return R.string.vibration;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_vibrationp;
    }
}
