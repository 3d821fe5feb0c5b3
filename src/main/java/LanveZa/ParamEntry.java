package LanveZa;

import java.util.Enumeration;

import belvomex.dynamicscrm.RSBException;

public class ParamEntry implements ValueVisitor {

    private String type = "";
    private String value = null;
    private int start = -1;
    private int end = -1;
    private ScriptElement node;

    public ParamEntry(ScriptElement node) throws TagException {
        this.node = node;
        this.start = this.node.startPos;
        this.end = this.node.endPos;

        int index = 0;
        ScriptValidator.validate(this.node.getContent());
        Enumeration xElements = node.attributes.elements();
        while (xElements.hasMoreElements()) {
            XmlAttribute attr = (XmlAttribute) xElements.nextElement();
            String attrName = attr.getName();
            String attrValue = attr.getValue();
            if (attrName.equalsIgnoreCase("type")) {
                type = attrValue;
            } else if (attrName.equalsIgnoreCase("value")) {
                value = attrValue;
            }
            index = index + 1;
        }
    }

    public int getStart() {
        return (node.startPos - node.source.offset);
    }

    public int getEnd() {
        return (node.endPos - node.source.offset);
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        if (value != null) {
            return value;
        }
        // Without an explicit value attribute, take the text of the last literal child.
        String result = "";
        Enumeration xNodeElements = node.getChildren().elements();
        while (xNodeElements.hasMoreElements()) {
            ScriptElement node = (ScriptElement) xNodeElements.nextElement();
            ValueVisitor visitor = node.action;
            if (visitor != null)
                if (visitor instanceof PrintNode) {
                    result = visitor.describe();
                }
        }
        return result;
    }

    @Override
    public void apply(RequestContext request) throws RSBException {
    }

    public String describe() {
        return "";
    }
}
