package LanveZa;

public class KeySizeRange {
  private final int minSize, maxSize, step;

  public KeySizeRange(int minSize, int maxSize, int step) {
    this.minSize = minSize;
    this.maxSize = maxSize;
    this.step = step;
  }

  public int getMinSize() { return minSize; }

  public int getMaxSize() { return maxSize; }

  public int getStep() { return step; }
}
