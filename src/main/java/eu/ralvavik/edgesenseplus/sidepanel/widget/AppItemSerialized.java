/*
 * Serializable record of an app's package name and activity class name, turned back into a
 * ComponentName for launching.
 */
package eu.ralvavik.edgesenseplus.sidepanel.widget;

import android.content.ComponentName;

import java.io.Serializable;

public class AppItemSerialized implements Serializable {
    /**
     * A fixed version id keeps earlier serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private String appPackage = null;
    private String appActivity = null;

    public AppItemSerialized(String appPackage, String appActivity) {
        this.appPackage = appPackage;
        this.appActivity = appActivity;
    }

    public ComponentName getComponentName() {
        return new ComponentName(appPackage, appActivity);
    }

    public String getAppPackage() {
        return appPackage;
    }
}
