/*
 * Holds two ints, x and y, set by the constructor.
 */
package LanveZa;

class IntPair {
    private int x, y;

    IntPair(int x, int y) {
        this.x = 0;
        this.y = 0;
        this.x = x;
        this.y = y;
    }
}
