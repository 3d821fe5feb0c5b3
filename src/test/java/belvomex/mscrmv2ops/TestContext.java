package belvomex.mscrmv2ops;

import java.util.*;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

// Minimal RSBContext for running an op: case-insensitive inputs ("name#k" is value k of name), pushed items collected.
class TestContext implements RSBContext {
  static class Item implements RSBItem {
    final Map<String, List<String>> attrs = new LinkedHashMap<>();

    public String getNamespace(String prefix) { return null; }
    public void setNamespace(String prefix, String name) { }
    public String getAttr(String n) { return getAttr(n, 0); }
    public String getAttr(String n, int i) {
      List<String> l = attrs.get(n.toLowerCase());
      return l == null || i >= l.size() ? null : l.get(i);
    }
    public int getAttrCount(String n) { return attrs.getOrDefault(n.toLowerCase(), Collections.emptyList()).size(); }
    public String[] listAttrs() { return attrs.keySet().toArray(new String[0]); }
    public String[] listAttrs(String pattern) {
      String p = pattern.toLowerCase().replace("*", "");
      return attrs.keySet().stream().filter(k -> k.startsWith(p)).toArray(String[]::new);
    }
    public void setAttr(String n, String v) {
      int h = n.lastIndexOf('#');
      if (h > 0 && h < n.length() - 1) setAttr(n.substring(0, h), v, Integer.parseInt(n.substring(h + 1)) - 1);
      else attrs.put(n.toLowerCase(), new ArrayList<>(Collections.singletonList(v)));
    }
    public void setAttr(String n, String v, int i) {
      List<String> l = attrs.computeIfAbsent(n.toLowerCase(), k -> new ArrayList<>());
      while (l.size() <= i) l.add(null);
      l.set(i, v);
    }
    public void clearAttrs(String n) { attrs.remove(n.toLowerCase()); }
    public void copyFrom(RSBItem other) { }
  }

  final Item input = new Item(), output = new Item();
  final List<Map<String, String>> items = new ArrayList<>();

  TestContext(String... inputs) {
    for (int i = 0; i < inputs.length; i += 2) input.setAttr(inputs[i], inputs[i + 1]);
  }

  public RSBItem getInputItem() { return input; }
  public RSBItem getOutputItem() { return output; }
  public RSBItem getMetaItem() { return null; }
  public int getInputCount(String n) { return input.getAttrCount(n); }
  public String getInput(String n) { return input.getAttr(n); }
  public String getInput(String n, int i) { return input.getAttr(n, i); }
  public void setOutput(String n, String v) { output.setAttr(n, v); }
  public void setOutput(String n, String v, int i) { output.setAttr(n, v, i); }
  public void clear(String n) { output.clearAttrs(n); }
  public RSBItem createItem() { return new Item(); }
  public void pushItem() {
    Map<String, String> m = new LinkedHashMap<>();
    output.attrs.forEach((k, v) -> m.put(k, v.get(0)));
    items.add(m);
    output.attrs.clear();
  }
  public void pushItem(String n, String v) { setOutput(n, v); pushItem(); }
  public String mapPath(String path) { return path; }
  public void call(String uri) { throw new UnsupportedOperationException(); }
  public void call(String uri, RSBItem p) { throw new UnsupportedOperationException(); }
  public void call(String uri, RSBItem p, RSBCallback c) { throw new UnsupportedOperationException(); }
  public void call(String uri, RSBItem p, RSBCallback c, RSBItem i) { throw new UnsupportedOperationException(); }
  public void call(String uri, RSBItem p, RSBCallback c, RSBItem i, RSBItem m) { throw new UnsupportedOperationException(); }
  public RSBItem[] getFeed(String uri, RSBItem p) { throw new UnsupportedOperationException(); }
  public Object getService(String name) { return null; }
}
