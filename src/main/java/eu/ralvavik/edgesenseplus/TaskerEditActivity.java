/*
 * Lets the user pick one of nine squeeze gestures in a dialog and returns it as plugin
 * configuration. The chosen index selects a key from squeezeTypes. PluginBundleManager turns that
 * key into a bundle, and the matching label becomes the blurb, both sent back under the plugin
 * extras with RESULT_OK. Cancelling returns RESULT_CANCELED and no extras.
 */
package eu.ralvavik.edgesenseplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import eu.ralvavik.edgesenseplus.tasker.bundle.PluginBundleManager;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class TaskerEditActivity extends AppCompatActivity {

    /**
     * Starts at 0, the same item the dialog pre-checks, so confirming without tapping an item
     * returns the first gesture.
     */
    int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Helper.setTheme(this);
        super.onCreate(savedInstanceState);

        final Intent returnIntent = new Intent();

        CharSequence labels[] = {getString(R.string.singlepress), getString(R.string.singlepress_flat), getString(R.string.singlepress_landscape),
                getString(R.string.longpress), getString(R.string.longpress_flat), getString(R.string.longpress_landscape),
                getString(R.string.doublepress), getString(R.string.doublepress_flat), getString(R.string.doublepress_landscape)};

        // Each key must sit at the same index as its label in labels. The key is what gets stored
        // in the plugin bundle.
        final String squeezeTypes[] = {"singlepress", "singlepress_flat", "singlepress_landscape",
                "longpress", "longpress_flat", "longpress_landscape",
                "doublepress", "doublepress_flat", "doublepress_landscape"};

        AlertDialog.Builder alert = new AlertDialog.Builder(TaskerEditActivity.this);

        // A non-cancelable dialog means the activity ends only through one of the two buttons, and
        // each of them sets a result.
        alert.setCancelable(false);
        alert.setTitle(R.string.gestures);

        alert.setSingleChoiceItems(labels, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
            }

        });

        // The button texts are looked up as the platform's own "yes" and "no" string resources by
        // name.
        int positiveText = Resources.getSystem().getIdentifier("yes", "string", "android");
        alert.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // selectedIndex indexes both arrays, so the stored key and the shown blurb always
                // describe the same gesture.
                Bundle resultBundle = PluginBundleManager.generateBundle(getApplicationContext(), squeezeTypes[selectedIndex]);
                returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
                returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", labels[selectedIndex]);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        int negativeText = Resources.getSystem().getIdentifier("no", "string", "android");
        alert.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The empty return intent carries no bundle, so nothing is saved.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });
        alert.show();
    }
}
