/*
 * The loopback HTTP stand-in for the two outside services the plug-in calls, so that no run
 * reaches past 127.0.0.1. The licence-key store refuses every key (activate and validate answer
 * 403 with a detail the plug-in shows as it is) and knows no activation (deactivate answers 404).
 * The usage-statistics endpoint accepts every report and prints it as "[stats] <body>".
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class Http {
    static final String LICENCE_PATH = "/v1/customer-portal/license-keys";
    static final String STATS_PATH = "/telemetry";

    private final HttpServer http;

    Http(StandInServer server) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(LICENCE_PATH + "/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getRequestBody().readAllBytes();
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "Only POST is served here.");
            } else if (path.endsWith("/deactivate")) {
                answer(ex, 404, "No such activation.");
            } else if (path.endsWith("/activate") || path.endsWith("/validate")) {
                // The plug-in reads words such as "activation" or "limit" in a refusal as
                // something else, so this detail avoids them.
                answer(ex, 403, "The stand-in licence store refuses every key");
            } else {
                answer(ex, 404, "Not found.");
            }
        });
        http.createContext(STATS_PATH, ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            server.print("[stats] " + body);
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
    }

    int port() { return http.getAddress().getPort(); }
    void stop() { http.stop(0); }

    private static void answer(HttpExchange ex, int status, String detail) throws IOException {
        byte[] body = new Gson().toJson(Map.of("detail", detail)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
