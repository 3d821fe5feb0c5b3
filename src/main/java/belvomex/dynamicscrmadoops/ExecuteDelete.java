/*
 * Deletes one record in three service calls. First, dynamicscrmadoGetTables resolves the
 * user-facing table name to an internal one. Next, dynamicscrmadoGetTableColumns finds the key
 * column, and its value is copied into id and primarykey. Finally, mscrmv2DeleteRow runs through
 * dynamicscrmadoExecuteOperation. Each call returns its rows through fireItem into the shared
 * results vector, and exec clears that vector between calls so each step reads only its own rows.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.ItemWrapper;
import LanveZa.PropertyBag;
import LanveZa.StringUtils;

import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBOperation;

public class ExecuteDelete extends Core implements RSBCallback, RSBOperation {

    public String info () {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info       desc='Executes the delete method.'>");
        sb.append("<input name='*' desc='Inputs may vary for various operations.' />");
        sb.append("</rsb:info>");
        return sb.toString();
    }

    Vector results = new Vector();

    public void exec(RSBContext context) throws RSBException {
        commonSetup(context, false);
        // Emptied before the first call so that rows from an earlier exec on this instance are not
        // matched.
        results.clear();

        outputItem.setAttr("tablename", context.getInput("Table"));
        context.call("dynamicscrmadoGetTables", outputItem, this);
        for (int x=0; x < results.size(); x++) {
            PropertyBag record = (PropertyBag) results.get(x);

            // Table names are compared case-insensitively. The first match sets table and
            // query:table; if nothing matches, neither attribute is set.
            if (record.getValue("tablename").toLowerCase().equals(context.getInput("Table").toLowerCase())) {
                outputItem.setAttr("table", getTableName(record.getValue("internaltablename")));
                outputItem.setAttr("query:table", getTableName(record.getValue("internaltablename")));
                break;
            }
        }
        results.clear();

        context.call("dynamicscrmadoGetTableColumns", outputItem, this);
        for (int x=0; x < results.size(); x++) {
            PropertyBag record = (PropertyBag) results.get(x);

            // Every key column must have a value among the inputs. If several columns are flagged
            // as keys, the last one processed sets id and primarykey.
            if (record.getValue("IsKey").toLowerCase().equals("true")) {
                if (StringUtils.isEmpty(outputItem.getAttr(record.getValue("columnname")))) {
                    throw new RSBException("KeyMustBePresent", "The Id must be specified to delete an entity in Dynamics CRM.");
                } else {

                    outputItem.setAttr("id", outputItem.getAttr(record.getValue("columnname")));
                    outputItem.setAttr("primarykey", record.getValue("internalcolumnname"));
                }
            }
        }
        results.clear();

        outputItem.setAttr("operation", "mscrmv2DeleteRow");
        context.call("dynamicscrmadoExecuteOperation", outputItem, this);

        for(int i=0; i<results.size(); i++) {
            // id comes from the key value found above and is set on the output once for each
            // returned row.
            context.setOutput("id", outputItem.getAttr("id"));

            PropertyBag record = (PropertyBag) results.get(i);
            PropertyBag output = ((ItemWrapper) context.getOutputItem()).getPropertyBag();
            output.setDefaultPrefixes(record.getPrefixes());
            output.setAttributes(record.getAttributes());
            context.pushItem();
        }

    }

    public void fireItem(RSBItem item) throws RSBException {
        PropertyBag record = ((ItemWrapper) item).getPropertyBag();
        results.add(record);
    }

}
