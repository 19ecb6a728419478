package top.drararen.blackbox.core.system;

/** Called on the bridge worker thread. */
public interface GuestProcessObserver {
    /**
     * Runs serially on the bridge worker. Slow handling fills the queue and causes drops.
     */
    void onGuestProcessEvent(GuestProcessEvent event);
}
