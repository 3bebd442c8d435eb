package eu.ralvavik.edgesenseplus.tasker.bundle;

import android.content.Context;
import android.os.Bundle;

/**
 * Builds the Locale/Tasker plugin bundle that stores the condition's squeeze type.
 */
public class PluginBundleManager {

    public static Bundle generateBundle(Context context, String squeezeType) {
        Bundle bundle = new Bundle();
        bundle.putString("eu.ralvavik.edgesenseplus.extra.SQUEEZE_TYPE", squeezeType);
        return bundle;
    }
}
