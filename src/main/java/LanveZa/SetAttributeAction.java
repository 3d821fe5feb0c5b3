/*
 * Executes an rsb:set script element, which sets one attribute on an item, adds a namespace to it,
 * or merges another item into it. The constructor turns each recognized XML attribute into a
 * ScriptExpression and rejects unknown attributes and invalid combinations. apply evaluates those
 * expressions against the request context at run time. The target item is either the one named by
 * item or the context's current item.
 */
package LanveZa;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import belvomex.dynamicscrm.RSBException;

public class SetAttributeAction implements ValueVisitor {

    private ScriptElement element;

    private ScriptExpression copyFromExpr;

    private ScriptExpression attrExpr;

    private ScriptExpression valueExpr;

    private ScriptExpression itemExpr;

    private ScriptExpression nsExpr;

    String attrName;

    PropertyBag targetItem = null;

    PropertyBag attrItem = null;

    public SetAttributeAction(ScriptElement element) throws TagException {
        this.element = element;
        Enumeration attributes = this.element.attributes.elements();
        while (attributes.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) attributes.nextElement();
            String name = attribute.getName();
            String value = attribute.getValue();
            if (name.equals("item")) {
                this.itemExpr = new ScriptExpression(value, this.element);
            } else if (name.equals("attr")) {
                this.attrExpr = new ScriptExpression(value, this.element);
            } else if (name.equals("value")) {
                this.valueExpr = new ScriptExpression(value, this.element);
            } else if (name.equals("ns")) {
                this.nsExpr = new ScriptExpression(value, this.element);
            } else if (name.equals("copyfrom")) {
                this.copyFromExpr = new ScriptExpression(value, this.element);
            } else {
                throw new TagException("rsb:set", "Unknown attribute \"" + name + "\".", this.element);
            }
        }
        // At least one of attr and item is required. Since copyfrom cannot be combined with attr,
        // copyfrom always comes with item.
        if (this.attrExpr == null && this.itemExpr == null) {
            throw new TagException("rsb:set", "The 'attr' or the 'item' parameter  must be specified.", this.element);
        } else if (this.copyFromExpr != null && this.attrExpr != null) {
            throw new TagException("rsb:set", "You cannot copy an item into an attribute.", this.element);
        }
    }

    @Override
    public void apply(RequestContext context) throws RSBException {
        String value;
        context.beginAction();
        context.setScope(this.element.scope);
        if (this.itemExpr != null) {
            this.targetItem = context.getItem(this.itemExpr.evaluate(context));
        } else {
            this.targetItem = context.getCurrentItem();
        }
        if (this.attrExpr != null) {
            this.attrName = this.attrExpr.evaluate(context);
        }
        // attrName is set only from attr. Without attr the attribute step is skipped, and only ns
        // and copyfrom apply.
        if (this.attrName != null) {
            if (this.valueExpr == null) {
                // Without a value parameter, the output of the child elements becomes the value.
                OutputStream outputStream = null;
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The current output stream is saved and a buffer is installed so child
                    // elements write into it. The finally block restores the saved stream even if
                    // a child throws.
                    outputStream = context.getOutputStream();
                    context.setOutputStream((OutputStream) byteArrayOutputStream);
                    Enumeration children = this.element.getChildren().elements();
                    while (children.hasMoreElements()) {
                        ValueVisitor visitor = ((ScriptElement) children.nextElement()).action;
                        if (visitor != null) {
                            visitor.apply(context);
                        }
                    }
                    value = Base64.toText(byteArrayOutputStream.toByteArray());
                } finally {
                    context.setOutputStream(outputStream);
                }
            } else {
                value = this.valueExpr.evaluate(context);
            }
            // A dotted attr is split at its first dot. For example, "user.name" sets attribute
            // "name" on the item named "user". A dotted attr is rejected when item is also given,
            // but only after the value, including any child output, has been computed.
            int indexOf = this.attrName.indexOf(".");
            if (!(this.itemExpr == null || indexOf == -1)) {
                throw new TagException("rsb:set", "You can either specify an item name using the item parameter or as part of the attr not both. Item parameter specified is " + this.itemExpr.evaluate(context) + " and attr parameter specified is " + this.attrName + ".", this.element);
            } else if (indexOf != -1) {
                context.getItem(this.attrName.substring(0, indexOf)).setAttribute(this.attrName.substring(indexOf + 1), value);
            } else {
                this.targetItem.setAttribute(this.attrName, value);
            }
        }
        if (this.nsExpr != null) {
            NamespaceInfo namespaceMap = new NamespaceInfo(this.nsExpr.evaluate(context));
            if (namespaceMap != null) {
                this.targetItem.addNamespace(namespaceMap.prefix, namespaceMap.uri);
            } else {
                throw new TagException("rsb:set", "Invalid namespace: " + this.nsExpr.evaluate(context), this.element);
            }
        }
        if (this.copyFromExpr != null) {
            // The item named by copyfrom must exist. It is merged into the target after any
            // attribute and namespace changes.
            PropertyBag copyItem = context.findItem(this.copyFromExpr.evaluate(context));
            if (copyItem != null) {
                this.targetItem.merge(copyItem, true);
            } else {
                throw new TagException("rsb:set", "The item " + this.copyFromExpr.evaluate(context) + " does not exist.", this.element);
            }
        }
    }

    public String describe() {
        return "";
    }
}
