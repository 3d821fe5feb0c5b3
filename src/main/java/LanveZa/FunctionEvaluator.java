/*
 * Binds a parsed function call to the implementation found in a FunctionRegistry and evaluates it
 * for one RSBItem row. create looks the function up and checks the argument count against its
 * minimum and maximum, and throws if no function is found. Evaluation turns each argument into a
 * string: nested calls are evaluated recursively, columns are read from the item, and group-by
 * items give their literal text. Those strings are then split into qualifier and argument arrays
 * for compute.
 */
package LanveZa;

import java.util.ArrayList;
import java.util.List;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

class FunctionEvaluator
{
    protected Expression function;
    protected FunctionRegistry dataSource;
    protected AggregateExpr call;
    protected String schema;
    
    private FunctionEvaluator() {
    }
    
    public static FunctionEvaluator create(final AggregateExpr call, final FunctionRegistry dataSource, final String schema) throws RSBException {
        final FunctionEvaluator evaluator = new FunctionEvaluator();
        evaluator.dataSource = dataSource;
        evaluator.call = call;
        evaluator.function = dataSource.lookupFunction(call);
        evaluator.schema = schema;
        evaluator.validateArgs();
        return evaluator;
    }
    
    private void validateArgs() throws RSBException {
        final Expression fun = this.function;
        if (fun == null) {
            throw new RSBException("sql:function", "Unknown function encountered. Function: '" + this.call.name + "'.");
        }
        if (this.call.args.size() > fun.maxArgs) {
            throw new RSBException("sql:function", "Function '" + this.call.name + "' accepts at most " + fun.maxArgs + " arguments.");
        }
        if (this.call.args.size() < fun.minArgs) {
            throw new RSBException("sql:function", "Function '" + this.call.name + "' accepts at least " + fun.minArgs + " arguments.");
        }
    }
    
    public Expression getFunction() {
        return this.function;
    }
    
    public String evaluate(final RSBItem item) throws RSBException {
        return this.evaluateCall(this, item);
    }
    
    private String evaluateCall(final FunctionEvaluator evaluator, final RSBItem item) throws RSBException {
        if (evaluator == null || evaluator.dataSource == null) {
            return null;
        }
        final AggregateExpr call = evaluator.call;
        final Expression fun = evaluator.function;
        if (fun == null) {
            return null;
        }
        final List<String> args2 = new ArrayList<String>();
        // Arguments that are not nested calls, columns or GroupByItem text are left out, so the
        // string list can be shorter than call.args.
        for (int i = 0; i < call.args.size(); ++i) {
            final Object rawItem = call.args.get(i);
            if (rawItem instanceof AggregateExpr) {
                final AggregateExpr call2 = (AggregateExpr)rawItem;
                // Each nested call gets a fresh evaluator, so it is looked up and its argument
                // count checked again on every row.
                final FunctionEvaluator eval = create(call2, evaluator.dataSource, evaluator.schema);
                args2.add(this.evaluateCall(eval, item));
            }
            else if (rawItem instanceof QueryExpr) {
                final QueryExpr col = (QueryExpr)rawItem;
                String colName = col.name;
                // Only the part after the last dot names the column. For 't.Name' with prefix 'x',
                // the attribute read is 'x_Name', or the prefix joined to the internal name when
                // one is found.
                final String[] splits = colName.split("\\.");
                if (splits.length > 0) {
                    colName = this.resolveColumnName(splits[splits.length - 1]);
                    if (col.prefix != null && !col.prefix.equals("")) {
                        colName = col.prefix + '_' + colName;
                    }
                }
                args2.add(item.getAttr(colName));
            }
            else if (rawItem instanceof GroupByItem) {
                final GroupByItem item2 = (GroupByItem)rawItem;
                args2.add(item2.text);
            }
        }
        // Routing depends on the values: with none, both arrays are empty or null; EXPR functions
        // get all values as arguments; a single value becomes the qualifier.
        if (args2.size() == 0) {
            return fun.compute(item, call, null, new String[0]);
        }
        if (fun.kind.equals("EXPR")) {
            return fun.compute(item, call, null, args2.toArray(new String[0]));
        }
        if (args2.size() == 1) {
            return fun.compute(item, call, args2.toArray(new String[0]), new String[0]);
        }
        // With several values, the first is the qualifier and the rest are arguments, so
        // ['a','b','c'] becomes quals ['a'] and args ['b','c'].
        final String[] quals = { args2.get(0) };
        final String[] args3 = new String[args2.size() - 1];
        System.arraycopy(args2.toArray(new String[0]), 1, args3, 0, args3.length);
        return fun.compute(item, call, quals, args3);
    }
    
    /**
     * When UseInternalName is on, the first schema column whose name matches case-insensitively
     * supplies its InternalColumnName. An empty or missing internal name, no match, or any
     * exception while reading the schema leaves the name as given.
     */
    private String resolveColumnName(final String name) throws RSBException {
        String result = name;
        if (Settings.instance.isEnabled("UseInternalName")) {
            try {
                for (final RSBItem item : this.dataSource.connection.getColumnSchema(this.schema, SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA)) {
                    if (ArrayUtils.equalsIgnoreCase(name, CacheUtils.getColumnName(item))) {
                        result = item.getAttr("InternalColumnName");
                        if (result != null && result.length() > 0) {
                            return result;
                        }
                        result = name;
                        break;
                    }
                }
            }
            catch (Exception ex) {}
        }
        return result;
    }
}
