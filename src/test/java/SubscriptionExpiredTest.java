/*
 * The portal answers 200 with "not subscribed", which is not exactly "subscribed", so the check
 * succeeds but refuses: the expired message shows with Exit and no Retry, and Exit ends the
 * MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SubscriptionExpiredTest {
   @Test
   public void refusedSubscriptionShowsExpiredAndExitEndsTheMidlet() throws Exception {
      String portal = Host.serve(exchange -> Host.reply(exchange, 200, "not subscribed"));
      Host.start(portal, portal);
      Host.await(() -> Host.command("Exit") != null);

      assertEquals("Subscription expired. You can renew your subscription at AT&T portal!", Host.text());
      assertNull(Host.command("Retry"));

      Host.press("Exit");
      assertNotSame(GloftSKBL.instance2, MIDletBridge.getCurrentMIDlet());
      assertNull(DemoMidlet.engine);
   }
}
