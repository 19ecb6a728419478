package top.drararen.blackbox.core.system;

/** Attach accounting: normalized pid and whether its death should be observed. */
public final class GuestAttachOutcome {
    public final int pid;
    public final boolean observeDeath;

    private GuestAttachOutcome(int pid, boolean observeDeath) {
        this.pid = pid;
        this.observeDeath = observeDeath;
    }

    /**
     * Non-positive pids collapse to -1. Death is observed only for a real pid that was not
     * legacilyAttached.
     */
    public static GuestAttachOutcome invalidClient(boolean legacilyAttached, int pid) {
        int safePid = pid > 0 ? pid : -1;
        return new GuestAttachOutcome(safePid, !legacilyAttached && safePid > 0);
    }
}
