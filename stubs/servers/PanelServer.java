/*
 * Stand-in for the licence panel (https://panel.example), for runs and tests on this machine: a JDK
 * HTTP server on loopback that answers every call the launcher makes (activation, validation, store
 * access, request-access, recipe) with a refusal, a message and a reason, in the shape the panel
 * client reads. It never grants a licence. It counts the calls it got, by path.
 * Point the app at it with -Dlux.panel.url=http://127.0.0.1:<port>.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PanelServer extends LoopbackServer {
    public final Map<String, Integer> calls = new ConcurrentHashMap<>();

    public PanelServer(int port) throws IOException {
        super(port, "/v1/");
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            calls.merge(path, 1, Integer::sum);
            String body;
            if (path.equals("/v1/activate")) {
                body = refusal("Código de ativação inválido ou expirado.", "invalid_code");
            } else if (path.equals("/v1/validate")) {
                body = refusal("Licença revogada.", "revoked_license");
            } else if (path.equals("/v1/store/access")) {
                body = refusal("A Loja exige uma licença ativa.", "license_required");
            } else if (path.startsWith("/v1/store/apps/") && path.endsWith("/request-access")) {
                body = "{\"ok\":false,\"status\":\"refused\",\"message\":\"Pedido de acesso antecipado recusado.\",\"code\":\"license_required\"}";
            } else if (path.startsWith("/v1/store/apps/") && path.endsWith("/recipe")) {
                body = refusal("Receita indisponível sem licença.", "license_required");
            } else {
                body = refusal("Rota desconhecida.", "not_found");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private static String refusal(String message, String reason) {
        return "{\"ok\":false,\"message\":\"" + message + "\",\"code\":\"" + reason + "\"}";
    }
}
