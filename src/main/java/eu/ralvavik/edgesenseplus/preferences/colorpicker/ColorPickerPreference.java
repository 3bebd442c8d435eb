package eu.ralvavik.edgesenseplus.preferences.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Colour setting entered as #AARRGGBB (or #RRGGBB) text. The colour is stored as an int and
 * handed to the change listener as an Integer; text that is not a colour is ignored.
 */
public class ColorPickerPreference extends Preference {

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        final EditText input = new EditText(getContext());
        // The stored colour is shown as eight hex digits, or black when nothing is stored; opaque
        // red reads "#FFFF0000".
        input.setText(String.format("#%08X", getPersistedInt(Color.BLACK)));
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int color;
                        try {
                            // parseColor also accepts some colour names. Anything else throws, and
                            // the dialog closes with nothing changed.
                            color = Color.parseColor(input.getText().toString().trim());
                        } catch (IllegalArgumentException e) {
                            return;
                        }
                        // The listener can veto the change, so the colour is stored only when it
                        // returns true.
                        if (callChangeListener(color)) {
                            persistInt(color);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
