// Stands in for the platform / device service that eureka809 reaches through FeginClient.sendMessage
// (OpenFeign, fegin.url = http://localhost:8081): every POST is answered 200 "ok" and its body printed.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlatformServiceStub {

    private final String host;
    private final int port;
    private HttpServer server;
    private ExecutorService pool;

    public PlatformServiceStub(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            int status;
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    System.out.println("[platform] " + body);
                    status = 200;
                    reply = "ok".getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 405;
                    reply = "POST only".getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.start();
        System.out.println("[platform] listening on http://" + host + ":" + port);
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }
}
