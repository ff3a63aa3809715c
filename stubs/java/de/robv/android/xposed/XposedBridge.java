// Stand-in for the Xposed framework API (not served by any registry). Hooks are recorded per
// method; a host stand-in runs a hooked method through invoke(...) as the framework would.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new LinkedHashMap<>();

    private XposedBridge() {}

    /**
     * The version is fixed here, while Xposed reports the version that is installed.
     */
    public static int getXposedVersion() { return 93; }

    public static void log(String text) { System.out.println("[Xposed] " + text); }

    /**
     * Prints only toString, where Xposed logs the full stack trace.
     */
    public static void log(Throwable t) { System.out.println("[Xposed] " + t); }

    public static synchronized XC_MethodHook.Unhook hookMethod(Member member, XC_MethodHook callback) {
        // Hooks run in the order they were added, while Xposed sorts them by priority and rejects
        // abstract members.
        HOOKS.computeIfAbsent(member, k -> new ArrayList<>()).add(callback);
        return callback.new Unhook(member);
    }

    static synchronized void unhookMethod(Member member, XC_MethodHook callback) {
        List<XC_MethodHook> list = HOOKS.get(member);
        if (list != null) list.remove(callback);
    }

    /** Members hooked so far, in order. */
    public static synchronized List<Member> hookedMembers() { return new ArrayList<>(HOOKS.keySet()); }

    /** Runs a method as the framework does: before-hooks, the original unless a hook answered, after-hooks. */
    public static Object invoke(Member member, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks;
        synchronized (XposedBridge.class) {
            hooks = new ArrayList<>(HOOKS.getOrDefault(member, List.of()));
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = member;
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        for (XC_MethodHook hook : hooks) {
            ran++;
            try {
                hook.beforeHookedMethod(param);
            } catch (Throwable t) {
                // A before-hook that throws keeps any result it set, while Xposed clears that
                // result and goes on.
                log(t);
            }
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                param.setResult(callOriginal(member, thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (int i = ran - 1; i >= 0; i--) {
            try {
                hooks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                log(t);
            }
        }
        if (param.getThrowable() != null) throw param.getThrowable();
        return param.getResult();
    }

    private static Object callOriginal(Member member, Object thisObject, Object[] args) throws Exception {
        if (member instanceof Method) {
            Method m = (Method) member;
            m.setAccessible(true);
            return m.invoke(thisObject, args);
        }
        Constructor<?> c = (Constructor<?>) member;
        c.setAccessible(true);
        return c.newInstance(args);
    }
}
