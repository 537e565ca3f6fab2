// Stand-in for the site that the app shows, which can't be had here. A process of its own, started from the
// project's root as
//   java -Djdk.net.hosts.file=stubs/site/hosts stubs/site/Site.java site01.example [site02.example ...]
// It serves HTTPS on port 443 of the loopback address that the hosts file gives each named host, with the
// certificate in site.p12 beside it, so a host left out is down. Every page is made from its request: host,
// path and query, the headers received (X-App-Auth and Cookie among them), and the fields of a form, posted
// or in the query. A "login" field sets a session cookie; a URL with "logout" or "do=exit" expires it; a "to"
// field redirects there (302), as the site's links out do.
// Prints "ready" when every host is up.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Site {
    public static void main(String[] args) throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/site/site.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        for (String host : args) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", exchange -> answer(exchange, host));
            server.start();
        }
        System.out.println("ready");
    }

    private static void answer(HttpExchange exchange, String host) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String address = host + path + (query == null ? "" : "?" + query);
        StringBuilder received = new StringBuilder();
        exchange.getRequestHeaders().forEach((name, values) ->
                received.append("<li>").append(escape(name + ": " + String.join(", ", values))).append("</li>"));
        StringBuilder fields = new StringBuilder();
        String redirect = null;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) continue;
            String[] parts = pair.split("=", 2);
            String name = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            fields.append("<li>").append(escape(name)).append(" = ").append(escape(value)).append("</li>");
            if (name.equals("login")) {
                exchange.getResponseHeaders().add("Set-Cookie",
                        "session=" + URLEncoder.encode(value, StandardCharsets.UTF_8) + "; Path=/");
            }
            if (name.equals("to")) {
                redirect = value;
            }
        }
        String lower = address.toLowerCase(Locale.ROOT);
        if (lower.contains("logout") || lower.contains("do=exit")) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Max-Age=0");
        }
        String page = "<!DOCTYPE html><html><head><title>" + escape(address) + "</title></head><body>"
                + "<p>" + exchange.getRequestMethod() + " " + escape(address) + "</p>"
                + "<ul>" + received + "</ul><ul>" + fields + "</ul>"
                + "<p><a href=\"" + escape(path + (path.endsWith("/") ? "" : "/") + "next") + "\">Дальше</a> "
                + "<a href=\"/index.php?do=exit\">Выйти</a></p>"
                + "<form method=\"post\" action=\"/login\"><input name=\"login\"><input name=\"password\" type=\"password\">"
                + "<button>Войти</button></form></body></html>";
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        if (redirect != null) {
            exchange.getResponseHeaders().set("Location", redirect);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
        if (!head) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
