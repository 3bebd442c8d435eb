package eu.ralvavik.edgesenseplus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PressDetectorTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
    private final AudioManager am = c.getSystemService(AudioManager.class);

    /**
     * Time of the previous press as written by press(); a bounced press must leave the stored
     * value equal to it.
     */
    private long lastPress;

    // a single press raises the music volume by 4 (action 202), a double press lowers it by 4 (302)
    @Before
    public void setUp() {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        p.edit().putInt("singlepress", 202).putInt("doublepress", 302).commit();
        press(-60000); // a press taken as bounce, so that first-use class loading doesn't skew the timing
    }

    private int volume() {
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    // PressDetector measures with System.currentTimeMillis: the previous press is set relative to it,
    // after the (slow) construction
    private int press(long msSinceLastPress) {
        // Built before the timestamp is taken, so construction time is not counted in
        // msSinceLastPress.
        PressDetector d = new PressDetector(c);
        lastPress = System.currentTimeMillis() - msSinceLastPress;
        p.edit().putLong("last_press", lastPress).commit();
        d.performSinglePress();
        return volume();
    }

    private void idle() {
        // 600 ms of main-looper time is enough for the delayed single-press action to run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void singleFiresAfterTheDelayUnlessASecondPressFollows() {
        // 1000 ms since the last press is not a double, and the single action waits, so the volume
        // is still 7.
        assertEquals(7, press(1000));
        idle();
        assertEquals(11, volume());
        // Volume is 11 here. The double press below runs at once, 11 - 4 = 7, and cancels this
        // press's pending single.
        press(1000);
        assertEquals(7, press(400)); // double at once, from another detector as the service makes them
        idle();
        assertEquals(7, volume()); // the first press's pending single is dropped
    }

    @Test
    public void pressesUnder250msApartAreBounce() {
        press(100);
        idle();
        assertEquals(7, volume());
        // A bounced press does not overwrite last_press.
        assertEquals(lastPress, p.getLong("last_press", 0));
        // with no double-press action the single one runs at once, after the same bounce filter
        p.edit().remove("doublepress").commit();
        assertEquals(7, press(100));
        // 300 ms is past the 250 ms bounce limit, so the single action applies at once: 7 + 4 =
        // 11.
        assertEquals(11, press(300));
    }

    @Test
    public void singlePressActivityIsOnePress() {
        p.edit().remove("doublepress").remove("last_press").commit();
        Activity a = Robolectric.buildActivity(SinglePressActivity.class).create().get();
        // No double-press action and no earlier press, so creating the activity applies the single
        // action at once.
        assertEquals(11, volume());
        assertTrue(a.isFinishing());
    }
}
