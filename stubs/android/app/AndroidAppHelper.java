// Stands in for android.app.AndroidAppHelper of the Xposed framework API.
package android.app;

public final class AndroidAppHelper {
    // The Application of the running process.
    public static Application currentApplication() {
        return ActivityThread.currentApplication();
    }
}
