// Stand-in for the carrier's subscription portal, a licence server that cannot be had here.
// It answers every check "not subscribed". Start: java stubs/SubscriptionPortal.java 8081
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class SubscriptionPortal {
   public static void main(String[] args) throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
      server.createContext("/", exchange -> {
         System.out.println("check " + exchange.getRequestURI());
         byte[] body = "not subscribed".getBytes();
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
   }
}
