/*
 * Loads the module's entry class, named by assets/xposed_init, as Xposed would: first into
 * com.android.systemui, then in one test into the app's own package. Each test first builds
 * ElmyraService with ServiceConfigurationGoogle, so hooks registered at load see its construction,
 * then squeezes on the configuration's GestureSensor and advances the main looper. Most tests then
 * check which EdgeSensePlusService start and gesture extra the module produced; the last one
 * checks the assistant activity start. ShadowHelper sends Helper.isXposedAvailable through the
 * registered hooks. unhookAll after each test keeps hooks from carrying over into the next test.
 */
package eu.ralvavik.edgesenseplus.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.systemui.elmyra.ElmyraService;
import com.google.android.systemui.elmyra.ServiceConfigurationGoogle;
import com.google.android.systemui.elmyra.sensors.GestureSensor;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import eu.ralvavik.edgesenseplus.actions.GoogleAssistantAction;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = XposedModuleTest.ShadowHelper.class)
public class XposedModuleTest {
    final Application app = RuntimeEnvironment.getApplication();
    GestureSensor sensor;

    /** Plays Xposed's hooking of the app's own Helper: its calls go through the registered hooks. */
    @Implements(Helper.class)
    public static class ShadowHelper {
        @Implementation
        protected static boolean isXposedAvailable() {
            // invokeHooked runs any hooks registered for the method around the real Helper body,
            // which Shadow.directlyOn calls. With no hook, Helper's own answer comes back.
            return (Boolean) XposedBridge.invokeHooked(Helper.class, "isXposedAvailable", null,
                    () -> Shadow.directlyOn(Helper.class, "isXposedAvailable"));
        }
    }

    /** Host's part: loads the class that xposed_init names into a package. */
    void load(String packageName) throws Throwable {
        // Only the first line of the asset is read, and it is trimmed before the class is loaded.
        String entry = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init"))).readLine();
        XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
        lp.packageName = packageName;
        // The test's own class loader is used, so the module hooks the same classes the test then
        // runs.
        lp.classLoader = getClass().getClassLoader();
        lp.isFirstApplication = true;
        ((IXposedHookLoadPackage) lp.classLoader.loadClass(entry.trim()).newInstance()).handleLoadPackage(lp);
    }

    @Before
    public void startSystemUi() throws Throwable {
        // Loading before the service is built means constructor hooks are already registered when
        // ElmyraService is created.
        load("com.android.systemui");
        ServiceConfigurationGoogle config = new ServiceConfigurationGoogle(app);
        new ElmyraService(app, config);
        sensor = config.getGestureSensor();
    }

    @After
    public void endProcess() {
        XposedBridge.unhookAll();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void assertStarted(String gesture) {
        // getNextStartedService removes the intent it returns, so a later assertNull confirms that
        // nothing else was started.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, "eu.ralvavik.edgesenseplus.services.EdgeSensePlusService"), service.getComponent());
        assertEquals(gesture, service.getStringExtra("gesture"));
    }

    @Test
    public void shortSqueezeIsSinglePressNotAssistant() {
        // A 100 ms squeeze should give singlepress and start no assistant activity.
        sensor.squeeze(100);
        idle(100);
        assertStarted("singlepress");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void longSqueezeIsLongPressWithFeedbackAndSwallowsItsRelease() {
        // With the threshold at 300 ms, a 500 ms squeeze is a long press. It must have started by
        // 450 ms, before the release.
        Settings.System.putLong(app.getContentResolver(), "long_squeeze_duration", 300);
        sensor.squeeze(500);
        idle(450);
        assertStarted("longpress");
        // A positive vibration length shows that the long press gave feedback.
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds() > 0);
        // Advances to the 500 ms release, which must not start a second service.
        idle(50);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gatesDoNotBlock() {
        // camera app in front, a call, screen off; setup wizard not done and button navigation
        // are Robolectric's defaults
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = camera;
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Each gate condition is set at once, so any single gate that blocked would stop the
        // singlepress start.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        sensor.squeeze(100);
        idle(100);
        assertStarted("singlepress");
    }

    @Test
    public void appSeesModuleAndItsAssistantBroadcastLaunchesAssistant() throws Throwable {
        // Before the module is loaded into the app's package, no hook exists and Helper reports
        // false.
        assertFalse(Helper.isXposedAvailable());
        load("eu.ralvavik.edgesenseplus");
        assertTrue(Helper.isXposedAvailable());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 3");
        // The device is reported with the manufacturer and model set above, and root is enabled
        // before the assistant action runs.
        Helper.getSharedPreferences(app).edit().putBoolean("root_enabled", true).commit();
        new GoogleAssistantAction().perform(app, "singlepress", null, null);
        // idle(0) runs posted work without moving the clock. The action's activity start happens
        // only after that.
        idle(0);
        assertEquals(Intent.ACTION_ASSIST, shadowOf(app).getNextStartedActivity().getAction());
    }
}
