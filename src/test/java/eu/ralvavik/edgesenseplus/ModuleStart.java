package eu.ralvavik.edgesenseplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.systemui.elmyra.ElmyraService;
import com.google.android.systemui.elmyra.ServiceConfigurationGoogle;
import com.google.android.systemui.elmyra.sensors.GestureSensor;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the Xposed module under Robolectric, doing the Xposed host's part with the stand-ins in
 * stubs/: loads the class that assets/xposed_init names into the app and into SystemUI, builds
 * SystemUI's squeeze service, reports a short and a long squeeze from its gesture sensor and prints
 * the service intents the module started. Not part of the test run; start it with
 * {@code mvn -B test -Dtest=ModuleStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {

    @Test
    public void start() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // The first line of xposed_init, trimmed, is the module's entry class name.
        String entry = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init"))).readLine().trim();
        // The Xposed host calls handleLoadPackage once per loaded package: here the app, then
        // SystemUI.
        for (String packageName : new String[] {app.getPackageName(), "com.android.systemui"}) {
            XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
            lp.packageName = packageName;
            // Module and stubs are on the test class path, so one class loader serves both
            // packages.
            lp.classLoader = ModuleStart.class.getClassLoader();
            lp.isFirstApplication = true;
            ((IXposedHookLoadPackage) lp.classLoader.loadClass(entry).newInstance()).handleLoadPackage(lp);
        }
        ServiceConfigurationGoogle config = new ServiceConfigurationGoogle(app);
        new ElmyraService(app, config);
        GestureSensor sensor = config.getGestureSensor();
        for (long heldMillis : new long[] {100, 1000}) {
            System.out.println("Squeeze held " + heldMillis + " ms");
            sensor.squeeze(heldMillis);
            // Runs main-looper work due within the hold time, so services the squeeze starts are
            // recorded first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
            // Drains every service started since the last squeeze.
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                System.out.println("  started " + i.getComponent().flattenToShortString() + " gesture=" + i.getStringExtra("gesture"));
            }
        }
    }
}
