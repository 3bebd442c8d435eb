// Stands in for the Xposed framework API: a hook that replaces the method's body.
package de.robv.android.xposed;

public abstract class XC_MethodReplacement extends XC_MethodHook {
    public static final XC_MethodReplacement DO_NOTHING = new XC_MethodReplacement() {
        @Override
        protected Object replaceHookedMethod(MethodHookParam param) {
            return null;
        }
    };

    @Override
    protected final void beforeHookedMethod(MethodHookParam param) throws Throwable {
        // A throwing replacement propagates at once and skips the after-hooks. Xposed instead
        // stores the throwable in the param.
        param.setResult(replaceHookedMethod(param));
    }

    protected abstract Object replaceHookedMethod(MethodHookParam param) throws Throwable;
}
