// Stand-in for EveDynCatch's update server (the real one can't be had here).
// Run: java stubs/UpdateServer.java PORT DIR
// Answers GET /api/versions/{appId}/last on 127.0.0.1:PORT with {"code":200,"message":"ok","data":VERSION}, where
// VERSION is the VersionInfo JSON in DIR/{appId}.json, or {"code":404,"message":"no version","data":null}.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern LAST = Pattern.compile("/api/versions/(\\d+)/last");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/versions/", exchange -> answer(exchange, dir));
        server.start();
        System.out.println("update server on http://127.0.0.1:" + port + ", versions from " + dir);
    }

    private static void answer(HttpExchange exchange, Path dir) throws java.io.IOException {
        Matcher m = LAST.matcher(exchange.getRequestURI().getPath());
        Path file = m.matches() ? dir.resolve(m.group(1) + ".json") : null;
        String body;
        if ("GET".equals(exchange.getRequestMethod()) && file != null && Files.isRegularFile(file)) {
            body = "{\"code\":200,\"message\":\"ok\",\"data\":" + Files.readString(file).trim() + "}";
        } else {
            body = "{\"code\":404,\"message\":\"no version\",\"data\":null}";
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
