package LanveZa;

/** Receives the properties VCardParser reads: each content line, then each of its parameters. */
public interface ParserCallback {
  void parseLine(String name, String value);

  void setOutputValue(String suffix, String val);
}
