package LanveZa;

public class ContinueAction implements ValueVisitor {
    private ScriptElement element;

    public ContinueAction(ScriptElement element) throws ScriptSyntaxException {
        this.element = element;
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new ScriptSyntaxException("rsb:continue", "rsb:continue should not have any attributes.", this.element);
        }
    }

    public void apply(RsbRequest request) throws ContinueException {
        request.clear();
        request.append(element.name);
        throw new ContinueException(element);
    }

    public String describe() {
        return "";
    }
}
