// Stands in for the Xposed framework API: reflection helpers and hooking by name.
package de.robv.android.xposed;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {

    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName, Object... parameterTypesAndCallback) {
        try {
            findAndHookMethod(Class.forName(className, false, classLoader), methodName, parameterTypesAndCallback);
        } catch (ClassNotFoundException e) {
            // Unlike Xposed, which throws its own XposedHelpers.ClassNotFoundError, this stub
            // throws NoClassDefFoundError for a class it cannot find.
            throw new NoClassDefFoundError(className);
        }
    }

    // The last argument is the callback, the ones before it the parameter types.
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        // Parameter types given as class-name strings fail here with ArrayStoreException, while
        // Xposed resolves such strings to classes.
        Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, n, Class[].class);
        try {
            XposedBridge.hookMethod(clazz.getDeclaredMethod(methodName, types), (XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
        }
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setObjectField(Object obj, String fieldName, Object value) {
        try {
            findField(obj.getClass(), fieldName).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getIntField(Object obj, String fieldName) {
        return (Integer) getObjectField(obj, fieldName);
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        setObjectField(obj, fieldName, value);
    }

    public static void setLongField(Object obj, String fieldName, long value) {
        setObjectField(obj, fieldName, value);
    }

    // The outer instance of an inner or anonymous class.
    public static Object getSurroundingThis(Object obj) {
        return getObjectField(obj, "this$0");
    }

    // Calls the first method of obj's class or its superclasses with that name whose parameters
    // take args.
    public static Object callMethod(Object obj, String methodName, Object... args) {
        // The first declared match wins here, whereas Xposed picks the best-matching method.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(obj, args);
                    } catch (InvocationTargetException e) {
                        // Xposed wraps the cause in an InvocationTargetError; this stub rethrows
                        // the cause itself.
                        throw XposedHelpers.<RuntimeException>sneaky(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalAccessError(e.getMessage());
                    }
                }
            }
        }
        throw new NoSuchMethodError(obj.getClass().getName() + "#" + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // a primitive type is matched by its wrapper, the class of an element of its array
            Class<?> type = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
    }

    // Rethrows a checked throwable unwrapped.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
