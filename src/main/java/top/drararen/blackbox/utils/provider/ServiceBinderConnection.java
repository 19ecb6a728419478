/*
 * Looks up named IBinder services through a content provider's call method and caches them by
 * name. getService lazily acquires an unstable provider client, returns a cached binder while it
 * is alive, and otherwise requests one and checks the reply before caching it. A reply without a
 * binder evicts only that name, while any other failure closes the client and clears the whole
 * cache. All public methods are synchronized, so the client, the cache and the counters change
 * only under the instance lock.
 */
package top.drararen.blackbox.utils.provider;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import top.drararen.blackbox.utils.Slog;
import top.drararen.blackbox.utils.compat.BundleCompat;

// Reuses one acquired provider client for service lookups. Any failure gets exactly one retry;
// transport failures drop the provider client so the retry acquires a fresh one.
public final class ServiceBinderConnection {
    private static final String TAG = "ServiceBinderConnection";

    private final Context context;
    private final String authority;
    private final Map<String, IBinder> services = new HashMap<>();
    private ContentProviderClient client;
    /**
     * Counts acquisition attempts, including failed ones, so it can run ahead of generation.
     */
    private long acquisitionCount;
    private long lookupCount;
    /**
     * Counts successful acquisitions. For example, a failed first attempt logs attempt=1
     * generation=0, and a success after it logs attempt=2 generation=1 providerReacquired=false.
     */
    private long generation;

    public ServiceBinderConnection(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    public synchronized IBinder getServiceWithRetry(String name) {
        try {
            return getService(name);
        } catch (RuntimeException firstFailure) {
            try {
                return getService(name);
            } catch (RuntimeException secondFailure) {
                IllegalStateException failure = new IllegalStateException(
                        "BlackBox system unavailable: " + name, firstFailure);
                // The first failure is already the cause, so the second is added as suppressed
                // only when it is a different object.
                if (secondFailure != firstFailure) {
                    failure.addSuppressed(secondFailure);
                }
                throw failure;
            }
        }
    }

    public synchronized IBinder getService(String name) {
        try {
            if (client == null) {
                long startedAt = System.nanoTime();
                long attempt = ++acquisitionCount;
                try {
                    client = context.getContentResolver().acquireUnstableContentProviderClient(authority);
                    if (client != null) {
                        generation++;
                    }
                } finally {
                    // Runs in finally so that a throwing acquire is still logged, with connected
                    // reflecting whether a client was set.
                    Slog.i(TAG, "provider_acquire service=" + name
                            + " attempt=" + attempt
                            + " generation=" + generation
                            + " elapsedMs=" + (System.nanoTime() - startedAt) / 1_000_000
                            + " connected=" + (client != null)
                            + " providerReacquired=" + (generation > 1));
                }
                // Thrown inside the outer try, so the generic catch below disconnects and wraps
                // it.
                if (client == null) {
                    throw new IllegalStateException("Engine provider unavailable");
                }
            }
            IBinder cached = services.get(name);
            // A dead cached binder falls through to a fresh lookup, and the put below replaces it.
            if (cached != null && cached.isBinderAlive()) {
                return cached;
            }

            Bundle request = new Bundle();
            request.putString("_B_|_server_name_", name);
            long lookupStartedAt = System.nanoTime();
            long attempt = ++lookupCount;
            Bundle reply;
            try {
                reply = client.call("VM", null, request);
            } finally {
                Slog.i(TAG, "service_lookup name=" + name
                        + " attempt=" + attempt
                        + " generation=" + generation
                        + " elapsedMs=" + (System.nanoTime() - lookupStartedAt) / 1_000_000);
            }
            IBinder service = reply == null ? null : BundleCompat.getBinder(reply, "_B_|_server_");
            // A reply that carries no binder is treated as a missing service, using the server's
            // error text when one is present. A null reply skips this and fails at the next check
            // instead.
            if (service == null && reply != null) {
                String error = reply.getString("error");
                throw new ServiceNotFoundException(
                        "Engine service unavailable: " + name
                                + (error == null ? " (missing Binder)" : " (" + error + ")"));
            }
            if (service == null || !service.isBinderAlive()) {
                throw new IllegalStateException(
                        "Engine service unavailable: " + name + " (empty response or dead Binder)");
            }
            services.put(name, service);
            return service;
        } catch (ServiceNotFoundException missing) {
            // Only this name is evicted and the client is kept, since the provider itself
            // answered.
            services.remove(name);
            Slog.w(TAG, "service_missing name=" + name + " generation=" + generation, missing);
            throw missing;
        } catch (Exception transportFailure) {
            disconnect();
            throw new IllegalStateException(
                    "BlackBox system unavailable: " + name, transportFailure);
        }
    }

    /**
     * Clears the client before closing it, so the next getService reacquires even if close throws.
     */
    private void disconnect() {
        services.clear();
        ContentProviderClient connection = client;
        client = null;
        if (connection != null) {
            try {
                connection.close();
            } catch (RuntimeException ignored) {
                // Closing is best effort; the client is dropped either way.
            }
        }
    }

    /**
     * Extends IllegalStateException, so its catch must come before the Exception catch. Otherwise
     * a missing service would tear down the connection.
     */
    private static final class ServiceNotFoundException extends IllegalStateException {
        ServiceNotFoundException(String message) {
            super(message);
        }
    }
}
