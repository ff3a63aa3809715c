// Stand-in for the Xposed framework API (not served by any registry): just what the module calls.
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XposedHelpers {
    private XposedHelpers() {}

    /** The last argument is the callback; the others are parameter types (Class or class name). */
    public static XC_MethodHook.Unhook findAndHookMethod(
            Class<?> clazz, String methodName, Object... typesAndCallback) {
        XC_MethodHook callback = (XC_MethodHook) typesAndCallback[typesAndCallback.length - 1];
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        try {
            for (int i = 0; i < types.length; i++) {
                Object t = typesAndCallback[i];
                // Names go straight to Class.forName, so primitive or array names such as "int"
                // fail here, which Xposed's class lookup accepts.
                types[i] = t instanceof Class ? (Class<?>) t : Class.forName((String) t, false, clazz.getClassLoader());
            }
            // Superclasses are searched too, while Xposed's exact lookup checks only the given
            // class.
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                try {
                    return XposedBridge.hookMethod(c.getDeclaredMethod(methodName, types), callback);
                } catch (NoSuchMethodException ignored) {
                }
            }
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(types));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static XC_MethodHook.Unhook findAndHookMethod(
            String className, ClassLoader classLoader, String methodName, Object... typesAndCallback) {
        try {
            return findAndHookMethod(Class.forName(className, false, classLoader), methodName, typesAndCallback);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(className);
        }
    }

    public static Object getObjectField(Object obj, String fieldName) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new IllegalAccessError(e.getMessage());
            }
        }
        throw new NoSuchFieldError(obj.getClass().getName() + "#" + fieldName);
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        List<Method> candidates = new ArrayList<>();
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) candidates.add(m);
            }
        }
        // Takes the first candidate whose types fit, in declaration order, while Xposed picks the
        // closest match.
        for (Method m : candidates) {
            if (!fits(m.getParameterTypes(), args)) continue;
            try {
                m.setAccessible(true);
                return m.invoke(obj, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable cause = e.getCause();
                // The cause is rethrown as it is, where Xposed wraps it in an
                // InvocationTargetError.
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalAccessError(e.getMessage());
            }
        }
        throw new NoSuchMethodError(obj.getClass().getName() + "#" + methodName);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) return false;
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return Character.class;
    }
}
