/*
 * Stand-in for the identification web server, a sign-in and licence server: it holds no account and
 * refuses every identification, with the error code the app maps to "wrong user name or password".
 * It serves on this machine, at the address of the app's setting web_adr_smartreleve.
 */
package stubs;

import android.content.Context;

import com.briraro.managerhrs.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class IdentServer {
    static HttpServer server;

    public static synchronized void start(Context context) throws IOException {
        if (server != null) {
            return;
        }
        URL base = new URL(context.getString(R.string.web_adr_smartreleve));
        String refusal = "{\"" + context.getString(R.string.json_error) + "\":\"101\"}";
        server = HttpServer.create(new InetSocketAddress("localhost", base.getPort()), 0);
        server.createContext(base.getPath() + context.getString(R.string.web_ident), exchange -> {
            exchange.getRequestBody().readAllBytes();
            answer(exchange, exchange.getRequestMethod().equals("POST") ? 200 : 405, refusal);
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
