/**
 * Holds a shared constant array of seventeen ints for implementing classes.
 */
interface KeyTable {
   int[] keyBytes = new int[]{-47, 100, -112, 0, -21, -57, 0, 0, 0, 0, 0, 57, 21, 0, 112, -83, -47};
}
