/*
 * Starts the MIDlet once for the whole class through Host, with a failing portal and a game server
 * run by the test, then checks the engine, the record helpers, HttpFetcher and GameClient against
 * it. The server adds each raw query to queries and answers with whatever nextReply holds, so each
 * GameClient test sets the reply, sends, and reads after awaitReply. System output is copied into
 * printed so that messages the MIDlet prints can be searched.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

// The game, started behind the subscription check through the failsafe, and the parts it runs on.
public class GameTest {
   static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
   static final List<String> queries = new Vector<String>();
   static String game;
   /**
    * Volatile because the test thread sets it and the server's thread reads it.
    */
   static volatile String nextReply;

   @BeforeClass
   public static void startThroughTheFailsafe() throws Exception {
      final PrintStream console = System.out;
      System.setOut(new PrintStream(new OutputStream() {
         public void write(int b) {
            printed.write(b);
            console.write(b);
         }
      }, true));
      game = Host.serve(exchange -> {
         queries.add(exchange.getRequestURI().getRawQuery());
         Host.reply(exchange, 200, nextReply);
      });
      nextReply = configReply();
      Host.start(Host.unreachablePortal(), game);
      // Saved while the portal still holds the first check, so the record is in place before the
      // failed check is handled.
      GloftSKBL.saveRecord("demoLicense", "paid");
      Host.portalOpen.countDown();
      // Waits until the engine's first request has arrived and the menu is up.
      Host.await(() -> !queries.isEmpty() && GameEngine.state == 0);
   }

   @Test
   public void failsafeGrantsTheStartAndTheEngineSavesTheServerConfig() throws Exception {
      // After the failsafe has been used here, the mark is 1; FailsafeUsedUpTest starts from 0
      // instead.
      assertEquals("1", GloftSKBL.loadRecord("failsafeMark"));
      Host.await(() -> Host.current() == DemoMidlet.engine);
      assertSame(DemoMidlet.engine, Host.current());
      // This is the first query the game server saw, sent by the engine's start, and it is
      // compared in its exact encoded form.
      assertEquals("b=MXxm8LgFUvhBSXND85wDSXgF", queries.get(0));

      RecordStore store = RecordStore.openRecordStore("server.cfg", false);
      // Records 4 to 6 hold the config reply's pairs as key:value, so XplayerURL names this same
      // test server.
      assertEquals("XplayerURL:" + game, new String(store.getRecord(4)));
      assertEquals("XPPHPVerNo:7", new String(store.getRecord(5)));
      assertEquals("type:test", new String(store.getRecord(6)));
      store.closeRecordStore();
   }

   @Test
   public void demoPurchaseRecordIsFound() {
      assertTrue(printed.toString().contains("Validated purchase!"));
   }

   @Test
   public void recordsKeepOneStringPerStore() {
      GloftSKBL.saveRecord("test", "first");
      // The second save replaces the first instead of adding a second record.
      GloftSKBL.saveRecord("test", "second");
      assertEquals("second", GloftSKBL.loadRecord("test"));
      GloftSKBL.deleteRecord("test");
      assertNull(GloftSKBL.loadRecord("test"));
   }

   @Test
   public void tapOnAMenuCellRunsItsItemAndAReleaseOffItDoesNot() throws Exception {
      GameEngine engine = DemoMidlet.engine;
      Thread.sleep(200L);
      // (30, 50) is inside the Login cell, which spans x 20 to 139 and y 40 to 63, while the
      // release at (160, 170) lies outside every menu cell, so nothing opens. The 200 ms waits
      // give the 50 ms loop several updates between events.
      engine.pointerPressed(30, 50);
      Thread.sleep(200L);
      engine.pointerReleased(160, 170);
      Thread.sleep(200L);
      assertSame(engine, Host.current());

      engine.pointerPressed(30, 50);
      Thread.sleep(200L);
      engine.pointerReleased(30, 50);
      Host.await(() -> Host.current() instanceof Form);
      assertEquals(7, GameEngine.state);
      // Back returns to the menu for the tests that follow.
      Host.press("Back");
   }

   @Test
   public void pauseResumeAndDestroyReachTheEngine() throws Exception {
      GloftSKBL midlet = GloftSKBL.instance2;
      midlet.pauseApp();
      // pauseFlag is 1 here only because the menu was up; on the form it stays 0, as checked
      // below.
      assertEquals("paused on the menu", 1, GameEngine.pauseFlag);
      Host.await(() -> !looping());
      assertFalse(looping());
      midlet.startApp();
      assertEquals(0, GameEngine.pauseFlag);
      assertEquals(0, GameEngine.state);
      Host.await(() -> looping());
      assertTrue(looping());

      DemoMidlet.engine.activate(0, 0, 0);
      midlet.pauseApp();
      assertEquals("paused on the form", 0, GameEngine.pauseFlag);
      midlet.startApp();
      Host.await(() -> Host.current() instanceof Form);
      assertTrue(Host.current() instanceof Form);
      Host.press("Back");

      midlet.destroyApp(true);
      Host.await(() -> !looping());
      assertFalse(looping());
      midlet.startApp();
   }

   private static boolean looping() {
      // True while any thread has GameEngine.run on its stack, that is while an engine loop is
      // running.
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
         for (StackTraceElement frame : stack) {
            if (frame.getClassName().equals("GameEngine") && frame.getMethodName().equals("run")) {
               return true;
            }
         }
      }
      return false;
   }

   @Test
   public void fetcherKeepsZeroBytesAndFailsOnNon200() throws Exception {
      // The reply carries two zero bytes, and only the query ok gets 200.
      String server = Host.serve(exchange -> Host.reply(exchange, exchange.getRequestURI().getQuery().equals("ok") ? 200 : 404, "abc\0\0"));
      HttpFetcher fetcher = new HttpFetcher();
      // The second argument arrives at the server as the query, here ok.
      fetcher.fetch(server, "?ok");
      Host.await(() -> !fetcher.isBusy());
      assertFalse(fetcher.isFailed());
      assertEquals("abc\0\0", fetcher.body);

      fetcher.fetch(server, "?missing");
      Host.await(() -> fetcher.isFailed());
      assertTrue(fetcher.isFailed());
      assertNull(fetcher.body);
   }

   private static String configReply() {
      // XplayerURL points back at this test's own server.
      return "f|1|0|s|XplayerURL|" + game + "|XPPHPVerNo|7|type|test";
   }

   /**
    * Each client first fetches and saves the config, as the engine does in start.
    */
   private static GameClient configured() throws Exception {
      nextReply = configReply();
      GameClient client = new GameClient(game);
      client.sendHeartbeat();
      awaitReply(client);
      client.saveConfig();
      return client;
   }

   private static void awaitReply(GameClient client) throws Exception {
      // Status -1 means the reply has not arrived yet.
      Host.await(() -> client.getStatus() != -1);
   }

   @Test
   public void accountLoginAndTheSessionErrorWithItsMessage() throws Exception {
      GameClient client = configured();
      nextReply = "f|11|0|s|";
      client.sendLogin("ann", "pw", "x", "30", false);
      awaitReply(client);
      client.readLogin();
      assertEquals(0, client.getStatus());

      nextReply = "f|11|0|e|48|0|wrong password";
      client.sendLogin("ann", "bad", "x", "30", false);
      awaitReply(client);
      client.readLogin();
      assertEquals(48, client.getStatus());
      assertEquals("wrong password", client.getLastMessage());
   }

   @Test
   public void gameLoginThenAScoreUnderThatName() throws Exception {
      GameClient client = configured();
      nextReply = "f|15|0|s|u|ann|t|1|un|0|n|ann";
      client.sendGameLogin("ann", "pw", null);
      awaitReply(client);
      client.readGameLogin();
      assertEquals(0, client.getStatus());

      nextReply = "f|0|0|s|r|2";
      client.sendScore(50, -1, 0);
      awaitReply(client);
      client.readResult();
      assertEquals(0, client.getStatus());
      assertEquals("v=7&b=MXhm8LgFUvhBSXxD8fMBUXhD8fdFZXxnWWh", queries.get(queries.size() - 1));
   }

   @Test
   public void rankingEntriesAreRead() throws Exception {
      GameClient client = configured();
      // After s and y come 0, the count 2 and the time limit 60, then an id, a name and a value
      // for each entry: (2, bob, 70) and (1, ann, 50).
      nextReply = "f|12|0|s|y|0|2|60|2|bob|70|1|ann|50|";
      client.sendStartGame(-1, 0, 0, 0, true, 0);
      awaitReply(client);
      client.readGameData();
      assertEquals(0, client.getStatus());
      assertEquals(60, client.getTimeLimit());
      assertEquals(2, client.getEntryCount());
      assertEquals("bob", client.getEntryName(0));
      assertEquals(70, client.getEntryValue(0));
      assertEquals(1, client.getEntryId(1));
      assertEquals("ann", client.getEntryName(1));
      assertEquals(50, client.getEntryValue(1));
   }

   @Test
   public void foreignOrBrokenRepliesAndNoNetworkGiveNoResult() throws Exception {
      GameClient client = configured();
      // A reply to request 12 arrives while a score was sent, so readResult leaves status -100.
      nextReply = "f|12|0|s|y|0|0|0|";
      client.sendScore(10, -1, 0);
      awaitReply(client);
      client.readResult();
      assertEquals("a reply to another request is not read", -100, client.getStatus());

      // A game-login reply cut short to its n field reads as status 40.
      nextReply = "f|15|0|s|n|ann";
      client.sendGameLogin("ann", "pw", null);
      awaitReply(client);
      client.readGameLogin();
      assertEquals(40, client.getStatus());

      // Binding port 0 and then closing the socket gives a port nothing listens on, so the
      // heartbeat fails and saveConfig reports -2.
      ServerSocket closed = new ServerSocket(0);
      closed.close();
      GameClient offline = new GameClient("http://localhost:" + closed.getLocalPort() + "/");
      offline.sendHeartbeat();
      awaitReply(offline);
      offline.saveConfig();
      assertEquals(-2, offline.getStatus());
   }
}
