/*
 * Toggles the microphone mute and pairs it with an audio mode, reporting enabled while the mic is
 * muted.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.media.AudioManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class MicMuteToggleAction implements EdgeAction {
    AudioManager audioManager;

    @Override
    public int getIconRes() {
        return R.drawable.ic_mic_off;
    }

    @Override
    public int getTitleRes() {
        return R.string.mute_mic;
    }

    @Override
    public String getStatus(Context context) {
        return context.getString(
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute() ? R.string.enabled : R.string.disabled);
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The mode is reset to normal before the mute state is read, so each toggle starts from
        // the normal mode.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            // Muting also switches the audio mode to in-call; the unmute branch above returns it
            // to normal.
            audioManager.setMicrophoneMute(true);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }
}
