package eu.ralvavik.edgesenseplus.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin (force-lock only) for LockScreenAction; Helper.isDeviceAdmin checks it is active.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
