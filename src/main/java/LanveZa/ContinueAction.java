/*
 * Handles the rsb:continue tag: construction rejects any attributes, and apply replaces the
 * request's content with the element name and then always throws ContinueException carrying the
 * element, so apply never returns normally.
 */
package LanveZa;

public class ContinueAction implements ValueVisitor {
    private ScriptElement element;

    public ContinueAction(ScriptElement element) throws TagException {
        this.element = element;
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new TagException("rsb:continue", "rsb:continue should not have any attributes.", this.element);
        }
    }

    public void apply(RequestContext request) throws ContinueException {
        request.clear();
        request.append(element.name);
        throw new ContinueException(element);
    }

    public String describe() {
        return "";
    }
}
