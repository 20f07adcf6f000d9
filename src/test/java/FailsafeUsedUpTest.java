/*
 * Both URLs point at a portal that answers 503, and the failsafe mark is already 0, so the game
 * cannot start: the network error with code -2 shows with Retry and Exit, and each Retry checks
 * again.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FailsafeUsedUpTest {
   @Test
   public void noNetworkWithFailsafeUsedUpShowsCodeWithRetryAndExit() throws Exception {
      String portal = Host.unreachablePortal();
      Host.start(portal, portal);
      // Saved while the portal still holds the first check.
      GloftSKBL.saveRecord("failsafeMark", "0");
      Host.portalOpen.countDown();
      Host.await(() -> Host.command("Retry") != null);

      String error = "Unable to connect to network for subscription validation. Try again later.\n(code:-2)";
      assertEquals(error, Host.text());
      assertEquals("one retry after the first check", 2, Host.checks);
      assertNotNull(Host.command("Exit"));

      Host.press("Retry");
      Host.await(() -> Host.checks == 4 && Host.command("Retry") != null);
      assertEquals(error, Host.text());
      assertEquals("0", GloftSKBL.loadRecord("failsafeMark"));

      Host.press("Exit");
      assertNotSame(GloftSKBL.instance2, MIDletBridge.getCurrentMIDlet());
      assertNull(DemoMidlet.engine);
   }
}
