/*
 * Creates one static GameEngine on the first start and resumes it on later starts. startApp first
 * runs a one-time read of the demoLicense record store, whose outcome is only printed. pauseApp
 * notifies the engine and sets GameEngine.pauseFlag from its state and screen, and destroyApp
 * disposes the engine if one exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class DemoMidlet extends MIDlet {
   public static GameEngine engine;
   public static DemoMidlet instance;
   private boolean demoChecked = false;

   public void validateDemoPurchase() {
      // Runs once per instance. Opening with create false throws when the store is absent, and the
      // catch prints that.
      if (demoChecked) return;
      demoChecked = true;
      instance = this;
      System.out.println("Validating demo purchase");

      try {
         RecordStore store = RecordStore.openRecordStore("demoLicense", false);
         
         if (store.getNumRecords() >= 1) {
            byte[] data = store.getRecord(1);
            if (data.length > 0) {
               System.out.println("Validated purchase!");
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("error " + e);
      }
   }

   protected void destroyApp(boolean unconditional) {
      try {
         if (engine != null) {
            GameEngine.dispose();
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   protected void pauseApp() {
      GameEngine.onPause();
      // States 7-10, 21 and 25, and screens 20 and 26, leave pauseFlag at 0; anything else sets it
      // to 1.
      switch (GameEngine.state) {
         case 7:
         case 8:
         case 9:
         case 10:
         case 21:
         case 25:
            GameEngine.pauseFlag = 0;
            break;
         default:
            if (GameEngine.screenId == 20 || GameEngine.screenId == 26) {
               GameEngine.pauseFlag = 0;
            } else {
               GameEngine.pauseFlag = 1;
            }
      }
   }

   protected void startApp() {
      this.validateDemoPurchase();
      if (engine == null) {
         engine = new GameEngine(this, Display.getDisplay(this));
         engine.start();
      } else {
         engine.resume();
      }
   }
}
