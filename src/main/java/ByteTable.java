/**
 * Holds a shared constant array of seven bytes for implementing classes.
 */
interface ByteTable {
   byte[] data = new byte[]{70, 30, 0, 40, 70, 70, 70};
}
