/*
 * Raises the music stream volume by one step per squeeze and shows the system volume panel; it has
 * no status label.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.media.AudioManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class MusicVolumeAction implements EdgeAction {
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
        return null;
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        AudioManager audioManager =
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // FLAG_SHOW_UI shows the system volume UI with the change; at the top of the range there
        // is nothing left to raise.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI);
    }
}
