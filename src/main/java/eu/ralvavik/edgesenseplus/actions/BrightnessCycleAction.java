/*
 * Steps the screen brightness through a fixed ring of six levels, automatic first and then five
 * manual values, skipping levels the user has switched off. perform reads the enabled flags and
 * the last index from shared preferences, moves to the next enabled level, writes it to the system
 * settings and stores the new index. getIconRes and getStatus map the same index, held in
 * currentLevel, to an icon and a label.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class BrightnessCycleAction implements EdgeAction {
    // -1 stands for automatic brightness
    private static final int[] brightnessValues = {-1, 1, 63, 127, 191, 255};
    /**
     * Maps a position in the cycle to an index into brightnessValues; here each position maps to
     * itself.
     */
    private int[] levelIndexes = {0, 1, 2, 3, 4, 5};

    /**
     * Position 0 to 5 of the level in use. It starts at 0, the automatic level, so before any
     * perform the icon and label show automatic.
     */
    private int currentLevel = 0;
    SharedPreferences preferences;

    @Override
    public int getIconRes() {
        if (currentLevel == 0) {
            return R.drawable.ic_brightness_auto;
        } else if (currentLevel == 1) {
            return R.drawable.ic_brightness_min;
        } else if (currentLevel == 2) {
            return R.drawable.ic_brightness_low;
        } else if (currentLevel == 3) {
            return R.drawable.ic_brightness_medium;
        } else if (currentLevel == 4) {
            return R.drawable.ic_brightness_high;
        } else if (currentLevel == 5) {
            return R.drawable.ic_brightness_max;
        }
        // Reached only when currentLevel is outside 0 to 5, giving no icon.
        return 0;
    }

    @Override
    public int getTitleRes() {
        return R.string.autobrightness;
    }


    @Override
    public String getStatus(Context context) {
        int res;
        if (currentLevel == 0) {
            res = R.string.auto;
        } else if (currentLevel == 1) {
            res = R.string.min;
        } else if (currentLevel == 2) {
            res = R.string.low;
        } else if (currentLevel == 3) {
            res = R.string.mid;
        } else if (currentLevel == 4) {
            res = R.string.high;
        } else if (currentLevel == 5) {
            res = R.string.max;
        } else {
            return null;
        }
        return context.getString(res);
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        preferences = Helper.getSharedPreferences(context);

        // Comma-separated flags, one per level in brightnessValues order; the default enables all
        // six.
        String brightnessStatesSetting = preferences.getString("brightness_states",
                "true,true,true,true,true,true");
        String[] brightnessStates = brightnessStatesSetting.split(",");

        currentLevel = preferences.getInt("brightness_index", 0);
        // With every level switched off there is nothing to step to, so the level stays.
        if (!brightnessStatesSetting.contains("true")) return;
        // Example with flags true,false,true,true,true,true: from stored index 0 the loop tries 1,
        // finds false, then tries 2, finds true and applies value 63. From index 5 it wraps to 0
        // and applies automatic.
        int nextIndex;
        // advance to the next level that is enabled in the settings
        do {
            nextIndex = currentLevel;
            nextIndex++;
            if (nextIndex > levelIndexes.length - 1) {
                nextIndex = 0;
            }
            currentLevel = nextIndex;
        } while (brightnessStates[nextIndex].equals("false"));

        int levelIndex = levelIndexes[nextIndex];
        final int brightness = brightnessValues[levelIndex];

        // The automatic level only switches the mode. A manual level sets the manual mode first
        // and then writes the raw brightness value.
        if (brightness == -1) {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } else {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    brightness);
        }
        // Stored after applying, so the next squeeze continues from this level.
        preferences.edit().putInt("brightness_index", currentLevel).apply();
    }

}
