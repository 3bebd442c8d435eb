// Stands in for the Xposed framework API: the hook registry. Without ART hooking, the stand-in
// classes that may be hooked run their bodies through invokeHooked, which applies the hooks.
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.Executable;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new HashMap<>();

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        for (Member constructor : hookClass.getDeclaredConstructors()) {
            hookMethod(constructor, callback);
        }
    }

    public static void hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        for (Member method : hookClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                hookMethod(method, callback);
            }
        }
    }

    static synchronized void hookMethod(Member method, XC_MethodHook callback) {
        hooks.computeIfAbsent(method, m -> new ArrayList<>()).add(callback);
    }

    // Host side: a new process starts without hooks.
    public static synchronized void unhookAll() {
        hooks.clear();
    }

    /**
     * Runs the method of cls with that name and args.length parameters (a constructor when name is
     * null): the before-hooks, then original unless one set a result, then the after-hooks.
     */
    public static Object invokeHooked(Class<?> cls, String name, Object thisObject, Callable<?> original, Object... args) {
        List<XC_MethodHook> callbacks;
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        for (Executable m : name == null ? cls.getDeclaredConstructors() : cls.getDeclaredMethods()) {
            if ((name == null || m.getName().equals(name)) && m.getParameterCount() == args.length) {
                param.method = m;
            }
        }
        synchronized (XposedBridge.class) {
            callbacks = new ArrayList<>(hooks.getOrDefault(param.method, List.of()));
        }
        param.thisObject = thisObject;
        param.args = args;
        try {
            int i = 0;
            // Here a throwing before-hook ends the whole call and its exception is rethrown.
            // Xposed logs it and goes on with the next callback.
            while (i < callbacks.size() && !param.returnEarly) {
                callbacks.get(i++).beforeHookedMethod(param);
            }
            if (!param.returnEarly) {
                param.setResult(original.call());
            }
            while (i > 0) {
                callbacks.get(--i).afterHookedMethod(param);
            }
        } catch (Throwable t) {
            throw XposedHelpers.<RuntimeException>sneaky(t);
        }
        return param.getResult();
    }
}
