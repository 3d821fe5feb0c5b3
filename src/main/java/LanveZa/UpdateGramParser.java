package LanveZa;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML updategram: each sync element holds before/after element pairs; a row only after is an INSERT,
 * only before a DELETE (its attributes as the WHERE), in both an UPDATE of the after values where the before ones match.
 */
public class UpdateGramParser {
  private final List<SyncBlock> blocks = new ArrayList<SyncBlock>();

  public UpdateGramParser(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    for (Element sync : children(root, "sync")) {
      SyncBlock block = new SyncBlock();
      Element before = null;
      for (Element part : children(sync, null)) {
        if (part.getLocalName().equals("before")) {
          before = part;
        } else if (part.getLocalName().equals("after")) {
          block.add(StringUtil.parse(toSql(before, part)));
          before = null;
        }
      }
      if (before != null) block.add(StringUtil.parse(toSql(before, null)));
      blocks.add(block);
    }
  }

  private static List<Element> children(Element parent, String localName) {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) list.add((Element) n);
    }
    return list;
  }

  private static String toSql(Element before, Element after) throws Exception {
    List<Element> rows = children(after != null ? after : before, null);
    if (rows.isEmpty()) throw new Exception("Updategram: an empty before/after element.");
    Element row = rows.get(0);
    String table = "[" + row.getTagName() + "]";
    if (before == null) {
      StringBuilder cols = new StringBuilder(), vals = new StringBuilder();
      NamedNodeMap attrs = row.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        cols.append(i > 0 ? ", " : "").append('[').append(attrs.item(i).getNodeName()).append(']');
        vals.append(i > 0 ? ", " : "").append(quote(attrs.item(i).getNodeValue()));
      }
      return "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ")";
    }
    String where = pairs(children(before, null).get(0), " AND ");
    if (after == null) return "DELETE FROM " + table + " WHERE " + where;
    return "UPDATE " + table + " SET " + pairs(row, ", ") + " WHERE " + where;
  }

  private static String pairs(Element row, String separator) {
    StringBuilder sb = new StringBuilder();
    NamedNodeMap attrs = row.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      sb.append(i > 0 ? separator : "").append('[').append(attrs.item(i).getNodeName()).append("] = ").append(quote(attrs.item(i).getNodeValue()));
    }
    return sb.toString();
  }

  private static String quote(String value) {
    return "'" + value.replace("'", "''") + "'";
  }

  public SyncBlock[] getSyncBlocks() {
    return blocks.toArray(new SyncBlock[blocks.size()]);
  }
}
