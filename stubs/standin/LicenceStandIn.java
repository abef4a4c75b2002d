/*
 * Stand-in for the licence server: the sign-in and licence service that LoginActivity asks
 * (POST /login, GET /verify). That service cannot be had here, and no account can be confirmed
 * without it, so this stand-in refuses every request. Point the app at it with the system property
 * licence.address (LoginActivity.licenceAddress) set to url().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers every request, /login and /verify alike, with 403 and
 * {"error": "No purchase found for this account"}.
 */
public class LicenceStandIn {
    static final String REFUSAL = "{\"error\": \"No purchase found for this account\"}";

    private final HttpServer server;

    /** Binds to 127.0.0.1 on the given port; 0 picks any free port. */
    public LicenceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        // the request body (a sign-in form) is read and dropped
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Runs until killed: java standin.LicenceStandIn [port], default 8098. */
    public static void main(String[] args) throws IOException {
        LicenceStandIn standIn = new LicenceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8098);
        standIn.start();
        System.out.println(standIn.url());
    }
}
