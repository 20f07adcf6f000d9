// Stand-in for the game's online server that GameClient talks to, which cannot be had here.
// Its players and scores live in memory while it runs. Start: java stubs/GameServer.java 8080
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
   static final Map<String, String> accounts = new HashMap<>();
   static final Map<String, String> passwords = new HashMap<>();
   static final List<String> players = new ArrayList<>();
   static final Map<String, Integer> best = new HashMap<>();

   public static void main(String[] args) throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
      server.createContext("/", GameServer::handle);
      server.start();
   }

   static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
      String body = "";
      String query = exchange.getRequestURI().getRawQuery();
      for (String part : query == null ? new String[0] : query.split("&")) {
         if (part.startsWith("b=")) {
            body = decode(part.substring(2));
         }
      }
      System.out.println("request " + body);
      String[] f = body.split("\\|", -1);
      Map<String, String> pairs = new HashMap<>();
      for (int i = 4; i + 1 < f.length; i += 2) {
         pairs.put(f[i], f[i + 1]);
      }
      String op = f.length > 1 ? f[1] : "";
      String user = pairs.get("u");
      String reply;
      if (op.equals("1")) {
         reply = "s|XplayerURL|http://" + exchange.getRequestHeaders().getFirst("Host") + "/|XPPHPVerNo|1|type|stub";
      } else if (op.equals("11")) {
         reply = checkPassword(accounts, user, pairs.get("p")) ? "s|" : "e|48|0|wrong password";
      } else if (op.equals("15")) {
         if (!checkPassword(passwords, user, pairs.get("p"))) {
            reply = "e|48|0|wrong password";
         } else {
            if (!players.contains(user)) {
               players.add(user);
            }
            reply = "s|u|" + user + "|t|" + (players.indexOf(user) + 1) + "|un|0|n|" + user;
         }
      } else if (op.equals("0") && players.contains(user)) {
         int score = Integer.parseInt(pairs.get("s"));
         if (!best.containsKey(user) || best.get(user) < score) {
            best.put(user, score);
         }
         reply = "s|r|" + (ranking().indexOf(user) + 1);
      } else if (op.equals("0")) {
         reply = "e|48|0|unknown player " + user;
      } else if (op.equals("12")) {
         List<String> ranked = ranking();
         StringBuilder rows = new StringBuilder("s|y|0|" + ranked.size() + "|0|");
         for (String name : ranked) {
            rows.append(players.indexOf(name) + 1).append('|').append(name).append('|').append(best.get(name)).append('|');
         }
         reply = rows.toString();
      } else {
         reply = "e|40|0|unknown request";
      }
      reply = "f|" + op + "|0|" + reply;
      System.out.println("reply   " + reply);
      byte[] out = reply.getBytes();
      exchange.sendResponseHeaders(200, out.length);
      try (OutputStream stream = exchange.getResponseBody()) {
         stream.write(out);
      }
   }

   // A new name is remembered with its password; a known name needs the same password.
   static boolean checkPassword(Map<String, String> known, String user, String password) {
      known.putIfAbsent(user, password);
      return known.get(user).equals(password);
   }

   static List<String> ranking() {
      List<String> ranked = new ArrayList<>(best.keySet());
      ranked.sort((a, b) -> best.get(b) - best.get(a));
      return ranked;
   }

   // The reverse of GameClient.sendRequest: 6-bit values, least significant bits first.
   static String decode(String text) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int bits = 0;
      int acc = 0;
      for (char c : text.toCharArray()) {
         int v = c >= 'a' && c <= 'z' ? c - 97 : c >= 'A' && c <= 'Z' ? c - 39 : c >= '0' && c <= '9' ? c + 4 : c == '_' ? 62 : 63;
         acc |= v << bits;
         bits += 6;
         if (bits >= 8) {
            out.write(acc & 0xFF);
            acc >>= 8;
            bits -= 8;
         }
      }
      return out.toString();
   }
}
