package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.R;

/**
 * Switches the ringer between silent and normal; vibrate counts as not silent, so a tap silences.
 */
public class SilentModeToggle extends Toggle {
    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
    }

    @Override
    protected int getIconResource(boolean on) {
        return on ? R.drawable.toggle_silent_on : R.drawable.toggle_silent_off;
    }

    @Override
    protected State getState() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ? State.ENABLED : State.DISABLED;
    }

    @Override
    public void toggle() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(getState() == State.ENABLED
                ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_SILENT);
        refreshState();
    }

    @Override
    protected boolean openSettings() {
        return startSettings(Settings.ACTION_SOUND_SETTINGS);
    }
}
