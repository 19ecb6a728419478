/*
 * Stand-in for the Xposed bridge (no registry serves the Xposed API). It cannot patch methods in
 * the running VM; it keeps the hooks that are registered, and invokeHooked runs a call through them
 * as the real bridge would: before-hooks (which may change arguments or set a result or throwable),
 * the method itself unless a hook answered, then after-hooks.
 */
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Method method : hookClass.getDeclaredMethods()) {
            if (!method.getName().equals(methodName)) continue;
            HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
            unhooks.add(callback.new Unhook());
        }
        return unhooks;
    }

    /** Calls [method] on [thisObject] with [args] through the hooks registered for it. */
    public static Object invokeHooked(Method method, Object thisObject, Object... args) throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(method, List.of());
        for (XC_MethodHook hook : hooks) {
            hook.beforeHookedMethod(param);
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                method.setAccessible(true);
                param.setResult(method.invoke(thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (XC_MethodHook hook : hooks) hook.afterHookedMethod(param);
        if (param.getThrowable() != null) throw param.getThrowable();
        return param.getResult();
    }
}
