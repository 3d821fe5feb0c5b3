/*
 * Adapts an RSBFormatter into an expression. Formatting hands the values and types straight to the
 * formatter. Construction reads the formatter's info to set the result data type and the allowed
 * argument counts.
 */
package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.formatters.SingleValueFormatter;
import belvomex.dynamicscrm.formatters.SingleValueNotNullFormatter;

/**
 * Expression used to call formatter functions.
 */
class FormatterItem extends Expression {
    protected RSBFormatter formatter;
    
    public FormatterItem(String column, RSBFormatter formatter) {
        super(column);
        this.formatter = formatter;
        this.name = column;
        // This call must come after the formatter is assigned, because it reads that formatter's
        // class and info.
        this.initFromFormatter();
    }
    
    @Override
    public String format(RSBItem rowItem, AggregateExpr call, String values[], String types[]) throws RSBException {
        // The row item and the aggregate call are not used; only the values and types reach the
        // formatter.
        return this.formatter.format(values, types);
    }

    /**
     * Fills the expression with formatter's metadata.
     */
    private void initFromFormatter() {
        Operation operation = new Operation(StringUtils.getClassName(formatter));
        
        operation.parseInfo(formatter.info());
        // The type stays "string" when the formatter lists no output or leaves the output type
        // empty.
        this.dataType = "string";
        Vector argsList = operation.getOutputs();
        
        if (argsList.size() > 0) {
            ParamInfo returns = (ParamInfo) argsList.get(0);
            
            if ((returns.type != null) && (returns.type.length() > 0)) {
                this.dataType = returns.type;
            }
        }
        argsList = operation.getInputs();
        // The maximum starts as the number of declared inputs, and the minimum counts the required
        // ones.
        this.maxArgs = argsList.size();
        this.minArgs = 0;
        boolean star = false;
        for (int i = 0; i < argsList.size(); i++) {
            ParamInfo element = (ParamInfo) argsList.get(i);
            
            if (element.required) {
                this.minArgs++;
            }
            if (element.name.equals("*")) {
                star = true;
            }
        }
        // SingleValueFormatter adds one optional slot, and SingleValueNotNullFormatter adds one
        // required slot. For example, two inputs with one required give min 1 and max 3 in the
        // first case, and min 2 and max 3 in the second.
        if (formatter instanceof SingleValueFormatter) {
            this.maxArgs++;
        } else if (formatter instanceof SingleValueNotNullFormatter) {
            this.maxArgs++;
            this.minArgs++;
        }
        // An input named "*" lifts the maximum to 255, replacing any adjustment above.
        if (star) {
            this.maxArgs = 255;
        }
    }
}
