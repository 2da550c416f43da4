package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Stand-in for the theme catalog server, which can't be had. On 127.0.0.1 at the given port it
 * answers /ss.json, made from stubs/catalog/data/catalog.tsv, and serves the other files of that
 * folder (the thumbnails, privacypolicy.html) by their path. Requests sent to it as an http proxy
 * are answered by their path too, so the app's own address reaches it through the proxy setting.
 * Start it from the project's root: java stubs/catalog/catalog/CatalogServer.java PORT
 */
public class CatalogServer {
    static final Path DATA = Paths.get("stubs/catalog/data");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Catalog stand-in on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CatalogServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = DATA.resolve(path.substring(1));
        byte[] body;
        if (path.equals("/ss.json")) {
            body = catalog("http://" + exchange.getRequestHeaders().getFirst("Host"));
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * "main" is the launcher's package and theme action as base64 JSON; each theme's thumb points
     * back at the address the request was sent to.
     */
    static byte[] catalog(String base) throws IOException {
        String main = "";
        StringBuilder themes = new StringBuilder();
        for (String line : Files.readAllLines(DATA.resolve("catalog.tsv"))) {
            String[] field = line.split("\t");
            if (field[0].equals("launcher")) {
                String launcher = "{\"package\":" + quote(field[1]) + ",\"action\":" + quote(field[2]) + "}";
                main = Base64.getEncoder().encodeToString(launcher.getBytes(StandardCharsets.UTF_8));
            } else if (field[0].equals("theme")) {
                themes.append(themes.length() == 0 ? "" : ",")
                        .append("{\"pack\":").append(quote(field[1]))
                        .append(",\"title\":").append(quote(field[2]))
                        .append(",\"time\":").append(Long.parseLong(field[3]))
                        .append(",\"thumb\":").append(quote(base + "/thumbs/" + field[4])).append("}");
            }
        }
        String json = "{\"main\":" + quote(main) + ",\"themes\":[" + themes + "]}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
