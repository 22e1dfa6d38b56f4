/*
 * Stand-in for the mail service's own endpoints, which can't be had here: the push server
 * (https://m.mailapp.example/_push_server.php) and the status check
 * (https://status.statuspage.example/?ajax=1&service=MailNow). stubs/hosts points both hosts at this
 * machine, and this serves them on port 443 with the certificate that build/resources.sh makes.
 *
 * Usage: MailServiceStub <keystore.p12> <state folder>
 * Each registToken post is recorded as a line of its form body in <state folder>/push_posts.txt.
 * The status check answers "status=" and what <state folder>/status.txt says (error, maintenance
 * or ok; ok when it is missing).
 */
package mailservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MailServiceStub {

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        final Path state = Files.createDirectories(Paths.get(args[1]));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/_push_server.php", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (form.contains("action=registToken")) {
                Files.write(state.resolve("push_posts.txt"), (form + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            reply(exchange, "ok");
        });
        server.createContext("/", exchange -> {
            Path status = state.resolve("status.txt");
            reply(exchange, "status=" + (Files.exists(status) ? Files.readString(status).trim() : "ok"));
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
