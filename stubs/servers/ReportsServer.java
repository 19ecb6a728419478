/*
 * Stand-in for the diagnostics reports server (https://reports.example), for runs and tests on this
 * machine: a JDK HTTP server on loopback that speaks the API the launcher calls (capabilities, enroll,
 * upload with a receipt, delete). It keeps what it receives in memory and answers from it.
 * Point the app at it with -Dlux.reports.url=http://127.0.0.1:<port>.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportsServer extends LoopbackServer {
    /** Domain string of the report id: sha256hex(domain, 0, key). */
    private static final String DOMAIN = "lux-diagnostic-report-v1";

    /** An enrolled report: its installation, the hash its upload must have, and what was uploaded. */
    public static final class Report {
        public final String installationId;
        public final String payloadSha256;
        public volatile byte[] payload;
        public volatile String receipt;

        Report(String installationId, String payloadSha256) {
            this.installationId = installationId;
            this.payloadSha256 = payloadSha256;
        }
    }

    public final Map<String, Report> reports = new ConcurrentHashMap<>();
    public final Set<String> deleted = ConcurrentHashMap.newKeySet();
    private final AtomicInteger receipts = new AtomicInteger();

    public ReportsServer(int port) throws IOException {
        super(port, "/v1/diagnostics/");
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            answer(exchange);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (method.equals("GET") && path.equals("/v1/diagnostics/capabilities")) {
            reply(exchange, 200, new JSONObject().put("enabled", true).put("schemaVersions", new org.json.JSONArray().put(1).put(2)));
            return;
        }
        String reportId = reportIdOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (reportId == null) {
            reply(exchange, 401, new JSONObject().put("ok", false).put("error", "key"));
        } else if (method.equals("POST") && path.equals("/v1/diagnostics/enroll")) {
            enroll(exchange, reportId, new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } else if (method.equals("POST") && path.equals("/v1/diagnostics/reports")) {
            upload(exchange, reportId, body);
        } else if (method.equals("DELETE") && path.equals("/v1/diagnostics/reports/" + reportId)) {
            boolean known = reports.remove(reportId) != null;
            deleted.add(reportId);
            if (known) reply(exchange, 200, new JSONObject().put("ok", true).put("reportId", reportId).put("deleted", true));
            else reply(exchange, 410, new JSONObject().put("ok", false).put("error", "gone"));
        } else {
            reply(exchange, 404, new JSONObject().put("ok", false));
        }
    }

    private void enroll(HttpExchange exchange, String reportId, JSONObject request) throws IOException, JSONException {
        if (deleted.contains(reportId)) {
            reply(exchange, 410, new JSONObject().put("ok", false).put("error", "deleted"));
        } else if (!reportId.equals(request.optString("reportId"))) {
            reply(exchange, 403, new JSONObject().put("ok", false).put("error", "reportId"));
        } else {
            reports.putIfAbsent(reportId, new Report(request.optString("installationId"), request.optString("payloadSha256")));
            reply(exchange, 200, new JSONObject().put("ok", true).put("reportId", reportId));
        }
    }

    private void upload(HttpExchange exchange, String reportId, byte[] body) throws IOException, JSONException {
        Report report = reports.get(reportId);
        if (deleted.contains(reportId)) {
            reply(exchange, 410, new JSONObject().put("ok", false).put("error", "deleted"));
            return;
        }
        if (report == null || !report.payloadSha256.equals(sha256(body, "%02x"))) {
            reply(exchange, 409, new JSONObject().put("ok", false).put("error", "enrollment"));
            return;
        }
        JSONObject payload = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (!reportId.equals(payload.optString("reportId")) || !report.installationId.equals(payload.optString("installationId"))) {
            reply(exchange, 409, new JSONObject().put("ok", false).put("error", "payload"));
            return;
        }
        report.payload = body;
        if (report.receipt == null) report.receipt = "LUX-" + receipts.incrementAndGet();
        reply(exchange, 201, new JSONObject().put("ok", true).put("reportId", reportId)
                .put("receivedAt", System.currentTimeMillis()).put("receipt", report.receipt));
    }

    /** The report id that an "Authorization: ReportKey <base64url of 32 bytes>" header proves. */
    private static String reportIdOf(String authorization) {
        if (authorization == null || !authorization.startsWith("ReportKey ")) return null;
        byte[] key;
        try {
            key = Base64.getUrlDecoder().decode(authorization.substring("ReportKey ".length()).trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (key.length != 32) return null;
        byte[] domain = DOMAIN.getBytes(StandardCharsets.UTF_8);
        byte[] material = new byte[domain.length + 1 + key.length];
        System.arraycopy(domain, 0, material, 0, domain.length);
        System.arraycopy(key, 0, material, domain.length + 1, key.length);
        return sha256(material, "%02x");
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
