// Stand-in for the web app's backend, which cannot be had here: serves only the acknowledgement
// endpoint on the host and port of web_app_url and records each acknowledgement once.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.bridge.DeepLinkTarget;

public final class AckBackend {
    public final HttpServer server;
    /** "credential event notificationId" of each recorded acknowledgement. */
    public final Set<String> recorded = ConcurrentHashMap.newKeySet();

    public AckBackend(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/api/native/notification-acks", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String credential = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        int status = 401;
        if (DeepLinkTarget.CREDENTIAL_PATTERN.matcher(credential).matches()) {
            status = 400;
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject ack = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                String notificationId = ack.optString("notificationId", "");
                String event = ack.optString("event", "");
                if ("POST".equals(exchange.getRequestMethod()) && !notificationId.isEmpty()
                        && (event.equals("RECEIVED") || event.equals("DISPLAYED") || event.equals("OPENED"))) {
                    if (recorded.add(credential + " " + event + " " + notificationId))
                        System.out.println("ack " + ack);
                    status = 204;
                }
            } catch (Exception ignored) {
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new AckBackend(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8787);
        System.out.println("Listening for acknowledgements");
    }
}
