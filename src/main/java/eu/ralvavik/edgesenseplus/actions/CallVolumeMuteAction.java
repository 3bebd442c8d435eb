package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import eu.ralvavik.edgesenseplus.ActionManager;

/**
 * Silences a ringing call by muting the ring stream, and unmutes it when the phone goes idle.
 */
public class CallVolumeMuteAction implements EdgeAction {

    static TelephonyManager telephonyManager;

    static AudioManager audioManager;

    // restores the ring stream once the phone is idle again
    private PhoneStateListener callStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                // The ring stream gets back its level from before the mute.
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
            }
        }
    };

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public int getTitleRes() {
        return 0;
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
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int callState = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
        // Only acts while ringing and not yet muted, so a second squeeze does nothing.
        if (callState == TelephonyManager.CALL_STATE_RINGING &&
                !audioManager.isStreamMute(AudioManager.STREAM_RING)) {
            try {
                // Undone when the phone is idle again.
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
