/*
 * Wraps MicroEmulator for the tests. serve and reply run small HTTP servers on free localhost
 * ports, start writes a copy of the JAD with the test's two URLs and launches the MIDlet headless
 * in this JVM, and current, text, command and press read and drive whatever screen the MIDlet
 * shows. The latch and the check counter are static and shared by every test run in the JVM.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator, headless, with a JAD that points at the test's own servers.
final class Host {
   /**
    * Counted down once; from then on every check is answered at once.
    */
   static final CountDownLatch portalOpen = new CountDownLatch(1);
   static volatile int checks = 0;

   static String serve(HttpHandler handler) throws IOException {
      // Port 0 takes any free port, and the real port is read back for the URL.
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", handler);
      server.start();
      return "http://localhost:" + server.getAddress().getPort() + "/";
   }

   static void reply(HttpExchange exchange, int code, String body) throws IOException {
      byte[] bytes = body.getBytes("UTF-8");
      // The length header gets the byte count, not the character count.
      exchange.sendResponseHeaders(code, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
   }

   // A portal that can't be reached: once portalOpen is counted down, each check fails with 503.
   static String unreachablePortal() throws IOException {
      return serve(exchange -> {
         ++checks;
         try {
            // Holds each check until the test has saved the records it needs.
            portalOpen.await();
         } catch (InterruptedException e) {
         }
         reply(exchange, 503, "");
      });
   }

   static void start(String subscriptionUrl, String configUrl) throws Exception {
      // Only the two URL lines change; the rest of the JAD is kept as it is.
      String jad = new String(Files.readAllBytes(Paths.get("GloftSKBL.jad")), "UTF-8")
            .replaceAll("Subscription-URL: .*", "Subscription-URL: " + subscriptionUrl)
            .replaceAll("Config-URL: .*", "Config-URL: " + configUrl);
      File file = File.createTempFile("test", ".jad");
      file.deleteOnExit();
      Files.write(file.toPath(), jad.getBytes("UTF-8"));
      Headless.main(new String[]{"--appclassloader", "system", "GloftSKBL", "--propertiesjad", file.getPath()});
   }

   static Displayable current() {
      return Display.getDisplay(GloftSKBL.instance2).getCurrent();
   }

   static String text() {
      // Expects a Form whose first item is a StringItem, as on the error screens checked here.
      return ((StringItem) ((Form) current()).get(0)).getText();
   }

   // The command so labelled on the current screen, as the host shows it.
   static Command command(String label) throws Exception {
      // getCommands is not public, so it is called through reflection.
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      for (Object command : (Vector) commands.invoke(current())) {
         if (((Command) command).getLabel().equals(label)) {
            return (Command) command;
         }
      }
      return null;
   }

   // Delivers the command to the screen's listener, as the host does when it is pressed.
   static void press(String label) throws Exception {
      Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
      listener.setAccessible(true);
      Displayable screen = current();
      ((CommandListener) listener.invoke(screen)).commandAction(command(label), screen);
   }

   static void await(Callable<Boolean> condition) throws Exception {
      // At most 200 tries 50 ms apart, about 10 seconds; on timeout it returns without failing, so
      // callers assert afterwards.
      for (int i = 0; i < 200 && !condition.call(); ++i) {
         Thread.sleep(50L);
      }
   }
}
