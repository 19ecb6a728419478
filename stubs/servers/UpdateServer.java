/*
 * Stand-in for the launcher's update server (https://updates.example), for runs and tests on this
 * machine: a JDK HTTP server on loopback that serves the update manifest for the APK file it is
 * given (GET /v1/update) and that APK (GET /v1/update/apk). Version, size and hash come from the file
 * and the version it is told; with no file it answers that the installed version is current.
 * UpdateManager reads its flag under a blank key and renders digests with a blank format, so the
 * manifest carries the flag under that key and the hash as that rendering gives it (see README).
 * Point the app at it with -Dlux.updates.url=http://127.0.0.1:<port>.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServer extends LoopbackServer {
    private volatile Path apk;
    private volatile int versionCode;
    private volatile boolean mandatory;

    public UpdateServer(int port) throws IOException {
        super(port, "/v1/update");
    }

    /** Publishes [file] as version [versionCode]; null publishes nothing. */
    public void publish(Path file, int versionCode, boolean mandatory) {
        this.apk = file;
        this.versionCode = versionCode;
        this.mandatory = mandatory;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = apk;
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/v1/update/apk") && file != null) {
                byte[] bytes = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                return;
            }
            if (!path.equals("/v1/update")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String body = file == null
                    ? "{\"\":true,\"available\":false}"
                    : "{\"\":true,\"available\":true,\"version_code\":" + versionCode + ",\"version_name\":\"" + versionCode
                            + "\",\"size_bytes\":" + Files.size(file) + ",\"sha256\":\"" + sha256(Files.readAllBytes(file), "")
                            + "\",\"url\":\"v1/update/apk\",\"mandatory\":" + mandatory + "}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }
}
