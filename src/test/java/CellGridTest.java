/*
 * Tests CellGrid's touch handling with the test class itself as listener: each callback appends
 * its name and keys to calls, and stateId and version are the values the grid reads on update.
 * Pointer phases follow GameEngine, with 1 for press, 3 for drag and 2 for release, and each takes
 * effect at the next update. The Graphics draws nothing, so cells can be registered through draw
 * without a screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class CellGridTest implements SelectionListener {
   private final StringBuffer calls = new StringBuffer();
   private int stateId = 0;
   private int version = 0;

   public void highlight(int keyA, int keyB, int keyC) { calls.append("highlight ").append(keyA).append(';'); }
   public void unhighlight(int keyA, int keyB, int keyC) { calls.append("unhighlight ").append(keyA).append(';'); }
   public void activate(int keyA, int keyB, int keyC) { calls.append("activate ").append(keyA).append('/').append(keyC).append(';'); }
   public void confirm(int keyA, int keyB, int keyC) { calls.append("confirm ").append(keyA).append(';'); }
   public int getStateId() { return stateId; }
   public int getStateVersion() { return version; }

   private final CellRenderer renderer = new CellRenderer();
   private final Graphics g = new Graphics() {
      public void drawRect(int x, int y, int width, int height) {}
      public void fillRect(int x, int y, int width, int height) {}
   };

   // A grid that has seen the page's state once, with one cell of key 5 at 0,0 sized 10x10.
   private CellGrid grid() {
      CellGrid grid = new CellGrid(this);
      grid.update();
      grid.addOrUpdateCell(0, 0, 10, 10, 5, 0, 0);
      return grid;
   }

   @Test
   public void heldCellIsConfirmedAndLeavingItUnhighlightsWithoutActivating() {
      CellGrid grid = grid();
      // The two updates after the press give first the highlight and then the confirm for a held
      // cell; the drag to (50, 50) leaves the 10 by 10 cell, so the release activates nothing.
      grid.setPointer(5, 5, 1);
      grid.update();
      grid.update();
      grid.setPointer(50, 50, 3);
      grid.update();
      grid.setPointer(50, 50, 2);
      grid.update();
      assertEquals("highlight 5;confirm 5;unhighlight 5;", calls.toString());
   }

   @Test
   public void blinkFramesDelayActivationByThatManyFrames() {
      CellGrid grid = new CellGrid(this);
      // With 2 as the first padding value, the release stays quiet for two updates and activates
      // on the third.
      grid.setPadding(2, 0, 0, 0, 0);
      grid.update();
      grid.addOrUpdateCell(0, 0, 10, 10, 5, 0, 0);
      grid.setPointer(5, 5, 2);
      grid.update();
      grid.update();
      assertEquals("", calls.toString());
      grid.update();
      assertEquals("activate 5/0;", calls.toString());
   }

   @Test
   public void cellsAreDroppedWhenTheStateOrItsVersionChanges() {
      CellGrid grid = grid();
      // The state change drops the cell, so the release at (5, 5) hits nothing; the cell added
      // again is dropped in the same way by the version change.
      stateId = 1;
      grid.update();
      grid.setPointer(5, 5, 2);
      grid.update();

      grid.addOrUpdateCell(0, 0, 10, 10, 5, 0, 0);
      version = 1;
      grid.update();
      grid.setPointer(5, 5, 2);
      grid.update();
      assertEquals("", calls.toString());
   }

   @Test
   public void cellsThatDifferOnlyInTheThirdKeyStayApart() {
      CellGrid grid = new CellGrid(this);
      grid.update();
      // Both cells share keys 5 and 0 and CellRenderer's 120 by 24 size; the tap at (5, 5) lies
      // only in the first one, at y 0, so its third key, 1, is reported.
      grid.draw(g, renderer, 0, 1, 0, 0, 5, 0, 1, 0);
      grid.draw(g, renderer, 0, 1, 0, 30, 5, 0, 2, 0);
      grid.setPointer(5, 5, 2);
      grid.update();
      assertEquals("activate 5/1;", calls.toString());
   }

   @Test
   public void heldPersistentCellIsTheOnlyOneHighlighted() {
      CellGrid grid = new CellGrid(this);
      grid.update();
      for (int frame = 0; frame < 10; ++frame) {
         if (frame == 6) {
            grid.setPointer(5, 35, 1);
         } else if (frame == 8) {
            grid.setPointer(5, 35, 2);
         }
         for (int key = 0; key < 3; ++key) {
            // The cells are drawn with the extra true on every frame, as a repainting menu does;
            // the press at (5, 35) lies in key 1's cell, which spans y 30 to 53.
            grid.draw(g, renderer, 0, 1, 0, key * 30, key, 0, 0, 0, true);
         }
         grid.update();
      }
      assertEquals("highlight 1;confirm 1;activate 1/0;", calls.toString());
   }
}
