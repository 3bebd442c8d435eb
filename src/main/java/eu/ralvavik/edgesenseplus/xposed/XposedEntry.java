/*
 * Redirects the Active Edge squeeze handling in SystemUI to this module and, inside the module's
 * own app, reports that the hooks are loaded. For SystemUI the steps run in a fixed order: the
 * module's dex paths are added to SystemUI's class loader, the factory is created from that
 * loader, and only then are the ElmyraService, LaunchOpa and gate hooks installed, since the
 * constructor hook reads the factory. The onTrigger and launchOpa hooks share the skipLaunchOpa
 * flag, so a short press starts the module's service instead of launching the assistant.
 */
package eu.ralvavik.edgesenseplus.xposed;

import android.app.AndroidAppHelper;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;

import dalvik.system.BaseDexClassLoader;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import eu.ralvavik.edgesenseplus.xposed.elmyra.Factory;

@Keep
public class XposedEntry implements IXposedHookLoadPackage {

    /**
     * Prefix for every SystemUI class loaded by the hooks below.
     */
    private static final String PKGBASE = "com.google.android.systemui.elmyra";

    /**
     * Built once in hookSystemUi, and its type is only known at runtime, so the ElmyraService
     * constructor hook calls it through reflection.
     */
    private Object factory;

    /**
     * One flag for every LaunchOpa instance: the onTrigger hook sets it, and the launchOpa hook
     * reads and clears it.
     */
    private boolean skipLaunchOpa = false;

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lp) {
        // isFirstApplication limits this to the first package loaded in the process, so SystemUI
        // is hooked once per process.
        if (lp.isFirstApplication && lp.packageName.equals("com.android.systemui")) {
            hookSystemUi(lp.classLoader);
        }
        if (lp.packageName.equals("eu.ralvavik.edgesenseplus")) {
            hookESP(lp.classLoader);
        }
    }

    private void hookESP(ClassLoader classLoader) {
        XposedBridge.log("hookESP");
        // Because the whole method is replaced, the app sees true only when this hook is loaded;
        // otherwise its own implementation runs.
        XposedHelpers.findAndHookMethod("eu.ralvavik.edgesenseplus.utils.Helper", classLoader, "isXposedAvailable", new XC_MethodReplacement() {
            @Override
            protected Object replaceHookedMethod(MethodHookParam param) {
                Log.d("Edge Sense Plus", "isXposedAvailable true");
                XposedBridge.log("isXposedAvailable true");
                return true;
            }
        });
    }

    private void hookSystemUi(ClassLoader classLoader) {
        try {
            // Runs before the factory is created from the same loader, so that loader can also
            // find the module's classes.
            mergeClassLoader(classLoader, XposedEntry.class.getClassLoader());
            factory = Factory.createInstance(classLoader);
            // Must follow the factory assignment, because the constructor hook reads factory when
            // each ElmyraService is built.
            hookElmyraService(classLoader);
            hookLaunchOpa(classLoader);
            hookGates(classLoader);
        } catch (Throwable t) {
            // Checked exceptions such as ClassNotFoundException pass through unwrapped, and the
            // hooks after the failing step are not installed.
            throw rethrow(t);
        }
    }

    // Adds the dex paths of the module's class loader chain to the target class loader
    private void mergeClassLoader(ClassLoader base, @SuppressWarnings("SameParameterValue") ClassLoader other) {
        ClassLoader otherParent = other;
        // Each BaseDexClassLoader in the chain contributes its dex entries; the loop ends at the
        // first parent that is not one, including null.
        while (otherParent instanceof BaseDexClassLoader) {
            // pathList and dexElements are private fields, and getDexPath and addDexPath are
            // called reflectively, so any change to their names in the platform makes this fail at
            // runtime.
            Object otherPathList = XposedHelpers.getObjectField(otherParent, "pathList");
            Object[] otherElements = (Object[]) XposedHelpers.getObjectField(otherPathList, "dexElements");
            for (Object otherElement : otherElements) {
                String path = (String) XposedHelpers.callMethod(otherElement, "getDexPath");
                XposedHelpers.callMethod(base, "addDexPath", path);
            }
            otherParent = otherParent.getParent();
        }
    }

    private void hookElmyraService(ClassLoader classLoader) throws ClassNotFoundException {
        // A missing class throws here, and rethrow in hookSystemUi passes the exception on.
        Class<?> ElmyraService = classLoader.loadClass(PKGBASE + ".ElmyraService");
        // All constructors are hooked, so the listener is replaced whichever overload builds the
        // service.
        XposedBridge.hookAllConstructors(ElmyraService, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Replace the service's gesture listener with one created by the factory
                Object gestureListener = XposedHelpers.callMethod(factory, "createGestureListener", param.thisObject);
                XposedHelpers.setObjectField(param.thisObject, "mGestureListener", gestureListener);
                // Register the new listener on the gesture sensor
                Object gestureSensor = XposedHelpers.getObjectField(param.thisObject, "mGestureSensor");
                XposedHelpers.callMethod(gestureSensor, "setGestureListener", gestureListener);
            }
        });
    }

    private void hookLaunchOpa(ClassLoader classLoader) throws ClassNotFoundException {
        Class<?> LaunchOpaClass = classLoader.loadClass(PKGBASE + ".actions.LaunchOpa");
        // 拦截短按
        XposedBridge.hookAllMethods(LaunchOpaClass, "onTrigger", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Both hooks lock the same LaunchOpa instance, so setting and clearing the flag do
                // not interleave on it.
                synchronized (param.thisObject) {
                    // 置位 防止launchOpa被调用
                    skipLaunchOpa = true;
                }
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Runs after the original onTrigger and sends an explicit intent to the module's
                // service with gesture set to singlepress; a service started this way must call
                // startForeground soon after.
                Intent intent = new Intent();
                intent.setClassName("eu.ralvavik.edgesenseplus", "eu.ralvavik.edgesenseplus.services.EdgeSensePlusService");
                intent.putExtra("gesture", "singlepress");
                AndroidAppHelper.currentApplication().startForegroundService(intent);
            }
        });
        // The original method is skipped only when the flag is set; in every case the flag is
        // cleared, so one short press suppresses at most one launch.
        XposedHelpers.findAndHookMethod(LaunchOpaClass, "launchOpa", long.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                synchronized (param.thisObject) {
                    // 只有不是短按时才能调用launchOpa
                    if (skipLaunchOpa) {
                        // Setting a result in a before hook skips the original method.
                        param.setResult(null);
                    }
                    // 复原状态
                    skipLaunchOpa = false;
                }
            }
        });
    }

    private void hookGates(ClassLoader classLoader) throws ClassNotFoundException {
        // These two replacements are shared by every gate hook below that forces a fixed result.
        XC_MethodReplacement falseResponse = new XC_MethodReplacement() {
            @Override
            protected Object replaceHookedMethod(MethodHookParam param) {
                return false;
            }
        };
        XC_MethodReplacement trueResponse = new XC_MethodReplacement() {
            @Override
            protected Object replaceHookedMethod(MethodHookParam param) {
                return true;
            }
        };
        // gates.CameraVisibility.isBlocked() --> false
        Class<?> CameraVisibilityClass = classLoader.loadClass(PKGBASE + ".gates.CameraVisibility");
        XposedHelpers.findAndHookMethod(CameraVisibilityClass, "isBlocked", falseResponse);
        // gates.KeyguardDeferredSetup.isBlocked() --> false
        // gates.KeyguardDeferredSetup.isSuwComplete() --> true
        Class<?> KeyguardDeferredSetupClass = classLoader.loadClass(PKGBASE + ".gates.KeyguardDeferredSetup");
        XposedHelpers.findAndHookMethod(KeyguardDeferredSetupClass, "isBlocked", falseResponse);
        XposedHelpers.findAndHookMethod(KeyguardDeferredSetupClass, "isSuwComplete", trueResponse);
        // gates.TelephonyActivity.isBlocked() --> false
        Class<?> TelephonyActivityClass = classLoader.loadClass(PKGBASE + ".gates.TelephonyActivity");
        XposedHelpers.findAndHookMethod(TelephonyActivityClass, "isBlocked", falseResponse);
        // gates.WakeMode.isBlocked() --> false
        Class<?> WakeModeClass = classLoader.loadClass(PKGBASE + ".gates.WakeMode");
        XposedHelpers.findAndHookMethod(WakeModeClass, "isBlocked", falseResponse);

        // gates.NavigationBarVisibility$2.onGateChanged()
        Class<?> NavigationBarVisibility2Class = classLoader.loadClass(PKGBASE + ".gates.NavigationBarVisibility$2");
        // The original body is dropped, so a gate change here only refreshes the keyguard state.
        XposedBridge.hookAllMethods(NavigationBarVisibility2Class, "onGateChanged", new XC_MethodReplacement() {
            @Override
            protected Object replaceHookedMethod(MethodHookParam param) {
                // Only update the keyguard state of the enclosing NavigationBarVisibility
                Object navigationBarVisibility = XposedHelpers.getSurroundingThis(param.thisObject);
                XposedHelpers.callMethod(navigationBarVisibility, "updateKeyguardState");
                return null;
            }
        });
        // gates.NavigationBarVisibility.isBlocked() --> false
        // gates.NavigationBarVisibility.updateNavigationModeState() --> do nothing
        Class<?> NavigationBarVisibilityClass = classLoader.loadClass(PKGBASE + ".gates.NavigationBarVisibility");
        XposedHelpers.findAndHookMethod(NavigationBarVisibilityClass, "isBlocked", falseResponse);
        // DO_NOTHING returns null without calling the original, so the navigation mode state is
        // never updated by this gate.
        XposedHelpers.findAndHookMethod(NavigationBarVisibilityClass, "updateNavigationModeState", XC_MethodReplacement.DO_NOTHING);
        // gates.NonGesturalNavigation
        Class<?> NonGesturalNavigationClass = classLoader.loadClass(PKGBASE + ".gates.NonGesturalNavigation");
        // Turning activation and deactivation into no-ops leaves this gate without its own setup.
        XposedHelpers.findAndHookMethod(NonGesturalNavigationClass, "onActivate", XC_MethodReplacement.DO_NOTHING);
        XposedHelpers.findAndHookMethod(NonGesturalNavigationClass, "onDeactivate", XC_MethodReplacement.DO_NOTHING);
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the original throwable is thrown unchanged.
        // The RuntimeException return type only lets callers write throw rethrow(t); the method
        // never returns.
        throw (T) thrown;
    }

}
