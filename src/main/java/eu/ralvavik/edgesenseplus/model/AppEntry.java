/*
 * Holds one app's label, launch component, icon and checked state. It reduces them to the package
 * and activity pair that AppItemSerialized keeps.
 */
package eu.ralvavik.edgesenseplus.model;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerialized;

/**
 * One app row of the side panel app picker; enabled is whether the row is checked.
 */
public class AppEntry {
    public String label;
    public String packageName;
    public String activityName;
    public Drawable icon;
    public boolean enabled;

    public AppEntry(String label, ComponentName componentName, Drawable icon, boolean enabled) {
        // Splits the component into its package and class names.
        this(label, componentName.getPackageName(), componentName.getClassName(), icon, enabled);
    }

    public AppEntry(String label, String packageName, String activityName, Drawable icon, boolean enabled) {
        this.label = label;
        this.packageName = packageName;
        this.activityName = activityName;
        this.icon = icon;
        this.enabled = enabled;
    }

    public AppItemSerialized toSerialized() {
        // Only the package and activity are carried over; the label, icon and checked state are
        // dropped.
        return new AppItemSerialized(packageName, activityName);
    }
}
