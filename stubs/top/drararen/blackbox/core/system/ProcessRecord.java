/*
 * Stand-in for the engine's record of a guest process: the fields that the launcher reads.
 */
package top.drararen.blackbox.core.system;

import android.os.SystemClock;
import java.util.UUID;

public class ProcessRecord {
    private final String packageName;
    public final String processName;
    public final String instanceId = UUID.randomUUID().toString();
    public final int userId;
    public final int bpid;
    public final int buid;
    public final int callingBUid;
    public final int pid;
    public final long bornElapsedRealtimeMs = SystemClock.elapsedRealtime();

    public ProcessRecord(String packageName, int userId, int pid, int uid) {
        this.packageName = packageName;
        this.processName = packageName;
        this.userId = userId;
        this.bpid = pid;
        this.buid = uid;
        this.callingBUid = uid;
        this.pid = pid;
    }

    public String getPackageName() {
        return packageName;
    }
}
