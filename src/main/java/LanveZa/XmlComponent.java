package LanveZa;

/** A part of an XML pipe: its parent, position, state and the trace log it shares. */
abstract class XmlComponent {
    protected XmlComponent parent;
    protected StringEditor traceLog;
    protected int index;
    protected boolean active;
    protected boolean tracing;

    protected void initialize() {
        parent = null;
        index = 0;
        active = true;
        reset();
    }

    public abstract void reset();

    void setParent(XmlComponent value) { parent = value; }

    StringEditor getTrace() { return traceLog; }

    void setTrace(StringEditor value) { traceLog = value; }

    void setIndex(int value) { index = value; }

    void setActive(boolean value) { active = value; }

    void setTracing(boolean value) { tracing = value; }

    protected void trace(String text) {
        if (traceLog != null) traceLog.append(text + "\r\n");
    }

    protected String format(String pattern, int arg) {
        return pattern.replace("{0}", String.valueOf(arg));
    }
}
