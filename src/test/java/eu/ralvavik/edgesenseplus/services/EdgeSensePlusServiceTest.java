/*
 * Runs the gesture service under Robolectric with two gestures mapped in default shared
 * preferences. It then checks, through the shared music stream volume, that each gesture performs
 * its mapped action while the service is in the foreground. One service instance handles both
 * start commands, so the second check depends on the volume the first one left behind.
 */
package eu.ralvavik.edgesenseplus.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EdgeSensePlusServiceTest {
    @Test
    public void eachGestureEndsInItsActionInTheForeground() {
        Context c = RuntimeEnvironment.getApplication();
        AudioManager am = c.getSystemService(AudioManager.class);
        // Volume 7 is the baseline for both assertions: the single press must move it to 11, and
        // the long press must bring it back to 7.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("singlepress", 202)
                .putInt("longpress", 302).putLong("last_press", System.currentTimeMillis() - 1000).commit();
        Intent single = new Intent(c, EdgeSensePlusService.class).putExtra("gesture", "singlepress");
        EdgeSensePlusService s = Robolectric.buildService(EdgeSensePlusService.class, single).create().startCommand(0, 1).get();
        // Creating and starting the service must leave a foreground notification behind.
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertEquals(11, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Copies the first intent, which keeps its component, and only swaps the gesture extra;
        // start id 2 follows the 1 used above.
        s.onStartCommand(new Intent(single).putExtra("gesture", "longpress"), 0, 2);
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
