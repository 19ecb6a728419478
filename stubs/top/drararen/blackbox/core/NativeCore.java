/*
 * Stand-in for the engine's native core. There is no native runtime here, so no runtime property
 * is known: every lookup answers null.
 */
package top.drararen.blackbox.core;

public final class NativeCore {
    private NativeCore() {
    }

    public static String readRuntimeProperty(String key) {
        return null;
    }
}
