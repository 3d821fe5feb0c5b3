package LanveZa;

/**
 * Arithmetic, bitwise and logical expression parsed once into a tree. Numbers are doubles, shown without
 * decimals when whole; true/false mix with numbers as 1/0. $1..$n stand for the arguments given to evaluate.
 */
public class CompiledExpression {
    private interface Node {
        Object eval(String[] args);
    }

    // binary operators, lowest precedence first; ** and the unary - + ! ~ bind tighter
    private static final String[][] LEVELS = {{"||"}, {"&&"}, {"|"}, {"^"}, {"&"}, {"==", "!="},
            {"<=", ">=", "<", ">"}, {"+", "-"}, {"*", "/", "%"}};

    private final String text;
    private int pos;
    private Node root;

    private CompiledExpression(String text) {
        this.text = text;
    }

    public static CompiledExpression compile(String expression) {
        CompiledExpression e = new CompiledExpression(expression);
        e.root = e.parse(0);
        if (e.skip() < expression.length()) {
            throw e.error("Unexpected character '" + expression.charAt(e.pos) + "'");
        }
        return e;
    }

    public String evaluate(String[] args) {
        Object v = root.eval(args);
        if (v instanceof Boolean) {
            return v.toString();
        }
        double d = (Double) v;
        return d == (long) d ? Long.toString((long) d) : Double.toString(d);
    }

    private Node parse(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        Node left = parse(level + 1);
        for (String op = operator(LEVELS[level]); op != null; op = operator(LEVELS[level])) {
            Node l = left, r = parse(level + 1);
            String o = op;
            left = args -> apply(o, l, r, args);
        }
        return left;
    }

    private Node unary() {
        char c = skip() < text.length() ? text.charAt(pos) : 0;
        if ("-+!~".indexOf(c) < 0) {
            Node base = primary();
            if (operator(new String[] {"**"}) == null) {
                return base;
            }
            Node exp = unary();
            return args -> Math.pow(num(base.eval(args)), num(exp.eval(args)));
        }
        pos++;
        Node n = unary();
        switch (c) {
            case '-': return args -> -num(n.eval(args));
            case '+': return args -> num(n.eval(args));
            case '!': return args -> !bool(n.eval(args));
            default: return args -> (double) ~(long) num(n.eval(args));
        }
    }

    private Node primary() {
        int start = skip();
        if (start >= text.length()) {
            throw error("Unexpected end of expression");
        }
        char c = text.charAt(start);
        if (c == '(') {
            pos++;
            Node n = parse(0);
            if (skip() >= text.length() || text.charAt(pos) != ')') {
                throw error("Missing ')'");
            }
            pos++;
            return n;
        }
        if (c == '$' || Character.isLetterOrDigit(c) || c == '.') {
            pos++;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            String word = text.substring(start, pos);
            if (word.equals("true") || word.equals("false")) {
                Boolean b = Boolean.valueOf(word);
                return args -> b;
            }
            try {
                if (c == '$') {
                    int index = Integer.parseInt(word.substring(1));
                    return args -> argument(args, index, start + 1);
                }
                if (Character.isDigit(c) || c == '.') {
                    Double d = Double.valueOf(word);
                    return args -> d;
                }
            } catch (NumberFormatException e) {
                // reported below
            }
            pos = start;
            throw error("Invalid token '" + word + "'");
        }
        throw error("Unexpected character '" + c + "'");
    }

    private static Object argument(String[] args, int index, int position) {
        if (args == null || index < 1 || index > args.length) {
            throw new ExpressionException("Missing argument $" + index + ".", position);
        }
        String s = args[index - 1];
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        try {
            return Double.valueOf(s.trim());
        } catch (RuntimeException e) {
            throw new ExpressionException("Argument $" + index + " is not a number: " + s, position);
        }
    }

    private static Object apply(String op, Node l, Node r, String[] args) {
        Object a = l.eval(args);
        if (op.equals("||")) {
            return bool(a) || bool(r.eval(args));
        } else if (op.equals("&&")) {
            return bool(a) && bool(r.eval(args));
        }
        Object b = r.eval(args);
        boolean logic = a instanceof Boolean && b instanceof Boolean;
        double x = num(a), y = num(b);
        switch (op) {
            case "|": return logic ? (Object) (bool(a) | bool(b)) : (Object) (double) ((long) x | (long) y);
            case "^": return logic ? (Object) (bool(a) ^ bool(b)) : (Object) (double) ((long) x ^ (long) y);
            case "&": return logic ? (Object) (bool(a) & bool(b)) : (Object) (double) ((long) x & (long) y);
            case "==": return logic ? a.equals(b) : x == y;
            case "!=": return logic ? !a.equals(b) : x != y;
            case "<=": return x <= y;
            case ">=": return x >= y;
            case "<": return x < y;
            case ">": return x > y;
            case "+": return x + y;
            case "-": return x - y;
            case "*": return x * y;
            case "/": return x / y;
            default: return x % y;
        }
    }

    private static double num(Object v) {
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Double) v;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : (Double) v != 0;
    }

    // Consumes one of ops at the current position; a single | & * is not taken from || && **.
    private String operator(String[] ops) {
        skip();
        for (String op : ops) {
            if (text.startsWith(op, pos) && !(op.length() == 1 && "|&*".indexOf(op.charAt(0)) >= 0
                    && text.startsWith(op, pos + 1))) {
                pos += op.length();
                return op;
            }
        }
        return null;
    }

    private int skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    private ExpressionException error(String message) {
        return new ExpressionException(message + " at position " + (pos + 1) + ".", pos + 1);
    }
}
