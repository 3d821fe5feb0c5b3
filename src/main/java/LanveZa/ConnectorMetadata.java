package LanveZa;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.dynamicscrm.RSBException;

public class ConnectorMetadata extends ScriptComponent implements ExecutableComponent, ChildElementHandler {
	private ScriptElement source;
	public Hashtable attributes = new Hashtable();

	public ConnectorMetadata(ScriptElement value) throws ScriptParseException {
		String attrName = null, attrValue = null;
		source = value;

		if (source.getParent() != null) {
			throw new ScriptParseException("rsb:connector", "rsb:connector should be the root CXMLElement.", source);
		}

		// Get the attributes
		Enumeration fields = source.attributes.elements();
		for (int i = 0; fields.hasMoreElements(); i++) {
			ParsedValue cField = (ParsedValue) fields.nextElement();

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
				throw (new ScriptParseException("rsb:connector", "Unknown attribute \"" + attrName + "\".", source));
			}

		}
	}

	@Override
	public void apply(RsbRequest request) throws RSBException {
		throw new RSBException("rsb:script_connector",
				"DataLink connectors cannot be executed by themselves, execute the operation inside.");
	}

	@Override
	public void addChild(ScriptElement elem) throws ScriptParseException {
		if (elem.component instanceof ScriptComponent) {
			ScriptComponent cComp = (ScriptComponent) elem.component;

			// Add the child component
			children.addElement(cComp);

			// Set the default language
			if (language != null) {
				cComp.language = language;
			}
		}
	}

}
