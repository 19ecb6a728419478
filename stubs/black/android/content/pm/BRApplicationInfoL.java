/*
 * Stand-in for the engine's reflection wrapper over ApplicationInfo: reads the hidden
 * primaryCpuAbi field, or null where the platform has none.
 */
package black.android.content.pm;

import android.content.pm.ApplicationInfo;

public final class BRApplicationInfoL {
    private final ApplicationInfo info;

    private BRApplicationInfoL(ApplicationInfo info) {
        this.info = info;
    }

    public static BRApplicationInfoL get(ApplicationInfo info) {
        return new BRApplicationInfoL(info);
    }

    public String primaryCpuAbi() {
        try {
            return (String) ApplicationInfo.class.getField("primaryCpuAbi").get(info);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
