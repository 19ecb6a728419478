/*
 * Stand-in for the store catalog and APK host (https://catalog.example), for runs and tests on this
 * machine: a JDK HTTP server on loopback that serves the catalog built from the APK files it is
 * given (GET /v1/store/catalog: size and hash computed from each file) and those APKs
 * (GET /downloads/store/<file>). The catalog's envelope flag is read by the code under a blank key,
 * so the catalog carries it under that key (see README).
 * Point the app at it with -Dlux.catalog.url=http://127.0.0.1:<port>.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class CatalogServer extends LoopbackServer {
    private static final class Published {
        final File apk;
        final String packageName;
        final String name;
        final long versionCode;
        final String versionName;
        final String signerSha256;

        Published(File apk, String packageName, String name, long versionCode, String versionName, String signerSha256) {
            this.apk = apk;
            this.packageName = packageName;
            this.name = name;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.signerSha256 = signerSha256;
        }
    }

    private final List<Published> apps = new CopyOnWriteArrayList<>();
    public final AtomicInteger catalogRequests = new AtomicInteger();

    public CatalogServer(int port) throws IOException {
        super(port, "/");
    }

    /** Lists [apk] in the catalog as [packageName] version [versionCode], signed by the certificate of that digest. */
    public void publish(File apk, String packageName, String name, long versionCode, String versionName, String signerSha256) {
        apps.add(new Published(apk, packageName, name, versionCode, versionName, signerSha256));
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/v1/store/catalog")) {
                catalogRequests.incrementAndGet();
                reply(exchange, "application/json; charset=utf-8", catalog().getBytes(StandardCharsets.UTF_8));
                return;
            }
            for (Published app : apps) {
                if (path.equals("/downloads/store/" + app.apk.getName())) {
                    reply(exchange, "application/vnd.android.package-archive", Files.readAllBytes(app.apk.toPath()));
                    return;
                }
            }
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private String catalog() throws IOException {
        StringBuilder out = new StringBuilder("{\"\":true,\"schemaVersion\":1,\"revision\":" + apps.size() + ",\"apps\":[");
        for (int i = 0; i < apps.size(); i++) {
            Published app = apps.get(i);
            byte[] bytes = Files.readAllBytes(app.apk.toPath());
            if (i > 0) out.append(',');
            out.append("{\"packageName\":\"").append(app.packageName)
                    .append("\",\"name\":\"").append(app.name)
                    .append("\",\"versionName\":\"").append(app.versionName)
                    .append("\",\"versionCode\":").append(app.versionCode)
                    .append(",\"sizeBytes\":").append(bytes.length)
                    .append(",\"sha256\":\"").append(sha256(bytes, "%02x"))
                    .append("\",\"url\":\"").append(baseUrl()).append("/downloads/store/").append(app.apk.getName())
                    .append("\",\"signerSha256\":[\"").append(app.signerSha256)
                    .append("\"],\"abis\":[],\"category\":\"entertainment\",\"visibility\":\"public\"}");
        }
        return out.append("]}").toString();
    }

    private static void reply(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
