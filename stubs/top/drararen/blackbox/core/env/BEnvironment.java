/*
 * Stand-in for the engine's file layout: every guest path lives under the host app's files, in
 * blackbox/ (see BlackBoxCore). Only the members that the launcher calls.
 */
package top.drararen.blackbox.core.env;

import java.io.File;
import top.drararen.blackbox.BlackBoxCore;

public final class BEnvironment {
    private BEnvironment() {
    }

    private static File root() {
        return new File(BlackBoxCore.getContext().getFilesDir(), "blackbox");
    }

    /** The installed APK itself, data/app/<package>/base.apk. */
    public static File getBaseApkDir(String packageName) {
        return new File(root(), "data/app/" + packageName + "/base.apk");
    }

    public static File getAppLibDir(String packageName) {
        return new File(root(), "data/app/" + packageName + "/lib");
    }

    public static File getUsersDir() {
        return new File(root(), "data/user");
    }

    public static File getDataDir(String packageName, int userId) {
        return new File(getUsersDir(), userId + "/" + packageName);
    }

    public static File getDataCacheDir(String packageName, int userId) {
        return new File(getDataDir(packageName, userId), "cache");
    }

    public static File getExternalDataCacheDir(String packageName, int userId) {
        return new File(root(), "external/" + userId + "/Android/data/" + packageName + "/cache");
    }
}
