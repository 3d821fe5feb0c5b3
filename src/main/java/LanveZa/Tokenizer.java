package LanveZa;

/** Splits a text at a delimiter that may change between calls; remainder() is the text not yet read. */
class Tokenizer {
  private String input = "";
  private int pos;
  private char delimiter = ';';

  public void setInput(String text) {
    input = text == null ? "" : text;
    pos = 0;
  }

  public void setDelimiter(char c) {
    delimiter = c;
  }

  public boolean hasNext() {
    return pos < input.length();
  }

  public String next() {
    if (pos >= input.length()) {
      return null;
    }
    int end = input.indexOf(delimiter, pos);
    if (end < 0) {
      end = input.length();
    }
    String token = input.substring(pos, end);
    pos = Math.min(end + 1, input.length());
    return token;
  }

  public String remainder() {
    return input.substring(pos);
  }
}
