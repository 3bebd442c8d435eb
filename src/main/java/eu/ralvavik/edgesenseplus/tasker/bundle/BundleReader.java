package eu.ralvavik.edgesenseplus.tasker.bundle;

import android.content.Intent;
import android.os.Bundle;

/**
 * Tasker pass-through data: what is attached to REQUEST_QUERY comes back with the next query.
 */
public class BundleReader {

    public static void attachBundle(Intent intent, Bundle bundle) {
        intent.putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", bundle);
    }
}
