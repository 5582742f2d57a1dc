package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the promo (adman) server, an ad service off this machine. It listens on 127.0.0.1
 * and answers what AdmanService calls:
 * GET /mobile/ZONE: 200, the sections JSON it was given (the form SectionsParser reads), with
 * "{base}" replaced by its own http://127.0.0.1:PORT, Base64-encoded as ResponseDecoder expects;
 * GET /click?to=URL: 200, body URL (the URL the app opens);
 * GET /stat/...: 204, the path kept in getStatisticCalls(). Anything else: 404.
 * Run: java server.PromoServer PORT SECTIONS.json
 */
public class PromoServer {

    private final HttpServer mServer;
    private final String mSections;
    private final List<String> mStatisticCalls = Collections.synchronizedList(new ArrayList<String>());

    /** Port 0 takes a free one. */
    public PromoServer(int port, String sectionsJson) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mSections = sectionsJson;
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        String sections = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        PromoServer server = new PromoServer(Integer.parseInt(args[0]), sections);
        server.start();
        System.out.println("promo server on 127.0.0.1:" + server.getPort());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public List<String> getStatisticCalls() {
        return mStatisticCalls;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.startsWith("/mobile/")) {
            String json = mSections.replace("{base}", "http://127.0.0.1:" + getPort());
            send(exchange, 200, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        } else if (path.equals("/click") && query != null && query.startsWith("to=")) {
            send(exchange, 200, URLDecoder.decode(query.substring(3), "UTF-8"));
        } else if (path.startsWith("/stat/")) {
            mStatisticCalls.add(path);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            send(exchange, 404, "not found");
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
