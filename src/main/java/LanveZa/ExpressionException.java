package LanveZa;

/**
 * Error in an expression; position is the 1-based failing character (0 when not known).
 */
public class ExpressionException extends CodedException {
    private final int position;

    public ExpressionException(String message, int position) {
        super(message);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
