package LanveZa;

import java.util.Vector;

/**
 * Child elements are held in the Vector itself (add, elementAt, size). In this class the children
 * field is only cleared.
 */
class XmlElement extends Vector {
	private String tagName = "";

	private String text = "";

	boolean modified = false;

	Vector attributes = new Vector();

	Vector children = new Vector();

	// When zero, the text is escaped on output
	public int indent = 0;

	public XmlElement(String name, String text) {
		tagName = name;
		this.text = text;
	}

	public XmlElement(XmlDocument doc, XmlNode node, boolean isRoot) throws EncodingException {
		parseNode(doc, node, isRoot);
	}

	protected void parseNode(XmlDocument doc, XmlNode node, boolean isRoot) throws EncodingException {
		tagName = node.getName();
		XmlNode parent = node.getParent();
		// The "image" check ignores case, but "textinput" must match exactly. Prefixed tags are
		// never written out.
		if (parent != null && parent.getName().toLowerCase().equals("image"))
			tagName = "image/" + tagName;
		else if (parent != null && parent.getName().equals("textinput"))
			tagName = "textInput/" + tagName;
		// Shares the node's attribute vector, so setAttribute changes the parsed node's list too.
		attributes = node.attributes;
		// Put the body into the text
		XmlNode textNode = node;
		int textSize = 16;
		if (isRoot) {
			// For the root, the text is its own text followed by each child's raw outer markup,
			// copied from the document.
			textSize = textNode.end - textNode.start;
		}
		StringBuffer sb = new StringBuffer(textSize);
		sb.append(textNode.text.toString());
		if (isRoot) {
			textNode = textNode.firstChild();
			while (textNode != null) {
				String value = doc.getText(textNode.outerStart, textNode.outerEnd);
				sb.append(value);
				textNode = textNode.nextSibling();
			}
		}
		text = sb.toString();
	}

	/**
	 * Returns the number of children with the given tag name.
	 * 
	 * @return The count as a string.
	 */
	public String countChildren(String tagName) {

		int childCount = 0;
		for (int i = 0; i < size(); i++) {
			XmlElement elem = childAt(i);
			if (elem.getTagName().equals(tagName)) {
				childCount++;
			}
		}
		return "" + childCount;
	}

	/**
	 * Gets the value of a child (text or attribute).
	 */
	public String getChildValue(String childPath) {
		// "link@href" reads attribute href of child link. A missing child yields "", but a missing
		// attribute yields null.
		String[] tmp = StringUtils.splitTrimmed(childPath, "@");
		XmlElement child = findChild(tmp[0]);
		if (child == null) {
			return "";
		}
		if (tmp.length > 1) {
			return child.getAttribute(tmp[1]);
		} else {
			return child.getText();
		}
	}

	/**
	 * Sets the value of a child (text or attribute).
	 */
	public void setChildValue(String childPath, String value) {
		String[] tmp = StringUtils.splitTrimmed(childPath, "@");
		XmlElement child = findChild(tmp[0]);
		if (child == null) {
			child = new XmlElement(tmp[0], "");
			add(child);
		}
		if (tmp.length > 1) {
			child.setAttribute(tmp[1], value);
		} else {
			child.setText(value);
		}
		modified = true;
	}

	/**
	 * Gets the tag name.
	 * 
	 * @return The tag name
	 */
	public String getTagName() {
		return tagName;
	}

	/**
	 * Gets the elements text.
	 * 
	 * @return The text value.
	 */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Gets an attribute value
	 * 
	 * @param name
	 *            The name of the attribute.
	 * @return The attribute value.
	 */
	public String getAttribute(String name) {
		XmlAttribute attr = findAttribute(name);
		if (attr == null) {
			return null;
		}

		return attr.value;
	}

	/**
	 * Finds the attribute with the given name.
	 * 
	 * @param name
	 *            The attribute name.
	 * @return The found attribute.
	 */
	private XmlAttribute findAttribute(String name) {

		for (int i = 0; i < attributes.size(); i++) {
			XmlAttribute curAttr = (XmlAttribute) attributes.elementAt(i);
			if (curAttr.getName().equals(name)) {
				return (XmlAttribute) attributes.elementAt(i);
			}
		}

		return null;
	}

	/**
	 * Sets an attribute value.
	 * 
	 * @param name
	 *            The attribute name.
	 * @param value
	 *            The attribute value.
	 */
	public void setAttribute(String name, String value) {
		XmlAttribute attr = findAttribute(name);
		if (attr == null) {
			attr = new XmlAttribute();
			attributes.add(attr);
			attr.name = name;
		}

		attr.value = value;
	}

	/**
	 * Returns an child element at the given zero based index.
	 */
	public XmlElement childAt(int index) {
		return (XmlElement) elementAt(index);
	}

	/**
	 * Finds a child with the given tag name.
	 * 
	 * @param name
	 *            The name of the child to find.
	 * @return The given element.
	 */
	public XmlElement findChild(String name) {
		for (int i = 0; i < size(); i++) {
			XmlElement child = childAt(i);
			if (child.getTagName().equals(name)) {
				return child;
			}

			// "item[1]" picks the child one position after the first child whose tag prefixes the
			// name, whatever its tag. A bad index throws NumberFormatException or
			// ArrayIndexOutOfBoundsException.
			if (name.startsWith(child.getTagName()) && name.endsWith("]")) {
				String positionStr = name.substring(name.indexOf("[") + 1, name.length() - 1);
				int position = Integer.parseInt(positionStr);
				return childAt(i + position);
			}
		}
		return null;
	}

	/**
	 * Writes the start element to the stream.
	 * 
	 * @param stream
	 *            The stream to write to.
	 */
	public void writeStart(StringBuffer stream) {

		if (tagName.startsWith("image/") || tagName.toLowerCase().startsWith("textinput/")) {
			return;
		}

		stream.append("<" + tagName);

		writeAttributes(stream);

		if (hasContent()) {
			// With text, no line break is added, so the text follows the open tag directly.
			stream.append((text.length() > 0) ? ">" : ">\r\n");
		} else {
			// Self-closed elements get no end tag, because writeEnd also checks hasContent.
			stream.append("/>\r\n");
		}

	}

	/**
	 * Returns true if the element has any content.
	 * 
	 * @return True if there's content.
	 */
	public boolean hasContent() {
		return text.length() > 0 || size() > 0;
	}

	/**
	 * Writes the attributes for this element.
	 * 
	 * @param stream
	 *            The stream to write to.
	 */
	public void writeAttributes(StringBuffer stream) {
		for (int i = 0; i < attributes.size(); i++) {
			XmlAttribute curAttr = (XmlAttribute) attributes.elementAt(i);
			stream.append(" ");

			if (curAttr.prefix.length() > 0) {
				stream.append(curAttr.prefix + ":");
			}

			stream.append(curAttr.name + "=\"" + escapeXml(curAttr.value, true) + "\"");
		}
	}

	/**
	 * Writes the end tag of the element to the stream.
	 * 
	 * @param stream
	 *            The stream to write to.
	 */
	public void writeEnd(StringBuffer stream) {
		if (!tagName.startsWith("image/") && !tagName.toLowerCase().startsWith("textinput/")) {
			if (hasContent()) {
				stream.append("</" + tagName + ">\r\n");
			}
		}
	}

	/**
	 * Writes the content (text and children) of the element to the stream.
	 * 
	 * @param stream
	 *            The stream to write to.
	 */
	public void writeContent(StringBuffer stream) {
		if (tagName.startsWith("image/") || tagName.toLowerCase().startsWith("textinput/")) {
			return;
		}

		if (hasContent()) {
			// Children inherit this element's indent, replacing their own, before they are
			// written.
			stream.append((indent == 0) ? escapeXml(text, false) : text);
			for (int i = 0; i < size(); i++) {
				childAt(i).setIndent(this.indent);
				childAt(i).write(stream);
			}
		}
	}

	/**
	 * Sets the indent associated with this element.
	 * 
	 * @param indent
	 *            The indent.
	 */
	public void setIndent(int indent) {
		this.indent = indent;
	}

	/**
	 * Escapes a string for XML
	 */
	private static String escapeXml(String name, boolean attribute) {
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < name.length(); i++) {
			char curChar = name.charAt(i);
			switch (curChar) {
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '&':
				buf.append("&amp;");
				break;
			case '\"':
				if (attribute) {
					buf.append("&quot;");
				} else {
					buf.append(curChar);
				}

				break;

			// Whitespace and apostrophes pass through unchanged; only <, >, & are escaped, plus "
			// inside attributes. For example a<b becomes a&lt;b.
			case '\r':
			case '\n':
			case '\t':
			case ' ':
				buf.append(curChar);
				break;
			default:
				buf.append(curChar);
				break;
			}
		}

		return buf.toString();
	}

	/**
	 * Appends this element as XML to the given buffer.
	 * 
	 * @param sb
	 *            The buffer to write to.
	 */
	public void write(StringBuffer sb) {
		writeStart(sb);
		writeContent(sb);
		writeEnd(sb);
		modified = false;
	}

	/**
	 * Clears children, attributes and text. A tag name of "item" is cleared
	 * too.
	 */
	public void reset() {
		clear();
		attributes.clear();
		children.clear();

		// Only the tag name "item" is cleared; any other name is kept.
		if (tagName.equals("item")) {
			tagName = "";
		}

		text = "";
		modified = false;
	}

	/**
	 * Clones the element.
	 * 
	 * @return The clone.
	 */
	@Override
	public Object clone() {
		// Vector.clone is shallow. Child elements, attributes and children are shared with the
		// original.
		return super.clone();
	}
}
