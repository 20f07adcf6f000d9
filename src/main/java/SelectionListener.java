/**
 * Callbacks a CellGrid uses to report highlight, activation and confirmation, and to read state
 * counters.
 */
interface SelectionListener {
   void highlight(int keyA, int keyB, int keyC);

   void unhighlight(int keyA, int keyB, int keyC);

   void activate(int keyA, int keyB, int keyC);

   void confirm(int keyA, int keyB, int keyC);

   int getStateId();

   int getStateVersion();
}
