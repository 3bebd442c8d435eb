/*
 * Runs root actions and reads back the last line of the file named by the SU_LOG environment
 * variable, where each root command is logged. The test checks three commands: a centred scroll
 * swipe, a force-stop of the package most recently brought to the foreground, and a raw command
 * whose quotes, double space, && and $ must arrive unchanged.
 */
package eu.ralvavik.edgesenseplus.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.actions.ForceStopAppAction;
import eu.ralvavik.edgesenseplus.actions.ScrollDownAction;

@RunWith(RobolectricTestRunner.class)
public class RootShellTest {

    static String lastRootCommand() throws Exception {
        // Throws if SU_LOG is unset. The last line holds the newest command.
        List<String> lines = Files.readAllLines(Paths.get(System.getenv("SU_LOG")));
        return lines.get(lines.size() - 1);
    }

    @Test
    public void actionCommandsReachTheRootShellWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActionManager.Orientation o = ActionManager.Orientation.PORTRAIT;
        Helper.getSharedPreferences(app).edit().putBoolean("root_enabled", true)
                .putInt("scroll_distance_singlepress_portrait", 200).commit();
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // On a 1080x1920 screen this gives x 540 and y 960, so a distance of 200 yields "input
        // swipe 540 960 540 760".
        int x = dm.widthPixels / 2, y = dm.heightPixels / 2;
        new ScrollDownAction().perform(app, "singlepress", o, null);
        assertEquals("input swipe " + x + " " + y + " " + x + " " + (y - 200), lastRootCommand());

        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.top",
                System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        new ForceStopAppAction().perform(app, "singlepress", o, null);
        assertEquals("am force-stop com.top", lastRootCommand());

        // The double space, the double quotes, the && and the single-quoted $HOME must not be
        // split, re-quoted or expanded on the way to the shell.
        String command = "am start \"intent:#Intent;S.a=x  y;end\" && echo '$HOME'";
        RootShellHelper.runRootCommand(command);
        assertEquals(command, lastRootCommand());
    }
}
