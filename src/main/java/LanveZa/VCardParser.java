package LanveZa;

/** Parses vCard text: unfolds continuation lines, then reports each "NAME;PARAM=V:value" line to the callback. */
class VCardParser {
  private final ParserCallback callback;

  public VCardParser(ParserCallback callback) {
    this.callback = callback;
  }

  public void parse(String text) {
    String[] lines = text.replaceAll("\r?\n[ \t]", "").split("\r?\n");
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      int colon = -1;
      boolean quoted = false;
      for (int j = 0; j < line.length() && colon < 0; j++) {
        char c = line.charAt(j);
        if (c == '"') {
          quoted = !quoted;
        } else if (c == ':' && !quoted) {
          colon = j;
        }
      }
      if (colon <= 0) {
        continue;
      }
      String[] head = line.substring(0, colon).split(";");
      String name = head[0].substring(head[0].indexOf('.') + 1);
      callback.parseLine(name, line.substring(colon + 1));
      for (int k = 1; k < head.length; k++) {
        int eq = head[k].indexOf('=');
        String param = eq < 0 ? "type" : head[k].substring(0, eq).toLowerCase();
        callback.setOutputValue(param, head[k].substring(eq + 1).replace("\"", ""));
      }
    }
  }
}
