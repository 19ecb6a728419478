package top.drararen.blackbox.core.system;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bounded bridge for guest process signals. Callers only offer; a single bridge thread
 * delivers to the observer. Queue overflow is counted and reported as a loss event.
 */
public final class GuestProcessBridge {
    /**
     * Calling this only forces class initialization, and the static block then starts the worker.
     */
    public static void start() {
        // No-op. Class loading starts the single worker.
    }

    private static final int CAPACITY = 64;
    private static final GuestProcessObserver NO_OP = e -> {};
    private static final ArrayBlockingQueue<GuestProcessEvent> QUEUE =
            new ArrayBlockingQueue<>(CAPACITY);
    private static final AtomicLong DROPPED = new AtomicLong();
    private static final AtomicLong DELIVERED = new AtomicLong();
    private static volatile GuestProcessObserver observer = NO_OP;
    private static final Thread WORKER =
            new Thread(GuestProcessBridge::drain, "lux-guest-bridge");

    static {
        // Daemon, so the worker never keeps the process alive.
        WORKER.setDaemon(true);
        WORKER.start();
    }

    private GuestProcessBridge() {}

    public static void setObserver(GuestProcessObserver value) {
        observer = value != null ? value : NO_OP;
    }

    /** Non-blocking offer. The drop is explicit and counted. */
    public static boolean offer(GuestProcessEvent event) {
        if (event == null) return false;
        // Never blocks: once 64 events are pending, the offer fails at once and the drop is
        // counted.
        boolean offered = QUEUE.offer(event);
        if (!offered) DROPPED.incrementAndGet();
        return offered;
    }

    public static long droppedCount() {
        return DROPPED.get();
    }

    public static long deliveredCount() {
        return DELIVERED.get();
    }

    private static void drain() {
        long seenDropped = 0L;
        for (; ; ) {
            try {
                // The 250 ms timeout lets losses be reported even when no new events arrive.
                GuestProcessEvent event = QUEUE.poll(250L, TimeUnit.MILLISECONDS);
                long dropped = DROPPED.get();
                // All drops since the last check become one BRIDGE_LOSS event, delivered ahead of
                // the polled event. For example, a counter of 5 after seeing 2 yields loss(3).
                if (dropped > seenDropped) {
                    deliver(GuestProcessEvent.loss(dropped - seenDropped));
                    seenDropped = dropped;
                }
                if (event != null) deliver(event);
            } catch (Throwable ignored) {
                // Keep the worker alive on interruption or unexpected errors.
            }
        }
    }

    private static void deliver(GuestProcessEvent event) {
        try {
            observer.onGuestProcessEvent(event);
            // Counts only deliveries where the observer returned without throwing, loss events
            // included.
            DELIVERED.incrementAndGet();
        } catch (Throwable ignored) {
            // Observer faults must not kill the shared worker.
        }
    }
}
