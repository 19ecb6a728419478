/*
 * Stand-in for the virtualization engine's entry point (the engine that runs guest apps inside the
 * launcher cannot run here and is not rebuilt). It keeps real state under the app's files: an
 * installed APK is copied to BEnvironment.getBaseApkDir(package), each user that has it gets a data
 * folder, and "running" guests are processes it pretends to start, with pids it hands out and the
 * process events it offers to GuestProcessBridge. Only the members that the launcher calls.
 */
package top.drararen.blackbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import top.drararen.blackbox.core.env.BEnvironment;
import top.drararen.blackbox.core.system.GuestProcessBridge;
import top.drararen.blackbox.core.system.GuestProcessEvent;
import top.drararen.blackbox.core.system.ProcessRecord;

public final class BlackBoxCore {
    /** What an install gave: success, or a message saying why not. */
    public static final class InstallResult {
        public final boolean success;
        public final String msg;

        InstallResult(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }
    }

    private static final BlackBoxCore INSTANCE = new BlackBoxCore();
    private static volatile Context context;
    private final Map<String, ProcessRecord> running = new ConcurrentHashMap<>();
    private final AtomicInteger nextPid = new AtomicInteger(20_000);

    public static BlackBoxCore get() {
        return INSTANCE;
    }

    /** The host app's context, or null before attach. */
    public static Context getContext() {
        return context;
    }

    public void doAttachBaseContext(Context base) {
        context = base.getApplicationContext() != null ? base.getApplicationContext() : base;
    }

    /** Reads the package from the APK with the system's parser, then installs it for [userId]. */
    public InstallResult installPackageAsUser(File apk, int userId) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null || info.packageName == null) return new InstallResult(false, "APK ilegível.");
        try {
            File base = BEnvironment.getBaseApkDir(info.packageName);
            base.getParentFile().mkdirs();
            Files.copy(apk.toPath(), base.toPath(), StandardCopyOption.REPLACE_EXISTING);
            BEnvironment.getDataDir(info.packageName, userId).mkdirs();
            return new InstallResult(true, null);
        } catch (Exception e) {
            return new InstallResult(false, e.getMessage());
        }
    }

    public boolean isInstalled(String packageName, int userId) {
        return BEnvironment.getBaseApkDir(packageName).isFile() && BEnvironment.getDataDir(packageName, userId).isDirectory();
    }

    /** Starts the guest's process (one per package and user) and reports it; false when not installed. */
    public boolean launchApk(String packageName, int userId) {
        if (!isInstalled(packageName, userId)) return false;
        String key = userId + ":" + packageName;
        if (running.containsKey(key)) return true;
        ProcessRecord record = new ProcessRecord(packageName, userId, nextPid.incrementAndGet(), Process.myUid());
        GuestProcessBridge.offer(GuestProcessEvent.of(GuestProcessEvent.Kind.CREATE_REQUESTED, record, record.pid, null));
        running.put(key, record);
        GuestProcessBridge.offer(GuestProcessEvent.of(GuestProcessEvent.Kind.CLIENT_ATTACHED, record, record.pid, null));
        return true;
    }

    /** The pid of the guest's running process, or -1. */
    public int getPid(String packageName, int userId) {
        ProcessRecord record = running.get(userId + ":" + packageName);
        return record == null ? -1 : record.pid;
    }

    public void stopPackage(String packageName, int userId) {
        ProcessRecord record = running.remove(userId + ":" + packageName);
        if (record != null) {
            GuestProcessBridge.offer(GuestProcessEvent.of(GuestProcessEvent.Kind.PROCESS_DIED, record, record.pid, "stop"));
        }
    }

    public void clearPackage(String packageName, int userId) {
        stopPackage(packageName, userId);
        File data = BEnvironment.getDataDir(packageName, userId);
        deleteContents(data);
    }

    public void uninstallPackageAsUser(String packageName, int userId) {
        stopPackage(packageName, userId);
        File data = BEnvironment.getDataDir(packageName, userId);
        deleteContents(data);
        data.delete();
        File users = BEnvironment.getUsersDir();
        File[] others = users.listFiles();
        boolean kept = false;
        if (others != null) for (File user : others) kept |= new File(user, packageName).isDirectory();
        if (!kept) {
            deleteContents(BEnvironment.getBaseApkDir(packageName).getParentFile());
            BEnvironment.getBaseApkDir(packageName).getParentFile().delete();
        }
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) deleteContents(child);
            child.delete();
        }
    }
}
