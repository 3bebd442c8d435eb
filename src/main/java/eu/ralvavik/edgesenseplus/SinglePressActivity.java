/*
 * Runs one press detection as soon as it is created, then closes itself without showing anything.
 */
package eu.ralvavik.edgesenseplus;

import android.app.Activity;
import android.os.Bundle;

public class SinglePressActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new PressDetector(this).performSinglePress();
        finish();
    }
}
