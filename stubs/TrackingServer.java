// Stand-in for the operations server, which this project does not have. It serves only what
// LocationForegroundService calls, POST /api/workers/{workerId}/location, on 127.0.0.1, and prints
// each payload that it takes. Run: java stubs/TrackingServer.java PORT [TOKEN]

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingServer {
    private static final Pattern LOCATION_PATH = Pattern.compile("/api/workers/([^/]+)/location");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        // Without a token every request is taken; with one, only "Authorization: Bearer TOKEN".
        String token = args.length > 1 ? args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Matcher path = LOCATION_PATH.matcher(exchange.getRequestURI().getPath());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            if (!path.matches()) {
                status = 404;
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (body.isEmpty()) {
                status = 400;
            } else {
                System.out.println("worker " + path.group(1) + ": " + body);
                status = 204;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }
}
