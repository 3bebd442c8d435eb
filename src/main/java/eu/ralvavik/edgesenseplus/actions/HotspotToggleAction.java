/*
 * Starts Wi-Fi tethering on a squeeze by finding ConnectivityManager's startTethering method and
 * calling it through reflection. perform first checks that WifiManager has an isWifiApEnabled
 * method and only then calls startTethering. That method builds the signature with the callback
 * type from getTetheringCallbackClass and invokes it with a new callback object. Reflection
 * failures are printed and the action stops there.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;

import eu.ralvavik.edgesenseplus.ActionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HotspotToggleAction implements EdgeAction {
    /**
     * Set on each perform and used only for the method lookup.
     */
    WifiManager wifiManager;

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
        wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // Only checks that the method exists; it is not invoked, so each squeeze asks to start
            // tethering whatever the current hotspot state.
            wifiManager.getClass().getMethod("isWifiApEnabled");
            startTethering(context);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the callback type up by its binary name, using $ for the nested class, and returns
     * null when the class cannot be found.
     */
    private Class getTetheringCallbackClass() {
        Class callbackClass = null;
        try {
            callbackClass = Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return callbackClass;
    }

    // starts Wi-Fi tethering through the hidden ConnectivityManager API
    public void startTethering(Context context) {
        Context appContext = context.getApplicationContext();
        ConnectivityManager connectivityManager;

        connectivityManager = appContext.getSystemService(ConnectivityManager.class);
        Method startTethering = null;
        try {
            // The four parameter types must match the declared method exactly, or
            // NoSuchMethodException is thrown and printed.
            startTethering = connectivityManager.getClass()
                    .getDeclaredMethod("startTethering", int.class,
                            boolean.class, getTetheringCallbackClass(),
                            Handler.class);

            if (startTethering != null) {
                // Type 0 is Wi-Fi tethering, with no UI or handler. The framework needs a callback.
                startTethering.invoke(connectivityManager, 0, false,
                        new ConnectivityManager.OnStartTetheringCallback() {}, null);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
        e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

}
