/*
 * Immutable record of one guest-process lifecycle step, built only through two factories. of()
 * copies identity fields from a ProcessRecord and stamps both clocks at construction. loss()
 * builds a BRIDGE_LOSS event with null names, bpid and pid of -1, and a clamped lost count.
 * GuestProcessBridge emits loss events from its worker when its drop counter advances, then hands
 * every event to the observer.
 */
package top.drararen.blackbox.core.system;

import android.os.SystemClock;

/** Immutable virtual-process lifecycle event. */
public final class GuestProcessEvent {
    public enum Kind {
        CREATE_REQUESTED,
        CREATE_FAILED,
        CLIENT_ATTACHED,
        PROCESS_DIED,
        STOP_REQUESTED,
        BRIDGE_LOSS
    }

    public final Kind kind;
    public final String packageName;
    public final String processName;
    public final String instanceId;
    public final int userId;
    /** BlackBox-space pid (BPID); -1 for bridge-loss events. */
    public final int bpid;
    public final int buid;
    public final int callingBUid;
    public final int pid;
    public final String reason;
    /**
     * Copied from the record in of(); loss events set it to 0.
     */
    public final long bornElapsedRealtimeMs;
    public final long atElapsedRealtimeMs;
    public final long atWallTimeMs;
    public final long lostCount;

    private GuestProcessEvent(
            Kind kind, String packageName, String processName, String instanceId, int userId,
            int bpid, int buid, int callingBUid, int pid, String reason,
            long born, long atElapsed, long atWall, long lostCount) {
        this.kind = kind;
        this.packageName = packageName;
        this.processName = processName;
        this.instanceId = instanceId;
        this.userId = userId;
        this.bpid = bpid;
        this.buid = buid;
        this.callingBUid = callingBUid;
        this.pid = pid;
        this.reason = reason;
        this.bornElapsedRealtimeMs = born;
        this.atElapsedRealtimeMs = atElapsed;
        this.atWallTimeMs = atWall;
        this.lostCount = lostCount;
    }

    /**
     * Rejects a null record with IllegalArgumentException; lostCount is always 0 here.
     */
    public static GuestProcessEvent of(Kind kind, ProcessRecord r, int pid, String reason) {
        if (r == null) throw new IllegalArgumentException("record == null");
        return new GuestProcessEvent(
                kind, r.getPackageName(), r.processName, r.instanceId, r.userId,
                r.bpid, r.buid, r.callingBUid, pid, reason,
                r.bornElapsedRealtimeMs, SystemClock.elapsedRealtime(),
                System.currentTimeMillis(), 0L);
    }

    /**
     * Clamps to at least 1, so loss(0) still reports 1; the bridge passes the drop delta, e.g. 7
     * dropped with 4 already seen gives 3.
     */
    public static GuestProcessEvent loss(long lostCount) {
        return new GuestProcessEvent(
                Kind.BRIDGE_LOSS, null, null, null, 0, -1, 0, 0, -1,
                "queue-overflow", 0L, SystemClock.elapsedRealtime(),
                System.currentTimeMillis(), Math.max(1L, lostCount));
    }

    /**
     * Loss events carry pid -1, so this is false for them.
     */
    public boolean hasPid() {
        return pid > 0;
    }
}
