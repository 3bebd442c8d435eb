/*
 * Starts the package's launcher activity under Robolectric, lays its window out at a fixed size
 * and prints the text of the visible TextViews in its view tree. start resolves the launch intent
 * and drives the activity through setup. It then hands the decor view to print, which walks the
 * tree depth first in child order.
 */
package eu.ralvavik.edgesenseplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: launches the launcher activity and prints what
 * its screen shows. Not part of the test run; start it with {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent's component name is loaded as a class so buildActivity gets the
        // concrete Activity subclass; asSubclass throws ClassCastException if the class is no
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view at exactly 1080 by 4000 pixels gives every view
        // a size before the tree is printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        System.out.println("Started " + activity.getClass().getName() + ", showing:");
        print(root);
    }

    private static void print(View view) {
        // isShown is false if the view or any ancestor is not visible, so hidden text is skipped,
        // as is empty text.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
