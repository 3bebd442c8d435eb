package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.actions.RingerToggleAction;

public class VibrationToggle extends Toggle {
    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
    }

    @Override
    protected int getIconResource(boolean on) {
        return on ? R.drawable.toggle_vibration_on : R.drawable.toggle_vibration_off;
    }

    @Override
    protected State getState() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ? State.ENABLED : State.DISABLED;
    }

    @Override
    public void toggle() {
        new RingerToggleAction().perform(getContext(), null, null, null);
        refreshState();
    }

    @Override
    protected boolean openSettings() {
        return startSettings(Settings.ACTION_SOUND_SETTINGS);
    }
}
