/*
 * Stand-in for the engine's Bundle helper: hands on to Bundle.getBinder.
 */
package top.drararen.blackbox.utils.compat;

import android.os.Bundle;
import android.os.IBinder;

public final class BundleCompat {
    private BundleCompat() {
    }

    public static IBinder getBinder(Bundle bundle, String key) {
        return bundle.getBinder(key);
    }
}
