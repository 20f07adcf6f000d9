/*
 * Tracks rectangular touch cells, each keyed by three ints, and turns pointer input into listener
 * callbacks. Drawing a cell through drawCell paints one of two frames and registers or refreshes
 * its padded bounds in the cells array. setPointer stores the pointer and a mode, and update,
 * called once per tick, hit-tests the registered cells and calls highlight, unhighlight, confirm
 * or activate. A nonzero blink count makes activation wait that many update ticks while the cell
 * flashes. Whenever the listener's state id or version changes, update wipes every cell so the
 * next draws register afresh.
 */
import javax.microedition.lcdui.Graphics;

public final class CellGrid {
   private SelectionListener listener;
   // 11 ints per cell: bounds at 0-3, keys at 4-6, state at 8, blink frames at 9, persistent flag at 10
   private int[] cells = new int[1100];
   /**
    * Number of cells in use; cell n starts at cells[n * 11], so the array holds at most 100.
    */
   private int count;
   /**
    * Blink count copied into each newly registered cell at offset 9; setPadding sets it.
    */
   private int blinkFrames;
   /**
    * Written to offset 10 of new non-persistent cells, so only the value 1 marks a persistent one.
    */
   private int flag = -1;
   protected int pointerX;
   protected int pointerY;
   /**
    * Pointer mode from setPointer: update treats 1 as a first touch and moves it to 3, treats 3 as
    * a continued touch and 2 as a release, and resets 2 to 0.
    */
   private int mode;
   private int padLeft;
   private int padRight;
   private int padTop;
   private int padBottom;
   /**
    * Last state id and version read from the listener. They are -1 until the first update, and
    * updateCell registers nothing while the id differs from the listener's.
    */
   private int lastStateId;
   private int lastStateVersion;
   /**
    * Remaining update ticks before a delayed activate fires; while positive, drawing only blinks
    * frames and registers no cells.
    */
   private int delayTicks = 0;
   /**
    * Keys of the cell awaiting delayed activation at 0-2 and the pointer position at 3-4.
    */
   private int[] savedCell = new int[7];
   /**
    * Keys of the cell last highlighted or confirmed; drawCell shows the active frame only for the
    * cell matching all three.
    */
   private int[] lastPressed = new int[3];

   public CellGrid(SelectionListener listener) {
      this.listener = listener;
      this.count = 0;
      this.lastStateId = -1;
      this.lastStateVersion = -1;
      this.resetPadding();
      this.clearCells();
   }

   /**
    * Blink count and padding apply to cells registered afterwards; the padding also widens every
    * hitTest call.
    */
   public final void setPadding(int blinkFrames, int left, int top, int right, int bottom) {
      this.blinkFrames = blinkFrames;
      this.padLeft = left;
      this.padTop = top;
      this.padRight = right;
      this.padBottom = bottom;
   }

   public final void resetPadding() {
      this.blinkFrames = 0;
      this.padLeft = 0;
      this.padTop = 0;
      this.padRight = 0;
      this.padBottom = 0;
   }

   /**
    * Registers the cell as non-persistent.
    */
   public final void draw(Graphics g, CellRenderer renderer, int normalFrame, int activeFrame, int x, int y, int keyA, int keyB, int keyC, int extra) {
      this.drawCell(g, renderer, normalFrame, activeFrame, x, y, keyA, keyB, keyC, false);
   }

   /**
    * A persistent cell is kept behind the others in the array, so update's backward scan tests it
    * first.
    */
   public final void draw(Graphics g, CellRenderer renderer, int normalFrame, int activeFrame, int x, int y, int keyA, int keyB, int keyC, int extra, boolean persistent) {
      this.drawCell(g, renderer, normalFrame, activeFrame, x, y, keyA, keyB, keyC, persistent);
   }

   private void drawCell(Graphics g, CellRenderer renderer, int normalFrame, int activeFrame, int x, int y, int keyA, int keyB, int keyC, boolean persistent) {
      int[] bounds = new int[4];
      // The renderer fills bounds as left, top, right, bottom; for example {10, 20, 50, 40} gives
      // width 40 and height 20.
      renderer.measure(bounds, normalFrame, x, y, 0);

      int left = bounds[0];
      int top = bounds[1];
      int width = bounds[2] - bounds[0];
      int height = bounds[3] - bounds[1];
      // The pointer must be inside the measured rectangle and the keys must equal lastPressed, so
      // only the last touched cell can show its active frame.
      boolean isHit = this.hitTest(this.pointerX, this.pointerY, left, top, width, height) && this.lastPressed[0] == keyA && this.lastPressed[1] == keyB && this.lastPressed[2] == keyC;

      if (this.delayTicks > 0) {
         boolean useNormal;
         // During a delayed activation the pending cell alternates frames, normal on even ticks
         // and active on odd ones, while every other cell stays normal.
         if (this.savedCell[0] == keyA && this.savedCell[1] == keyB && this.savedCell[2] == keyC) {
            useNormal = this.delayTicks % 2 == 0;
         } else {
            useNormal = true;
         }
         if (useNormal) {
            renderer.paint(g, normalFrame, x, y, 0);
         } else {
            renderer.paint(g, activeFrame, x, y, 0);
         }
         // Returning here skips updateCell, so no cell is registered or moved until the countdown
         // ends.
         return;
      } else if (isHit && this.mode != 0) {
         renderer.paint(g, activeFrame, x, y, 0);
      } else {
         renderer.paint(g, normalFrame, x, y, 0);
      }

      this.updateCell(left, top, width, height, keyA, keyB, keyC, persistent);
   }

   public final void addOrUpdateCell(int left, int top, int width, int height, int keyA, int keyB, int keyC) {
      this.updateCell(left, top, width, height, keyA, keyB, keyC, false);
   }

   private void updateCell(int left, int top, int width, int height, int keyA, int keyB, int keyC, boolean persistent) {
      // Cells drawn after a state change but before update notices it are dropped, since update
      // clears the grid once it catches up.
      if (this.lastStateId != this.listener.getStateId()) {
         return;
      }

      boolean found = false;
      // Stored bounds include padding: left 10, width 40, padLeft 2 and padRight 3 give x 8 and w
      // 45.
      int x = left - this.padLeft;
      int y = top - this.padTop;
      int w = width + this.padLeft + this.padRight;
      int h = height + this.padTop + this.padBottom;

      int moved = 0;
      int idx;
      for (idx = 0; idx < this.count; ++idx) {
         // Every slot with the same three keys gets the new bounds; the loop does not stop at the
         // first match.
         if (this.cells[idx * 11 + 4] == keyA && this.cells[idx * 11 + 5] == keyB && this.cells[idx * 11 + 6] == keyC) {
            this.cells[idx * 11 + 0] = x;
            this.cells[idx * 11 + 1] = y;
            this.cells[idx * 11 + 2] = w;
            this.cells[idx * 11 + 3] = h;
            found = true;
         }

         // a persistent cell moves behind the others once, and the cell shifted into its slot is checked next
         if (this.cells[idx * 11 + 10] == 1 && idx < this.count - moved) {
            // Slot count, one past the last cell, serves as scratch: the cell is copied there,
            // then the shift below moves slots idx+1 through count down by one, leaving it at
            // count-1.
            this.cells[11 * this.count + 0] = this.cells[idx * 11 + 0];
            this.cells[11 * this.count + 1] = this.cells[idx * 11 + 1];
            this.cells[11 * this.count + 2] = this.cells[idx * 11 + 2];
            this.cells[11 * this.count + 3] = this.cells[idx * 11 + 3];
            this.cells[11 * this.count + 4] = this.cells[idx * 11 + 4];
            this.cells[11 * this.count + 5] = this.cells[idx * 11 + 5];
            this.cells[11 * this.count + 6] = this.cells[idx * 11 + 6];
            this.cells[11 * this.count + 9] = this.cells[idx * 11 + 9];
            this.cells[11 * this.count + 10] = this.cells[idx * 11 + 10];

            for (int shift = idx; shift < this.count; ++shift) {
               this.cells[shift * 11 + 0] = this.cells[11 * (shift + 1) + 0];
               this.cells[shift * 11 + 1] = this.cells[11 * (shift + 1) + 1];
               this.cells[shift * 11 + 2] = this.cells[11 * (shift + 1) + 2];
               this.cells[shift * 11 + 3] = this.cells[11 * (shift + 1) + 3];
               this.cells[shift * 11 + 4] = this.cells[11 * (shift + 1) + 4];
               this.cells[shift * 11 + 5] = this.cells[11 * (shift + 1) + 5];
               this.cells[shift * 11 + 6] = this.cells[11 * (shift + 1) + 6];
               this.cells[shift * 11 + 9] = this.cells[11 * (shift + 1) + 9];
               this.cells[shift * 11 + 10] = this.cells[11 * (shift + 1) + 10];
            }

            // moved counts cells already sent to the end, and the idx < count - moved test stops
            // them from being moved again. With three cells and a persistent one at 0, it moves to
            // slot 2 and is not moved again when the loop reaches it.
            --idx;
            ++moved;
         }
      }

      // The loop leaves idx at count, so a new cell is appended after the last one.
      if (!found) {
         this.cells[idx * 11 + 0] = x;
         this.cells[idx * 11 + 1] = y;
         this.cells[idx * 11 + 2] = w;
         this.cells[idx * 11 + 3] = h;
         this.cells[idx * 11 + 4] = keyA;
         this.cells[idx * 11 + 5] = keyB;
         this.cells[idx * 11 + 6] = keyC;
         this.cells[idx * 11 + 9] = this.blinkFrames;
         if (persistent) {
            this.cells[idx * 11 + 10] = 1;
         } else {
            this.cells[idx * 11 + 10] = this.flag;
         }

         this.count = idx + 1;
      }
   }

   public final void setPointer(int x, int y, int mode) {
      // Prints every pointer update to standard output.
      System.out.println("x " + x + ", y " + y);
      this.pointerX = x;
      this.pointerY = y;
      this.mode = mode;
   }

   public final void update() {
      boolean handled = false;

      // A pending delayed activation blocks all hit testing. The mode is forced to 0 so a touch
      // during the countdown is discarded, and activate fires on the tick the count reaches 0.
      if (this.delayTicks > 0) {
         --this.delayTicks;
         if (this.delayTicks <= 0) {
            this.listener.activate(this.savedCell[0], this.savedCell[1], this.savedCell[2]);
         }

         this.mode = 0;
         return;
      }

      // Scanning from the last cell down lets cells registered later, including persistent ones
      // moved to the end, take the hit when cells overlap; only the first hit is handled.
      for (int i = this.count - 1; i >= 0; --i) {
         if (!handled && this.hitTest(this.pointerX, this.pointerY, this.cells[i * 11 + 0], this.cells[i * 11 + 1], this.cells[i * 11 + 2], this.cells[i * 11 + 3])) {
            handled = true;
            // Any other cell still marked gets unhighlight, so at most one cell stays marked.
            for (int j = 0; j < this.count; ++j) {
               if (i != j && this.cells[j * 11 + 8] != 0) {
                  this.listener.unhighlight(this.cells[j * 11 + 4], this.cells[j * 11 + 5], this.cells[j * 11 + 6]);
                  this.cells[j * 11 + 8] = 0;
               }
            }

            // Mode 1 highlights and becomes 3, so the next tick in mode 3 finds the cell's state
            // at 3 and calls confirm. Moving onto another cell while in mode 3 highlights that
            // cell first.
            if (this.mode == 1) {
               this.listener.highlight(this.cells[i * 11 + 4], this.cells[i * 11 + 5], this.cells[i * 11 + 6]);
               this.lastPressed[0] = this.cells[i * 11 + 4];
               this.lastPressed[1] = this.cells[i * 11 + 5];
               this.lastPressed[2] = this.cells[i * 11 + 6];
               this.mode = 3;
            } else if (this.mode == 3) {
               if (this.cells[i * 11 + 8] != 3) {
                  this.listener.highlight(this.cells[i * 11 + 4], this.cells[i * 11 + 5], this.cells[i * 11 + 6]);
               } else {
                  this.listener.confirm(this.cells[i * 11 + 4], this.cells[i * 11 + 5], this.cells[i * 11 + 6]);
               }
               this.lastPressed[0] = this.cells[i * 11 + 4];
               this.lastPressed[1] = this.cells[i * 11 + 5];
               this.lastPressed[2] = this.cells[i * 11 + 6];
            } else if (this.mode == 2) {
               // On release the cell's blink count decides: 0 activates now, while a positive
               // count saves the cell and starts the countdown. For example, 6 gives six ticks of
               // blinking before activate.
               this.delayTicks = this.cells[i * 11 + 9];
               if (this.delayTicks > 0) {
                  this.savedCell[0] = this.cells[i * 11 + 4];
                  this.savedCell[1] = this.cells[i * 11 + 5];
                  this.savedCell[2] = this.cells[i * 11 + 6];
                  this.savedCell[3] = this.pointerX;
                  this.savedCell[4] = this.pointerY;
               } else {
                  this.listener.activate(this.cells[i * 11 + 4], this.cells[i * 11 + 5], this.cells[i * 11 + 6]);
               }
               this.mode = 0;
            }

            // The cell's state becomes the current mode, which is 0 after a release.
            this.cells[i * 11 + 8] = this.mode;
         } else if (this.cells[i * 11 + 8] != 0) {
            this.listener.unhighlight(this.cells[i * 11 + 4], this.cells[i * 11 + 5], this.cells[i * 11 + 6]);
            this.cells[i * 11 + 8] = 0;
         }
      }

      // A release that hit no cell is dropped here.
      if (this.mode == 2) {
         this.mode = 0;
      }

      // Each change of state id or version empties the grid; syncing lastStateId lets updateCell
      // accept cells again.
      if (this.lastStateId != this.listener.getStateId()) {
         this.lastStateId = this.listener.getStateId();
         this.clearCells();
      }

      if (this.lastStateVersion != this.listener.getStateVersion()) {
         this.lastStateVersion = this.listener.getStateVersion();
         this.clearCells();
      }
   }

   public final void clearCells() {
      // Zeroes all 1100 ints, so old states, keys and flags cannot match later cells.
      for (int i = 0; i < 1100; ++i) {
         this.cells[i] = 0;
      }

      this.count = 0;
   }

   /**
    * Edges are inclusive and padding widens the stored bounds again: x 8, w 45, padLeft 2 and
    * padRight 3 accept px from 6 to 58.
    */
   public final boolean hitTest(int px, int py, int x, int y, int w, int h) {
      return px >= x - this.padLeft && px <= x + w + this.padLeft + this.padRight
          && py >= y - this.padTop && py <= y + h + this.padTop + this.padBottom;
   }
}
