import javax.microedition.lcdui.Graphics;

// The frames' art is missing: each frame is a blank placeholder box of its size.
public final class CellRenderer {
   // width and height of each frame: 0 normal (an outline), 1 active (filled)
   private static final int[] frameSizes = new int[]{120, 24, 120, 24};

   public final void measure(int[] bounds, int frame, int x, int y, int flags) {
      bounds[0] = x;
      bounds[1] = y;
      bounds[2] = x + frameSizes[frame * 2];
      bounds[3] = y + frameSizes[frame * 2 + 1];
   }

   public final void paint(Graphics g, int frame, int x, int y, int flags) {
      int width = frameSizes[frame * 2];
      int height = frameSizes[frame * 2 + 1];
      if (frame == 0) {
         g.drawRect(x, y, width - 1, height - 1);
      } else {
         g.fillRect(x, y, width, height);
      }
   }
}
