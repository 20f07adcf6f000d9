/*
 * Drives the game's screens: a canvas loop draws touch cells through CellGrid and CellRenderer, a
 * Form collects a name, password or score, and GameClient carries each request to the server.
 * Control runs from a pointer event through the grid's update to activate or commandAction, which
 * send a request and switch to the wait state. The loop thread then polls the client until the
 * reply arrives, reads it and returns to the menu or the ranking. The static state and screenId
 * are handed to the grid through getStateId and getStateVersion, and onPause and dispose reach the
 * engine through DemoMidlet.engine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable, SelectionListener, CommandListener {
   public static int state = 0;
   /**
    * Screen the state belongs to: ITEM_LOGIN or ITEM_SCORE while the form is up, ITEM_RANKING on
    * the ranking, -1 on the menu; commandAction picks its request from it.
    */
   public static int screenId = -1;
   public static int pauseFlag = 0;

   // The form and the wait for a reply are among the states that DemoMidlet.pauseApp keeps on resume;
   // the menu and the ranking are not.
   private static final int STATE_MENU = 0;
   private static final int STATE_RANKING = 1;
   private static final int STATE_FORM = 7;
   private static final int STATE_WAIT = 8;

   // cell keys; the login, score and ranking items are also the screenId of the screen they open
   private static final int ITEM_LOGIN = 0;
   private static final int ITEM_SCORE = 1;
   private static final int ITEM_RANKING = 2;
   private static final int ITEM_MENU = 3;
   private static final String[] labels = new String[]{"Login", "Score", "Ranking", "Menu"};

   // the request whose reply is awaited
   private static final int REQ_NONE = -1;
   private static final int REQ_CONFIG = 0;
   private static final int REQ_LOGIN = 1;
   private static final int REQ_SCORE = 2;
   private static final int REQ_RANKING = 3;

   private static final int CELL_X = 20;
   private static final int CELL_Y = 40;
   private static final int CELL_STEP = 30;

   private Display display;
   private CellGrid grid;
   private CellRenderer renderer;
   private GameClient client;
   private Thread loop;
   /**
    * Set only after the wait screen is shown, and cleared by the loop once the reply has been
    * read; REQ_NONE means no reply is awaited.
    */
   private int request = REQ_NONE;
   private int outcome;
   /**
    * Key of the cell painted yellow, or -1 for none; show resets it so a mark never carries over
    * to another screen.
    */
   private int marked = -1;

   private Form form;
   private TextField nameField;
   private TextField passwordField;
   private TextField scoreField;
   private Command okCommand;
   private Command backCommand;

   public GameEngine(MIDlet midlet, Display display) {
      this.display = display;
      this.grid = new CellGrid(this);
      this.renderer = new CellRenderer();
      this.client = new GameClient(midlet.getAppProperty("Config-URL"));

      this.nameField = new TextField("Name", "", 15, TextField.ANY);
      this.passwordField = new TextField("Password", "", 15, TextField.PASSWORD);
      this.scoreField = new TextField("Score", "", 9, TextField.NUMERIC);
      this.form = new Form("Player", new Item[]{this.nameField, this.passwordField, this.scoreField});
      this.okCommand = new Command("OK", Command.OK, 1);
      this.backCommand = new Command("Back", Command.BACK, 1);
      this.form.addCommand(this.okCommand);
      this.form.addCommand(this.backCommand);
      this.form.setCommandListener(this);
   }

   public final void start() {
      this.show(STATE_WAIT, screenId);
      this.client.sendHeartbeat();
      this.request = REQ_CONFIG;
      this.startLoop();
   }

   public final void resume() {
      if (pauseFlag == 1) {
         pauseFlag = 0;
         state = STATE_MENU;
      }

      this.show(state, screenId);
      this.startLoop();
   }

   public static void onPause() {
      DemoMidlet.engine.loop = null;
   }

   public static void dispose() {
      DemoMidlet.engine.loop = null;
      DemoMidlet.engine.client.flush();
   }

   private void startLoop() {
      // A new thread replaces the old one in loop, and run goes on only while loop is its own
      // thread, so an older thread stops at its next check; onPause and dispose end the loop the
      // same way by setting loop to null.
      this.loop = new Thread(this);
      this.loop.start();
   }

   private void show(int newState, int newScreen) {
      state = newState;
      screenId = newScreen;
      this.marked = -1;
      if (newState == STATE_FORM) {
         this.display.setCurrent(this.form);
      } else {
         this.display.setCurrent(this);
      }
   }

   // waits for the reply to the request just sent; the loop reads it once request is set
   private void send(int request) {
      // The wait state is set before request on purpose: in the other order the loop could read
      // the reply and set the menu, and show would then overwrite it with wait, leaving the wait
      // screen up with nothing awaited.
      this.show(STATE_WAIT, screenId);
      this.request = request;
   }

   public final void run() {
      while (this.loop == Thread.currentThread()) {
         // getStatus stays -1 while the reply is pending, so each request is read once, on the
         // first frame after its reply arrives; REQ_RANKING falls to the default branch.
         if (this.request != REQ_NONE && this.client.getStatus() != -1) {
            switch (this.request) {
               case REQ_CONFIG:
                  this.client.saveConfig();
                  break;
               case REQ_LOGIN:
                  this.client.readGameLogin();
                  break;
               case REQ_SCORE:
                  this.client.readResult();
                  break;
               default:
                  this.client.readGameData();
            }

            this.outcome = this.client.getStatus();
            // State is written directly, not through show, so marked is not reset, and the canvas
            // stays current because the wait state already put it there.
            state = this.request == REQ_RANKING ? STATE_RANKING : STATE_MENU;
            this.request = REQ_NONE;
         }

         // The grid acts on the pointer events stored since the last frame, so the listener
         // callbacks run on this thread; serviceRepaints waits for paint, so this frame's cells
         // are drawn before the next update.
         this.grid.update();
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(50L);
         } catch (Exception ignored) {
         }
      }
   }

   protected final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(0xFFFFFF);
      if (state == STATE_WAIT) {
         g.drawString("Please wait...", CELL_X, CELL_Y, 20);
         return;
      }

      int first = ITEM_LOGIN;
      int last = ITEM_RANKING;
      if (state == STATE_RANKING) {
         first = last = ITEM_MENU;
      }

      int y = CELL_Y;
      for (int item = first; item <= last; ++item) {
         g.setColor(0x808080);
         // Each cell uses CellRenderer's 120 by 24 size at x 20 and, on the menu, y 40, 70 and
         // 100; the item is the key the callbacks get back as keyA, so a tap at (30, 50) lands in
         // the Login cell, which spans x 20 to 139 and y 40 to 63.
         this.grid.draw(g, this.renderer, 0, 1, CELL_X, y, item, 0, 0, 0);
         g.setColor(item == this.marked ? 0xFFFF00 : 0xFFFFFF);
         g.drawString(labels[item], CELL_X + 6, y + 4, 20);
         y += CELL_STEP;
      }

      g.setColor(0xFFFFFF);
      if (state == STATE_RANKING) {
         for (int i = 0; i < this.client.getEntryCount(); ++i) {
            g.drawString(this.client.getEntryName(i) + " " + this.client.getEntryValue(i), CELL_X, y, 20);
            y += 16;
         }
      }

      StringBuffer text = new StringBuffer().append("Status: ").append(this.outcome);
      // Status 48 is shown with the client's last message, as for a wrong-password reply; other
      // codes show the number alone.
      if (this.outcome == 48) {
         text.append(' ').append(this.client.getLastMessage());
      }
      g.drawString(text.toString(), CELL_X, y, 20);
   }

   protected final void pointerPressed(int x, int y) {
      this.grid.setPointer(x, y, 1);
   }

   protected final void pointerDragged(int x, int y) {
      this.grid.setPointer(x, y, 3);
   }

   protected final void pointerReleased(int x, int y) {
      this.grid.setPointer(x, y, 2);
   }

   public final void highlight(int keyA, int keyB, int keyC) {
      this.marked = keyA;
   }

   public final void confirm(int keyA, int keyB, int keyC) {
      this.marked = keyA;
   }

   public final void unhighlight(int keyA, int keyB, int keyC) {
      if (this.marked == keyA) {
         this.marked = -1;
      }
   }

   public final void activate(int keyA, int keyB, int keyC) {
      if (keyA == ITEM_MENU) {
         this.show(STATE_MENU, -1);
      } else if (keyA == ITEM_RANKING) {
         this.client.sendStartGame(-1, 0, 0, 0, true, 0);
         // send keeps the current screenId, so the ranking's id is set here first.
         screenId = ITEM_RANKING;
         this.send(REQ_RANKING);
      } else {
         // Login and Score open the same form; the key becomes screenId, so commandAction knows
         // which request to send.
         this.show(STATE_FORM, keyA);
      }
   }

   public final int getStateId() {
      return state;
   }

   public final int getStateVersion() {
      return screenId;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.backCommand) {
         this.show(STATE_MENU, -1);
      } else if (screenId == ITEM_LOGIN) {
         this.client.sendGameLogin(this.nameField.getString(), this.passwordField.getString(), null);
         this.send(REQ_LOGIN);
      } else {
         try {
            // The field holds at most 9 characters, so even 999999999 fits an int; an empty field
            // throws, and the form stays up with nothing sent.
            this.client.sendScore(Integer.parseInt(this.scoreField.getString()), -1, 0);
         } catch (NumberFormatException e) {
            return;
         }
         this.send(REQ_SCORE);
      }
   }
}
