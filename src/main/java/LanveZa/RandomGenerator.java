package LanveZa;

public interface RandomGenerator {
  void fillBytes(byte[] v);
}
