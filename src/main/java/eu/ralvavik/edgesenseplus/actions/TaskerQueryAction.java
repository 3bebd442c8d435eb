/*
 * Asks the plugin host to query this app's condition again by sending a broadcast. perform puts
 * the squeeze type, with any non-portrait orientation appended, into a Bundle, attaches that
 * Bundle to the shared static query Intent and sends it.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.TaskerEditActivity;

public class TaskerQueryAction implements EdgeAction {

    // Query broadcast that asks the Locale/Tasker host to re-check this plugin's condition
    protected static final Intent queryIntent = new Intent(
            "com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
            .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                    TaskerEditActivity.class.getName());

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        Log.d("Edge Sense Plus", "execute Tasker");

        Bundle bundle = new Bundle();

        // Example: longpress in LANDSCAPE becomes longpress_landscape, while a portrait squeeze
        // keeps the bare type.
        if (orientation != ActionManager.Orientation.PORTRAIT) {
            squeezeType += '_' + orientation.toString().toLowerCase();
        }
        bundle.putString("eu.ralvavik.edgesenseplus.extra.SQUEEZE_TYPE", squeezeType);

        bundle.putInt("com.twofortyfouram.locale.sdk.debug.condition.extra.INT_CODE", 16);
        // queryIntent is static, so each call replaces the bundle extra on one Intent that all
        // instances share.
        queryIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);

        // BundleReader.attachBundle gets the same intent and bundle before the broadcast goes out.
        eu.ralvavik.edgesenseplus.tasker.bundle.BundleReader
                .attachBundle(queryIntent, bundle);

        context.sendBroadcast(queryIntent);
    }
}
