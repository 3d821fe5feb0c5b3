package LanveZa;

import java.util.Vector;

/**
 * Last-in-first-out stack backed by a Vector; the top is the last element.
 */
public class ObjectStack {
  private Vector items = new Vector();

  public void push(Object obj) {
    items.add(obj);
  }

  public Object pop() {
    if (isEmpty())
      throw new EncodingException(3501,
          "Stack is empty.");
    Object obj = items.get(size() - 1);
    items.removeElementAt(size() - 1);
    return obj;
  }

  public Object peek() {
    if (isEmpty())
      throw new EncodingException(3501,
          "Stack is empty.");
    return items.get(size() - 1);
  }

  public int size() {
    return items.size();
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public void clear() {
    items.clear();
  }

  /**
   * Returns the element at the given depth below the top of this stack
   * (0 is the top).
   */
  public Object peekAt(int pos) {
    // Depth 0 reads index size()-1. A depth at or beyond size() makes Vector.get throw
    // ArrayIndexOutOfBoundsException, not EncodingException.
    return items.get(size() - pos - 1);
  }

}
