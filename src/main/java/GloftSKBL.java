/*
 * Gates startup behind a subscription check before handing control to DemoMidlet's game start.
 * startApp shows the check screen until startSession sets the started flag, after which both
 * startApp and pauseApp defer to the superclass. A SubscriptionChecker runs the check, and
 * onValidationResult turns each result into a game start, an expiry notice, a retry or a failsafe
 * start, with the failsafe count kept in a record store. Static helpers save, load and delete
 * single-record stores as strings.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class GloftSKBL extends DemoMidlet implements CommandListener {
   public static GloftSKBL instance2;
   public static boolean demoMode = false;
   private static boolean started = false;

   /**
    * One row of UI strings per language, indexed by languageIndex. getMessage uses column 0 for
    * Exit, 1 for Retry, 2 for the form title, 3 for the network error, 4 for the expiry notice and
    * 6 for the wait text.
    */
   private static final String[][] messages = new String[][]{
      {"Exit", "Retry", "Validating Subscription", 
       "Unable to connect to network for subscription validation. Try again later.", 
       "Subscription expired. You can renew your subscription at AT&T portal!", 
       "Demo", "Please wait, connecting to network...", 
       "Unable to connect to network for subscription validation. Continue to demo or retry?", 
       "Proceeding to demo version..."}
   };

   private static boolean firstRun = true;
   private static int languageIndex = 0;

   private static Form form;
   private static StringItem statusItem;
   private static SubscriptionChecker checker;

   private static boolean demoAllowed = false;
   private static int validationResult;

   private static Command exitCommand;
   private static Command retryCommand;

   /**
    * Allows one automatic retry after a failed check before the failsafe count is consulted; the
    * Retry command restores it.
    */
   private static int retriesLeft = 1;

   private boolean initialized = false;

   public void initialize() {
      if (initialized) return;
      initialized = true;
      instance2 = this;
   }

   /**
    * Stores data as the only record, overwriting record 1 if present; any failure is silently
    * ignored.
    */
   public static void saveRecord(String recordName, String data) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(recordName, true);
         byte[] bytes = data.getBytes();
         if (store.getNumRecords() >= 1) {
            store.setRecord(1, bytes, 0, bytes.length);
         } else {
            store.addRecord(bytes, 0, bytes.length);
         }
      } catch (Exception ignored) {
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored2) {
         }
      }
   }

   public static void deleteRecord(String recordName) {
      try {
         RecordStore.deleteRecordStore(recordName);
      } catch (Exception ignored) {
      }
   }

   public static String loadRecord(String recordName) {
      RecordStore store = null;
      String result = null;

      try {
         // Opening with create true makes an empty store for a missing name, which yields null. If
         // opening throws, the null store makes the close below throw, and that is caught too.
         store = RecordStore.openRecordStore(recordName, true);
         if (store.getNumRecords() >= 1) {
            byte[] data = store.getRecord(1);
            result = new String(data);
         }
      } catch (Exception ignored) {
      }

      try {
         store.closeRecordStore();
      } catch (Exception ignored2) {
      }

      return result;
   }

   /**
    * Sets the static flags before startApp, so the call reaches DemoMidlet's startApp instead of
    * the check screen.
    */
   public void startSession(boolean mode) {
      started = true;
      demoMode = mode;

      this.startApp();
   }

   protected void pauseApp() {
      if (started) {
         super.pauseApp();
      }
   }

   protected void startApp() {
      if (started) {
         super.startApp();
      } else {
         this.showScreen();
      }
   }

   private int readFailsafeCount() {
      String countStr = loadRecord("failsafeMark");
      if (countStr == null) {
         // A missing mark means two failsafe starts remain; a non-numeric record throws
         // NumberFormatException to the caller.
         return 2;
      }
      return Integer.parseInt(countStr);
   }

   private static String getMessage(int index) {
      return messages[languageIndex][index];
   }

   public void showScreen() {
      // Runs only once; later startApp calls before the session starts show nothing new.
      if (firstRun) {
         firstRun = false;

         try {
            // Class.forName throws when that class is absent, so the subscription check below
            // runs; when the class is present the check is skipped and the session starts.
            Class emulator = Class.forName("emulator.GLEmulator");
            if (emulator != null) {
               demoAllowed = true;
               this.finish();
               return;
            }
         } catch (Exception ignored) {
         }

         checker = new SubscriptionChecker(this);
         if (checker.isAllowed()) {
            demoAllowed = true;
            this.finish();
            return;
         }

         statusItem = new StringItem(null, getMessage(6));
         form = new Form(getMessage(2), new Item[]{statusItem});

         // Command types 7 and 4 are the MIDP EXIT and OK types. Neither is added yet, since
         // refreshScreen removes both while a check runs.
         exitCommand = new Command(getMessage(0), 7, 1);
         retryCommand = new Command(getMessage(1), 4, 1);
         form.setCommandListener(this);

         Display.getDisplay(this).setCurrent(form);

         try {
            // Keeps the wait text on screen for a second before the check starts.
            Thread.sleep(1000L);
         } catch (Exception ignored2) {
         }

         this.refreshScreen();
      }
   }

   private void refreshScreen() {
      statusItem.setText(getMessage(6));
      form.removeCommand(exitCommand);
      form.removeCommand(retryCommand);
      checker.startCheck();
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == exitCommand) {
         this.finish();
      } else if (command == retryCommand) {
         retriesLeft = 1;
         this.refreshScreen();
      }
   }

   /**
    * Starts the session in demo mode when allowed, otherwise ends the MIDlet.
    */
   private void finish() {
      try {
         checker = null;
         if (demoAllowed) {
            this.startSession(true);
         } else {
            this.notifyDestroyed();
         }
      } catch (Exception ignored) {
      }
   }

   public void onValidationResult() {
      // Does nothing until the checker has a result; clearing it stops the same result from being
      // handled twice.
      if (checker.hasResult()) {
         validationResult = checker.getResultCode();
         checker.clearResult();

         switch (validationResult) {
            case 0:
               // Result 0 with access allowed clears the failsafe mark, so later network failures
               // get two failsafe starts again; otherwise only Exit is offered.
               if (checker.isAllowed()) {
                  deleteRecord("failsafeMark");
                  demoAllowed = true;
                  this.finish();
               } else {
                  statusItem.setText(getMessage(4));
                  form.removeCommand(retryCommand);
                  form.addCommand(exitCommand);
               }
               break;
            default:
               // After the one retry, each network failure spends one failsafe start. No record
               // gives 2, saved as 1, then 0, and the third such failure shows the error with its
               // code plus Retry and Exit.
               if (retriesLeft == 0) {
                  int failsafeCount = this.readFailsafeCount();
                  if (failsafeCount > 0) {
                     --failsafeCount;
                     saveRecord("failsafeMark", "" + failsafeCount);
                     demoAllowed = true;
                     this.finish();
                  } else {
                     statusItem.setText(getMessage(3) + "\n(code:" + checker.getResultCode() + ")");
                     form.addCommand(retryCommand);
                     form.addCommand(exitCommand);
                  }
               } else {
                  try {
                     Thread.sleep(1000L);
                  } catch (Exception ignored) {
                  }
                  --retriesLeft;
                  this.refreshScreen();
               }
         }
      }
   }

   public GloftSKBL() {
      this.initialize();
   }
}
