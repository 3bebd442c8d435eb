/*
 * Builds long-squeeze listeners for a given service object; createInstance loads this class by
 * name through the supplied loader and returns a no-argument instance as Object.
 */
package eu.ralvavik.edgesenseplus.xposed.elmyra;

import androidx.annotation.Keep;

public class Factory {
    public static Object createInstance(ClassLoader classLoader) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        Class cls = classLoader.loadClass(Factory.class.getName());
        return cls.newInstance();
    }

    @Keep
    public LongSqueezeListener createGestureListener(Object elmyraService) {
        return new LongSqueezeListener(elmyraService);
    }
}
