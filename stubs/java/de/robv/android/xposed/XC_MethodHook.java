// Stand-in for the Xposed framework API (not served by any registry): just what the module calls.
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    /**
     * Unlike Xposed's MethodHookParam, this one has no hasThrowable, getResultOrThrowable or
     * extras.
     */
    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        boolean returnEarly;

        public Object getResult() { return result; }

        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Throwable getThrowable() { return throwable; }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            this.result = null;
            this.returnEarly = true;
        }
    }

    public final class Unhook {
        private final Member member;

        Unhook(Member member) { this.member = member; }

        public void unhook() { XposedBridge.unhookMethod(member, XC_MethodHook.this); }
    }
}
