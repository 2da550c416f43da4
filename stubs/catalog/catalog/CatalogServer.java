package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the theme catalog server, which can't be had. On 127.0.0.1 at the given port it
 * answers /ss.json, made from stubs/catalog/data/catalog.tsv, and serves the other files of that
 * folder (the thumbnails, privacypolicy.html) by their path. It is the http and https proxy of
 * the app, so the app's own address reaches it through the proxy settings: requests are answered
 * by their path, and a CONNECT tunnel is answered over TLS with the key of the javax.net.ssl.keyStore
 * setting (target/catalog.p12, made by the build). Start it from the project's root:
 * java -Djavax.net.ssl.keyStore=target/catalog.p12 -Djavax.net.ssl.keyStorePassword=catalog stubs/catalog/catalog/CatalogServer.java PORT
 */
public class CatalogServer {
    static final Path DATA = Paths.get("stubs/catalog/data");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Catalog stand-in on 127.0.0.1:" + args[0]);
    }

    public static void start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", CatalogServer::answer);
            server.start();
        }
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> forward(client, http.getAddress().getPort(), https.getAddress().getPort())).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** Joins a proxy client to the http server, or after a CONNECT, to the https server. */
    private static void forward(Socket client, int httpPort, int httpsPort) {
        try (Socket c = client; Socket server = new Socket()) {
            InputStream in = client.getInputStream();
            String request = line(in);
            boolean connect = request.startsWith("CONNECT ");
            server.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), connect ? httpsPort : httpPort));
            if (connect) {
                while (!line(in).isEmpty()) {
                    // the CONNECT request's headers
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                server.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                    // the other side closed
                }
            });
            up.start();
            server.getInputStream().transferTo(client.getOutputStream());
            client.shutdownOutput();
            up.join();
        } catch (IOException | InterruptedException e) {
            // the client or the server closed
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = DATA.resolve(path.substring(1));
        byte[] body;
        if (path.equals("/ss.json")) {
            String scheme = exchange instanceof HttpsExchange ? "https://" : "http://";
            body = catalog(scheme + exchange.getRequestHeaders().getFirst("Host"));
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
