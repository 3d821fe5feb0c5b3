package LanveZa;

/** How many times a vCard property has occurred so far. */
class PropertyCounter {
  public int count = 1;

  public void increment() {
    count++;
  }
}
