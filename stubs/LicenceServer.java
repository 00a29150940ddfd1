/*
 * Stand-in for the licence server that StatusFetcher asks before a puzzle download. It is not the
 * real service: it answers every request with a refusal, FAILURE:EXPIRED:, so the licence check
 * never passes. Start it with: java stubs/LicenceServer.java [port]  (default 8765, the port of
 * sony-motricity-url in the JAD).
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "FAILURE:EXPIRED:".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Licence stand-in refusing every request on port " + port);
    }
}
