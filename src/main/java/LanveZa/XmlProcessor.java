package LanveZa;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A stage of an XML pipe. It collects its input (write) and on the last part processes it: with a name it
 * passes on the first element of that name (mode 0) or that element's content (mode 1), without one the
 * input as is; the output goes to the parent pipe.
 */
class XmlProcessor extends XmlComponent {
    protected final Object owner;
    protected final Object lock;
    protected String name = "";
    protected int mode;
    protected final StringBuilder text = new StringBuilder();
    private final StringBuilder recordedInput = new StringBuilder();

    XmlProcessor(Object owner, Object lock) {
        this.owner = owner;
        this.lock = lock;
    }

    @Override
    public void reset() {
        text.setLength(0);
        recordedInput.setLength(0);
    }

    void setName(String value) { name = value == null ? "" : value; }

    void setMode(int value) { mode = value; }

    String getRecordedInput() { return recordedInput.toString(); }

    void setRecordedInput(String value) { recordedInput.setLength(0); recordedInput.append(value); }

    void setText(String value) {
        text.setLength(0);
        write(value, false);
    }

    void write(String part, boolean last) {
        active = true;
        text.append(part);
        if (tracing) recordedInput.append(part);
        if (last) process();
    }

    void process() {
        String out = transform(text.toString());
        text.setLength(0);
        active = false;
        if (parent instanceof XmlPipe) {
            ((XmlPipe) parent).setStageInput(index, out);
            ((XmlPipe) parent).resetStage(index);
        }
    }

    protected String transform(String input) {
        if (name.isEmpty()) return input;
        java.util.List<Element> l = XmlSecurityBase.elements(XmlSecurityBase.parse(input), "*", name);
        if (l.isEmpty()) throw new ArchiveException(602, "Element \"" + name + "\" not found.");
        if (mode == 0) return XmlSecurityBase.serialize(l.get(0), 2);
        StringBuilder sb = new StringBuilder();
        for (Node n = l.get(0).getFirstChild(); n != null; n = n.getNextSibling()) sb.append(XmlSecurityBase.serialize(n, 2));
        return sb.toString();
    }
}
