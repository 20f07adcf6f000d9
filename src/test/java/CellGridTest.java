import static org.junit.Assert.*;

import org.junit.Test;

public class CellGridTest implements SelectionListener {
   private final StringBuffer calls = new StringBuffer();
   private int stateId = 0;
   private int version = 0;

   public void highlight(int keyA, int keyB, int keyC) { calls.append("highlight ").append(keyA).append(';'); }
   public void unhighlight(int keyA, int keyB, int keyC) { calls.append("unhighlight ").append(keyA).append(';'); }
   public void activate(int keyA, int keyB, int keyC) { calls.append("activate ").append(keyA).append(';'); }
   public void confirm(int keyA, int keyB, int keyC) { calls.append("confirm ").append(keyA).append(';'); }
   public int getStateId() { return stateId; }
   public int getStateVersion() { return version; }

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
   public void paddingTagDelaysActivationByThatManyFrames() {
      CellGrid grid = new CellGrid(this);
      grid.setPadding(2, 0, 0, 0, 0);
      grid.update();
      grid.addOrUpdateCell(0, 0, 10, 10, 5, 0, 0);
      grid.setPointer(5, 5, 2);
      grid.update();
      grid.update();
      assertEquals("", calls.toString());
      grid.update();
      assertEquals("activate 5;", calls.toString());
   }

   @Test
   public void cellsAreDroppedWhenTheStateOrItsVersionChanges() {
      CellGrid grid = grid();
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
}
