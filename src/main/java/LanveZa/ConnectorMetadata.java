/*
 * Checks that the connector element is the root of its script, copies its recognised attributes
 * into the public attributes table, and keeps any "lang…" value as the default language. Unknown
 * attributes raise a TagException. Child elements whose action is a ScriptComponent are collected
 * and given that language. Applying the connector itself always fails, because only the operations
 * inside it can run.
 */
package LanveZa;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.dynamicscrm.RSBException;

public class ConnectorMetadata extends ScriptComponent implements ValueVisitor, ChildElementHandler {
	private ScriptElement source;
	public Hashtable attributes = new Hashtable();

	public ConnectorMetadata(ScriptElement value) throws TagException {
		String attrName = null, attrValue = null;
		source = value;

		// Any parent at all is rejected, so a connector nested inside another element never gets
		// past construction.
		if (source.getParent() != null) {
			throw new TagException("rsb:connector", "rsb:connector should be the root CXMLElement.", source);
		}

		// Get the attributes
		Enumeration fields = source.attributes.elements();
		for (int i = 0; fields.hasMoreElements(); i++) {
			XmlAttribute cField = (XmlAttribute) fields.nextElement();

			// Get the values
			attrName = cField.getName();
			attrValue = cField.getValue();

			// Version
			if (attrName.equalsIgnoreCase("version")) {
				attributes.put("version", attrValue);
			}

			// Lang
			else if (attrName.startsWith("lang")) {
				language = attrValue;
			}
			// Company
			else if (attrName.equals("company")) {
				attributes.put("company", attrValue);
			} else if (attrName.startsWith("copy")) {
				// Copyright
				attributes.put("copyright", attrValue);
			}
			// Trademark
			else if (attrName.startsWith("trade")) {
				attributes.put("trademark", attrValue);
			}
			// Title
			else if (attrName.equals("title")) {
				attributes.put("title", attrValue);
			} else if (attrName.startsWith("key")) {
				// Keywords
				attributes.put("keywords", attrValue);
			} else if (attrName.startsWith("desc")) {
				// Description
				attributes.put("description", attrValue);
			} else if (attrName.equals("url")) {
				// Url
				attributes.put("url", attrValue);
			}
			// Unknown
			else {
				// Any other name, including "Title" or "URL" in a different case, stops parsing at
				// the first such attribute.
				throw (new TagException("rsb:connector", "Unknown attribute \"" + attrName + "\".", source));
			}

		}
	}

	@Override
	public void apply(RequestContext request) throws RSBException {
		throw new RSBException("rsb:script_connector",
				"DataLink connectors cannot be executed by themselves, execute the operation inside.");
	}

	@Override
	public void addChild(ScriptElement elem) throws TagException {
		// Elements whose action is not a ScriptComponent are silently left out of children.
		if (elem.action instanceof ScriptComponent) {
			ScriptComponent cComp = (ScriptComponent) elem.action;

			// Add the child component
			children.addElement(cComp);

			// Set the default language
			if (language != null) {
				// A child's own language is overwritten only when this connector has one;
				// otherwise it keeps its own.
				cComp.language = language;
			}
		}
	}

}
