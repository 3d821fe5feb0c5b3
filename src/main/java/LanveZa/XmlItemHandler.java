package LanveZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/**
 * This class defines an item handler for parsing XML, and may output to a context.
 */
public class XmlItemHandler implements XmlEventHandler {

  protected Exception error;
  protected Hashtable elementNames;
  protected Hashtable valueMap = new Hashtable();
  protected Hashtable attrMap = new Hashtable();
  protected ArrayList<RSBItem> rows = new ArrayList<RSBItem>();
  protected ArrayList<RSBItem> repeatItems = new ArrayList<RSBItem>();
  protected ArrayList<Hashtable> levelAttrs = new ArrayList<Hashtable>();
  protected int depth = 0;
  protected RSBItem currentItem;
  protected RSBItem nestedItem;
  protected String currentPath = "";
  protected String currentNodePath = "";
  protected String rootPath;
  protected String repeatPath;
  protected String repeatPattern;
  protected String prefix = "";
  protected int attrCount = 0;
  protected int attrIndex = 0;
  protected boolean inRepeat = false;
  protected boolean inRepeatNode = false;
  protected RSBContext context;
  protected String encoding = "utf-8";
  protected StringBuffer textBuffer = new StringBuffer();
  public boolean useAttributes = true;
  protected boolean namespaceAware = false;
  protected String namespacePrefix = null;
  protected boolean trackDepth = true;
  XmlParserFacade parserState = new XmlParserFacade();
  protected RecordCallback callback;

  /**
   * Constructs the item handler with default values.
   */
  public XmlItemHandler() {
  }

  /**
   * Constructs an item handler with a specific context.
   *
   * @param context the context that creates and receives the items.
   */
  public XmlItemHandler(RSBContext context) throws RSBException {
    this.context = context;

    currentItem = context.createItem();
    nestedItem = context.createItem();
  }

  /**
   * Parses a string of XML.
   *
   * @param xml the XML to parse.
   */
  public void parse(String xml) throws RSBException {
    parse(xml, null, "/", true);
  }

  /**
   * Parses a string of XML.
   *
   * @param xml the XML to parse.
   * @param elementMap a map of element path to field name.
   * @param defaultRepeat the default repeat path.
   * @param useDefaultAttributes set to true to use attributes.
   */
  public void parse(String xml, Hashtable elementMap, String defaultRepeat, boolean useDefaultAttributes) throws RSBException {
    // The element map, repeat path and attribute flag must be set before any input is fed to the
    // parser.
    init(elementMap, defaultRepeat, useDefaultAttributes);
    parseInput(xml);
    finishParsing();
  }

  /**
   * Initializes the item handler.
   *
   * @param elementMap the element map to initialize.
   * @param defaultRepeat the default repeat element.
   * @param useDefaultAttributes set to true to use attributes.
   */
  public void init(Hashtable elementMap, String defaultRepeat, boolean useDefaultAttributes) throws RSBException {
    parserState.setValidating(false);
    parserState.setListener(this);
    useAttributes = useDefaultAttributes;
    elementNames = normalizeKeys(elementMap);

    if (StringUtils.isEmpty(defaultRepeat)) {
      rootPath = "/";
    } else {
      rootPath = normalizePath(defaultRepeat);

      if (rootPath.endsWith("/*")) {
        repeatPattern = rootPath;
        rootPath = rootPath.substring(0, rootPath.length() - 2);
      }
    }
  }

  /**
   * Parses an XML input.
   *
   * @param xml the XML string to parse.
   */
  public void parseInput(String xml) throws RSBException {
    checkError();
    parserState.input(xml);
  }

  /**
   * Finishes the parsing of XML into the item handler.
   */
  public void finishParsing() throws RSBException {
    checkError();
    emitRows();
  }

  /**
   * Turn on namespace awareness.
   *
   * @param namespaceAware true to turn on namespace awareness.
   */
  public void setNamespaceAware(boolean namespaceAware) {
    this.namespaceAware = namespaceAware;
  }

  /**
   * Turn on depth tracking, which indexes repeated sibling elements in the path.
   *
   * @param trackDepth true to track depth.
   */
  public void setTrackDepth(boolean trackDepth) {
    this.trackDepth = trackDepth;
  }

  /**
   * Sets a primary namespace prefix that is used for unqualified values.
   *
   * @param namespacePrefix the namespace prefix to use.
   */
  public void setNamespacePrefix(String namespacePrefix) {
    this.namespacePrefix = namespacePrefix;
  }

  /**
   * Sets the path for any array item nodes.
   *
   * @param repeatPath the path to any array item nodes.
   */
  public void setRepeatPath(String repeatPath) {
    this.repeatPath = repeatPath;
  }

  /**
   * Sets the attribute map, with the attribute path as key and the attribute name as value.
   *
   * @param attrMap a Hashtable containing the attribute-path to attribute-name mappings.
   */
  public void setAttrMap(Hashtable attrMap) {
    this.attrMap = normalizeKeys(attrMap);
  }

  /**
   * Normalizes an input path to a standard representation for matching.
   *
   * @param path the path to translate.
   *
   * @return the normalized path.
   */
  public String normalizePath(String path) {
    // An empty path stays empty. For example, "x:a\b[0]/" becomes "/a/b": backslashes turn to
    // slashes, one trailing slash and "[0]" are dropped, and prefixes up to the first colon are
    // removed. Other indexes such as "[1]" are kept.
    if (path.length() <= 0) {
      return "";
    }

    path = path.replaceAll("\\\\", "/");

    if (!path.startsWith("/")) {
      path = "/" + path;
    }

    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }

    // Remove [0] indexes
    path = path.replaceAll("\\[0\\]", "");

    // Split the path
    String[] segs = StringUtils.splitTrimmed(path, "/");
    String newPath = "";

    for (int i = 0; i < segs.length; i++) {
      if (!StringUtils.isEmpty(segs[i])) {
        // Remove any namespace prefixes
        int ndx = segs[i].indexOf(':');
        newPath += "/" + segs[i].substring(ndx + 1, segs[i].length());
      }
    }

    return newPath;
  }

  /**
   * Normalizes the keys of a map by calling {@link #normalizePath(String)}.
   *
   * @param map the map with keys to normalize.
   *
   * @return the map with normalized keys.
   */
  public Hashtable normalizeKeys(Hashtable map) {
    // A null map gives an empty map. If two keys normalize to the same path, only one value
    // survives.
    Hashtable newMap = new Hashtable();

    // We could have no map specified
    if (map == null) {
      return newMap;
    }

    // Normalize the map
    Enumeration e = map.keys();

    while(e.hasMoreElements()) {
      String key = (String) e.nextElement();
      String value = (String) map.get(key);

      newMap.put(normalizePath(key), value);
    }

    return newMap;
  }

  /**
   * Checks for parser errors.
   *
   * @throws RSBException if an error occurs parsing the XML.
   */
  private void checkError() throws RSBException {
    // Parser callbacks cannot throw, so they store the first error and stop working. It is
    // rethrown here, and errors that are not RSBException are wrapped.
    if (error != null) {
      if (error instanceof RSBException) {
        throw (RSBException) error;
      }
      throw new RSBException("XML parsing error.", StringUtils.getExceptionMessage(error));
    }
  }

  /**
   * Emits completed rows to the output.
   *
   * @throws RSBException if an error occurs emitting the records.
   */
  private void emitRows() throws RSBException {
    // Emit rows
    RSBItem outputItem;

    // Each row goes through the shared output item, which is cleared first so attributes from the
    // previous row do not carry over. Values found outside a repeat are then added to every row.
    for (int i = 0; i < rows.size(); i++) {
      outputItem = context.getOutputItem();
      outputItem.clearAttrs("*");

      // Copy the attributes
      outputItem.copyFrom(rows.get(i));

      // Write the columns
      Enumeration e = valueMap.keys();
      String key;
      String value;

      while(e.hasMoreElements()) {
        key = (String) e.nextElement();
        value = (String) valueMap.get(key);

        if (context != null) {
          outputItem.setAttr(key + "#", value);
        }
      }

      // Emit a record
      if (context != null) {
        if (callback == null) {
          context.pushItem();
        } else {
          callback.onRecord(context);
        }
      }
    }
  }

  /**
   * Builds a column name from the current path relative to the repeat element.
   *
   * @param segment the path segment to use.
   *
   * @return the column name.
   */
  private String buildColumnName(String segment) {
    // The name is the path relative to rootPath. Inside a repeat node it uses currentNodePath,
    // which never carries sibling indexes.
    if (inRepeatNode) {
      if (repeatPath.length() <= currentNodePath.length()) {
        segment = currentNodePath.substring(rootPath.length() + 1);
      }
    } else if (inRepeat) {
      // If currentPath is rootPath itself, the given segment is used unchanged, so "/" yields "_".
      if (rootPath.length() >= currentPath.length()) {
        // do nothing
      } else {
        segment = currentPath.substring(rootPath.length() + 1);
      }
    }

    // Replace separators and index brackets
    StringBuilder name = new StringBuilder();

    // Separators become underscores and brackets and dots disappear. For example, "b[1]/c" becomes
    // "b_1_c".
    for (int i = 0; i < segment.length(); i++) {
      char ch = segment.charAt(i);

      switch (ch) {
        case '/':
          name.append("_");

          break;

        case '[':
          name.append("_");

          break;

        case '.':

          break;

        case ']':

          break;

        default:
          name.append(ch);

          break;
      }
    }

    return name.toString();
  }

  /**
   * Qualifies column names with the namespace name, if set.
   *
   * @param name the name to qualify.
   *
   * @return the qualified name.
   */
  private String qualify(String name) {
    // Set the column name
    String key = name;

    // Qualify names that have no prefix yet
    if ((namespacePrefix != null) && (name.indexOf(":") == -1)) {
      // A name that already contains a colon keeps its own prefix.
      key = namespacePrefix + ":" + name;
    }

    return key;
  }

  /**
   * Appends decoded character data to the text buffer.
   */
  public void fireCharacters(byte[] text) {
    if (error != null) {
      return;
    }

    try {
      // Text is collected across chunks until the element closes.
      textBuffer.append(StringUtils.unescapeXml(StringUtils.bytesToString(text, encoding)));
    } catch (QueryException ex) {
      error = ex;
    }
  }

  /**
   * Handles the end of an XML element.
   */
  public void fireEndElement(String uri, String localName, String qName, boolean simple) {
    // See if we're already in an error state
    if (error != null) {
      return;
    }

    // This undoes the increment in pushElement.
    if (trackDepth) {
      depth--;
    }

    // Choose the current item
    RSBItem currentItemLocal = currentItem;

    if (inRepeatNode) {
      currentItemLocal = nestedItem;
    }

    try {
      // See if we need to write this value to the output
      String key = null;

      // Keys are chosen in this order: the element map by indexed path, the attribute map by plain
      // path, the element map by plain path inside a repeat node, then a generated name. Mapped
      // values seen outside a repeat go to valueMap and are not written to the item.
      if (elementNames.containsKey(currentPath)) {
        key = (String) elementNames.get(currentPath);

        // Outside a repeat, store the value in the map shared by all rows
        if (!inRepeat) {
          valueMap.put(key, textBuffer.toString());
          key = null;
        }
      } else if (attrMap.containsKey(currentNodePath)) {
        key = (String) attrMap.get(currentNodePath);

        // Outside a repeat, store the value in the map shared by all rows
        if (!inRepeat) {
          valueMap.put(key, textBuffer.toString());
          key = null;
        }
      } else if (inRepeatNode && elementNames.containsKey(currentNodePath)) {
        key = (String) elementNames.get(currentNodePath);
      } else if (useAttributes) {
        if (inRepeat) {
          // Get the qualified name for this path
          key = buildColumnName("/");

          // We may need to truncate off a level for an attribute
          if (textBuffer.length() > 0) {
            String index = "_" + StringUtils.intToString(attrIndex);

            if (attrIndex > 0) {
              key = key.substring(0, key.length() - StringUtils.identity(index).length());
            }
          }

          if (namespaceAware && !StringUtils.isEmpty(prefix)) {
            key = prefix + ":" + key;
          }
        }
      }

      if (key != null && context != null) {
        currentItemLocal.setAttr(qualify(key) + "#", textBuffer.toString());
        // Only the most recent key is held, because each write replaces the last one.
        currentItemLocal.setAttr("xml:repeatElementOrder#", key);
      }

      // See if we've ended the array portion
      if (currentPath.equals(rootPath)) {
        inRepeat = false;

        if (repeatItems.size() > 0) {
          // Copy the parent row to rows and add all children to rows list
          for (RSBItem iterator : repeatItems) {
            RSBItem copyRow = context.createItem();
            StringUtils.copyAttributes(currentItem, copyRow, false);
            StringUtils.copyAttributes(iterator, copyRow, false);
            rows.add(copyRow);
          }

          repeatItems = new ArrayList<RSBItem>();
        } else if (!StringUtils.isEmpty(repeatPattern) && (rootPath + "/*").equals(repeatPattern)) {
          // Do not emit a row if matched wildcard and no nested rows
        } else {
          // Push the item to the output
          rows.add(currentItem);
        }

        // Reset the item
        currentItem = context.createItem();

        // Reset rootPath for next repeat iteration
        if (!StringUtils.isEmpty(repeatPattern)) {
          // The matched child path was stored in rootPath, so the wildcard base is restored for
          // the next sibling.
          rootPath = repeatPattern.substring(0, repeatPattern.length() - 2);
        }
      }

      if (currentNodePath.equals(repeatPath)) {
        inRepeatNode = false;
        // Copy nestedItem into repeats list
        repeatItems.add(nestedItem);
        nestedItem = context.createItem();
      }
    } catch (Exception ex) {
      error = ex;
    }

    // Remove this tag from the current stack
    int ndx = currentPath.lastIndexOf("/" + localName);

    if (ndx >= 0) {
      currentPath = currentPath.substring(0, ndx);
    } else {
      error = new RSBException("RSBXmlBaseFireEndElement", "Unexpected close tag: " + localName);
    }

    ndx = currentNodePath.lastIndexOf("/" + localName);

    if (ndx >= 0) {
      currentNodePath = currentNodePath.substring(0, ndx);
    }

    // Set the prefix of the next element
    prefix = "";

    // Clear the text buffer
    textBuffer.setLength(0);
  }

  /**
   * Handles the start of an XML element.
   */
  public void fireStartElement(String uri, String localName, String qName, boolean simple) {
    // If we're in error state, don't bother.
    if (error != null) {
      return;
    }

    // See if we need to split out the namespace prefix
    if (namespaceAware && (qName.indexOf(":") > 0)) {
      prefix = qName.substring(0, qName.indexOf(":"));
    } else {
      prefix = "";
    }

    // Choose the current item
    RSBItem currentItemLocal = currentItem;

    try {
      // Build the path of this tag
      attrCount = parserState.getAttributeCount();

      String prevPath = currentPath + "/*";
      currentPath += "/" + localName;
      currentNodePath += "/" + localName;

      if (trackDepth) {
        // This can add a sibling index to currentPath before the repeat checks, so rootPath may
        // include "[n]".
        pushElement(localName);
      }

      // If a repeat pattern is set, then precedent based on that over repeatElement
      if (!StringUtils.isEmpty(repeatPattern)) {
        if (prevPath.equals(repeatPattern)) {
          inRepeat = true;
          rootPath = currentPath;
        }
      } else if (currentPath.equals(rootPath)) {
        inRepeat = true;
      }

      if (currentNodePath.equals(repeatPath)) {
        inRepeatNode = true;
      }

      if (inRepeatNode) {
        currentItemLocal = nestedItem;
      }

      // See if this tag may contain an attribute we're looking for
      for (int i = 0; i < attrCount; i++) {
        // Attribute keys have the form "path@name". Explicitly mapped ones seen outside a repeat
        // go to valueMap.
        String key = null;

        // See if we've explicitely mapped this attribute
        if (elementNames.containsKey(currentPath + "@" + parserState.getAttributeName(i))) {
          // See if we've explicitely mapped this attribute
          key = (String) elementNames.get(currentPath + "@" + parserState.getAttributeName(i));

          if (!inRepeat) {
            valueMap.put(key, parserState.getAttributeValue(i));
            key = null;
          }
        } else if (inRepeatNode && elementNames.containsKey(currentNodePath + "@" + parserState.getAttributeName(i))) {
          key = (String) elementNames.get(currentNodePath + "@" + parserState.getAttributeName(i));
        } else if (useAttributes) {
          // Use local name mangled path
          if (inRepeat) {
            // Get the qualified name for this path
            String path = buildColumnName("/");
            key = path + "@" + parserState.getAttributeName(i);

            if (namespaceAware && !StringUtils.isEmpty(prefix)) {
              key = prefix + ":" + key;
            }
          }
        } else {
          // Skip the attribute
        }

        if ((key != null) && (context != null)) {
          // Set the value
          currentItemLocal.setAttr(qualify(key) + "#", StringUtils.unescapeXml(parserState.getAttributeValue(i)));
        }
      }
    } catch (Exception ex) {
      error = ex;
    }
  }

  /**
   * Sets the encoding to use for interpreting content. The default encoding is "utf-8".
   *
   * @param encoding the encoding name to use.
   */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  /**
   * Sets the record callback to use.
   *
   * @param callback the callback function to use.
   */
  public void setCallback(RecordCallback callback) {
    this.callback = callback;
  }

  public void fireEndPrefixMapping(String prefix) {
  }

  public void fireError(int code, String message) {
  }

  public void fireEvalEntity(String entity, String[] callback) {
  }

  public void fireIgnorableWhitespace(String whitespace) {
  }

  public void fireMeta(String variable) {
  }

  public void firePI(String pi) {
  }

  public void fireSpecialSection(String markup, String content) {
  }

  public void fireStartPrefixMapping(String prefix, String uri) {
  }

  public void fireComment(String comment) {
  }

  /**
   * Pushes an element onto the stack.
   *
   * @param name the element name to push.
   */
  private void pushElement(String name) {
    // Adjust the current depth
    depth++;

    // Prefix the name if namespace aware
    if (namespaceAware) {
      // With a namespace, siblings are counted per prefixed name, so "a:item" and "b:item" get
      // separate indexes.
      name = prefix + ":" + name;
    }

    // Grow the per-level counters or reset the deeper levels
    if (levelAttrs.size() < depth) {
      levelAttrs.add(new Hashtable());
    } else if (depth < levelAttrs.size()) {
      for (int i = depth; i < levelAttrs.size(); i++) {
        levelAttrs.get(i).clear();
      }
    }

    // The repeat root itself always gets index 0.
    if (currentPath.equals(rootPath)) {
      attrIndex = 0;
    } else {
      int ndx = 0;

      if (levelAttrs.get(depth - 1).containsKey(name)) {
        ndx = ((Integer) levelAttrs.get(depth - 1).get(name));

        // Adjust the index
        ndx++;

        // Record the index
        levelAttrs.get(depth - 1).put(name, ndx);
      } else {
        // Set the index
        levelAttrs.get(depth - 1).put(name, ndx);
      }

      // Record the current attribute index
      attrIndex = ndx;

      // Adjust the path
      if (attrIndex >= 1) {
        // Only repeated siblings get an index. For example, the second "item" gets "/root/item[1]"
        // and the first gets none, which matches normalizePath dropping "[0]".
        currentPath += "[" + attrIndex + "]";
      }
    }
  }
}
