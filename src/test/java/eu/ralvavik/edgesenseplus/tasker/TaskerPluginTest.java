/*
 * Drives the app's Tasker event plugin the way the host would, using Robolectric. pick() resolves
 * the activity for the edit-event intent, chooses a gesture in its dialog, confirms it and returns
 * the result intent. query() sends the ordered QUERY_CONDITION broadcast and reads the result code
 * the plugin sets. The tests check three things: the bundle and blurb a pick returns, that a
 * landscape squeeze mapped to action 38 broadcasts REQUEST_QUERY with the squeeze type in the
 * pass-through data, and how that pass-through data is matched against picked conditions.
 */
package eu.ralvavik.edgesenseplus.tasker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.TaskerEditActivity;
import eu.ralvavik.edgesenseplus.actions.TaskerQueryAction;
import eu.ralvavik.edgesenseplus.utils.Helper;

@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {
    /**
     * Key under which both the condition bundle and the pass-through bundle carry the squeeze
     * name, for example "longpress_landscape".
     */
    static final String TYPE = "eu.ralvavik.edgesenseplus.extra.SQUEEZE_TYPE";
    /**
     * Prefix that gets "action." or "extra." names appended to form the Locale plugin API's intent
     * actions and extra keys.
     */
    static final String LOCALE = "com.twofortyfouram.locale.intent.";
    /**
     * Pass-through extra key: the plugin puts it on REQUEST_QUERY, and query() hands it back on
     * QUERY_CONDITION.
     */
    static final String PASS = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
    final Application app = RuntimeEnvironment.getApplication();

    /** Host's part: finds and opens the event's edit activity, taps a gesture and OK, returns the result. */
    Intent pick(int index) throws Exception {
        Intent edit = new Intent("net.dinglisch.android.tasker.ACTION_EDIT_EVENT");
        // Finds the edit activity through the manifest's intent filter rather than naming a class.
        // get(0) throws if no activity declares the filter.
        String name = app.getPackageManager().queryIntentActivities(edit, 0).get(0).activityInfo.name;
        // setup() takes the activity through create, start and resume, so its gesture dialog is
        // already showing when the next line fetches the latest AlertDialog.
        Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), edit).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the OK click posted, so the activity's result is set before its code
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    /**
     * Keeps the last REQUEST_QUERY among every broadcast the app has sent. It returns null when
     * there is none, and callers then fail on getBundleExtra.
     */
    Intent lastRequestQuery() {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((LOCALE + "action.REQUEST_QUERY").equals(i.getAction())) last = i;
        }
        return last;
    }

    /** Host's part: the ordered QUERY_CONDITION broadcast; returns the plugin's result code. */
    int query(Bundle condition, Bundle passThrough) {
        Intent q = new Intent(LOCALE + "action.QUERY_CONDITION").setPackage(app.getPackageName())
                .putExtra(LOCALE + "extra.BUNDLE", condition);
        if (passThrough != null) q.putExtra(PASS, passThrough);
        // A one-element array lets the anonymous receiver hand the code back. It stays -1 if the
        // final receiver never runs.
        final int[] code = {-1};
        // The final receiver runs after the app's own receiver in the same package, so
        // getResultCode() returns whatever the plugin set, starting from the initial code 0.
        app.sendOrderedBroadcast(q, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    @Test
    public void pickingGestureReturnsBundleAndBlurb() throws Exception {
        Intent result = pick(5);
        assertEquals("longpress_landscape",
                result.getBundleExtra(LOCALE + "extra.BUNDLE").getString(TYPE));
        assertEquals(app.getString(R.string.longpress_landscape),
                result.getCharSequenceExtra(LOCALE + "extra.BLURB").toString());
    }

    @Test
    public void landscapeSqueezeWithAction38RequestsQueryWithSqueezeType() throws Exception {
        // Enables the enable_gsensor preference and maps the landscape single press to action 38.
        Helper.getSharedPreferences(app).edit().putBoolean("enable_gsensor", true)
                .putInt("singlepress_landscape", 38).commit();
        final Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        final ShadowSensorManager sensors =
                shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(acc);
        // ActionManager's constructor waits for one accelerometer reading: phone held sideways.
        Thread feeder = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 20 ms until ActionManager has registered its listener, because an
                // event sent before that would reach nobody. Gravity sits entirely on the x axis.
                while (sensors.getListeners().isEmpty()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                sensors.sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(acc, new float[]{9.81f, 0, 0}).build());
            }
        });
        // The feeder must start before the constructor, because the constructor blocks this thread
        // until the reading arrives.
        feeder.start();
        ActionManager manager = new ActionManager(app);
        feeder.join();

        // With landscape detected, "singlepress" resolves to singlepress_landscape and so to
        // action 38.
        manager.handleSqueeze("singlepress");

        Intent request = lastRequestQuery();
        assertEquals(TaskerEditActivity.class.getName(),
                request.getStringExtra(LOCALE + "extra.ACTIVITY"));
        // The pass-through type is the gesture joined to the orientation with an underscore.
        assertEquals("singlepress_landscape", request.getBundleExtra(PASS).getString(TYPE));
    }

    @Test
    public void queryAnswersWhetherPassedSqueezeMatchesCondition() throws Exception {
        // The bundle for index 2 matches a singlepress landscape squeeze, and the bundle for index
        // 0 does not, as the asserts below show.
        Bundle landscape = pick(2).getBundleExtra(LOCALE + "extra.BUNDLE");
        Bundle portrait = pick(0).getBundleExtra(LOCALE + "extra.BUNDLE");
        // Calls the action directly with LANDSCAPE to produce a REQUEST_QUERY whose pass-through
        // bundle is then replayed.
        new TaskerQueryAction().perform(app, "singlepress", ActionManager.Orientation.LANDSCAPE, null);
        Bundle passThrough = lastRequestQuery().getBundleExtra(PASS);

        // 16, 17 and 18 are the Locale plugin API's condition satisfied, unsatisfied and unknown
        // codes. The query with no pass-through data has no squeeze to compare, so it returns
        // unknown.
        assertEquals(16, query(landscape, passThrough));
        assertEquals(17, query(portrait, passThrough));
        assertEquals(18, query(landscape, null));
    }
}
