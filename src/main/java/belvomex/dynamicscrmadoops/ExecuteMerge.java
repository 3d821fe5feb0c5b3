/*
 * Updates one record. exec first separates the caller's column attributes from routing attributes.
 * It resolves the table's internal name, falling back to the input itself, and rejects listmember
 * and campaignitem. It then walks the table's columns to take the key value as id and to build
 * indexed propertyname/propertytype/propertyvalue triples for the supplied non-key columns. If
 * those triples touch only statecode or statuscode, the change goes through
 * dynamicscrmadoSetState; otherwise it goes through dynamicscrmadoExecuteOperation with
 * mscrmv2UpdateRow. Every service call delivers rows through fireItem into results, which is
 * cleared before each call.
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

public class ExecuteMerge extends Core implements RSBCallback, RSBOperation {

    public String info() {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info       desc='Executes the merge method.'>");
        sb.append("<input name='*' desc='Inputs may vary for various operations.' />");
        sb.append("</rsb:info>");
        return sb.toString();
    }

    Vector results = new Vector();
    /**
     * attrNames and attrValues are parallel: the value at index i of attrValues belongs to the
     * name at index i of attrNames.
     */
    Vector attrNames = new Vector();
    Vector attrValues = new Vector();

    public void exec(RSBContext context) throws RSBException {
        commonSetup(context, false);

        String[] attributes = outputItem.listAttrs();
        for (int i = 0; i < attributes.length; i++) {
            boolean keepAttribute = true;
            String attValue = outputItem.getAttr(attributes[i]);
            String attName = attributes[i];
            // These attributes steer the operation rather than naming record columns, so they are
            // never matched against columns.
            if (attName.equalsIgnoreCase("table") || attName.equalsIgnoreCase("@x-http-method") || attName.equalsIgnoreCase("querylocator") || attName.equalsIgnoreCase("externalidcolumn") || attName.equalsIgnoreCase("callerid")) {
                keepAttribute = false;
            }

            if (keepAttribute) {
                attrNames.add(attributes[i]);
                attrValues.add(attValue);
            }
        }

        results.clear();
        outputItem.setAttr("tablename", context.getInput("Table"));
        context.call("dynamicscrmadoGetTables", outputItem, this);
        for (int x=0; x < results.size(); x++) {
            PropertyBag record = (PropertyBag) results.get(x);

            // Table names are compared case-insensitively; the first match sets internaltablename
            // and query:table.
            if (record.getValue("tablename").toLowerCase().equals(context.getInput("Table").toLowerCase())) {
                outputItem.setAttr("internaltablename", getTableName(record.getValue("internaltablename")));
                outputItem.setAttr("query:table", getTableName(record.getValue("internaltablename")));
                break;
            }
        }

        // Maybe table does not exist. Try to use it as a table name instead.
        if (StringUtils.isEmpty(outputItem.getAttr("internaltablename"))) {
            outputItem.setAttr("internaltablename", getTableName(context.getInput("table")));
            outputItem.setAttr("query:table", getTableName(context.getInput("table")));
        }

        // Compares the table input as given, lowercased, rather than the resolved internal name.
        if(context.getInput("table").toLowerCase().equals("listmember")) {
            throw new RSBException("listmembercannotbemodify","The ListMember table does not support the update operation.");
        }

        if(context.getInput("table").toLowerCase().equals("campaignitem")) {
            throw new RSBException("campaignitemcannotbemodify","The CampaignItem table does not support the update operation.");
        }

        // primarykey starts empty and stays empty if no column is flagged IsKey.
        outputItem.setAttr("primarykey", "");
        results.clear();
        context.call("dynamicscrmadoGetTableColumns", outputItem, this);
        // propCount indexes the propertyname/propertytype/propertyvalue triples and advances only
        // when a value is added, so the three attributes stay aligned.
        int propCount = 0;
        for (int x=0; x < results.size(); x++) {
            PropertyBag record = (PropertyBag) results.get(x);

            if (record.getValue("IsKey").toLowerCase().equals("true")) {
                outputItem.setAttr("primarykey", record.getValue("originalname"));
                if (StringUtils.isEmpty(outputItem.getAttr(record.getValue("columnname")))) {
                    throw new RSBException("KeyMustBePresent", "The " + record.getValue("columnname") + " column must be specified to update an entity in Dynamics CRM.");
                }  else {
                    outputItem.setAttr("id", outputItem.getAttr(record.getValue("columnname")));
                }
            } else {
                for (int i = 0; i < attrNames.size(); i++) {
                    String columnName = record.getValue("columnname").toLowerCase();
                    // Matching is case-insensitive: an input named "Name" matches column "name",
                    // and the column's OriginalName is what is sent.
                    if (attrNames.get(i).toString().toLowerCase().equals(columnName)) {//get the actual case'd column name.
                        outputItem.setAttr("propertytype", record.getValue("DataSourceDataType"), propCount);
                        outputItem.setAttr("propertyname", record.getValue("OriginalName"), propCount);

                        if (record.getValue("isreadonly").toLowerCase().equals("true")) {
                            throw new RSBException("UpdateReadonlyValue", "Could not update the read-only column " + columnName + ".");
                        } else {
                            String columnName2 = record.getValue("internalcolumnname").toLowerCase();
                            // The raw input value is sent for statecode and statuscode, for
                            // columns with an empty values list, or when UseNameForPickListValue
                            // is "false". Otherwise the value sent is whatever
                            // getPropertyCommitValue returns for the column's OriginalName,
                            // DataSourceDataType, the supplied value and its Values list.
                            if (columnName2.equals("statuscode") || columnName2.equals("statecode") || StringUtils.isEmpty(record.getValue("values")) || outputItem.getAttr("UseNameForPickListValue").toLowerCase().equals("false")) {
                                outputItem.setAttr("propertyvalue", attrValues.get(i).toString(), propCount);
                            } else {
                                outputItem.setAttr("propertyvalue", getPropertyCommitValue(record.getValue("OriginalName"), record.getValue("DataSourceDataType"), attrValues.get(i).toString(), record.getValue("Values"), null), propCount);
                            }
                            propCount++;
                       }
                    }
                }
            }
        }

        // For example, triples for statecode and statuscode only give isStateSet true and
        // isAnyOtherFieldSet false, so SetState is used. Adding a name column as well makes both
        // flags true and raises SetStateFailed below.
        boolean isStateSet = false;
        boolean isAnyOtherFieldSet = false;
        for(int i=0; i < outputItem.getAttrCount("propertyname"); i++) {
            String propName = outputItem.getAttr("propertyname", i).toLowerCase();
            if (propName.equals("statecode")) {
                outputItem.setAttr("StateCode", outputItem.getAttr("propertyvalue", i));
                isStateSet = true;
            } else if (propName.equals("statuscode")) {
                outputItem.setAttr("StatusCode", outputItem.getAttr("propertyvalue", i));
                isStateSet = true;
            } else {
                isAnyOtherFieldSet = true;
            }

        }

        // table is overwritten with the resolved internal name only when one was found or derived.
        if (!StringUtils.isEmpty(outputItem.getAttr("internaltablename"))) {
            outputItem.setAttr("table", outputItem.getAttr("internaltablename"));
        }

        if (isStateSet && isAnyOtherFieldSet) {
            throw new RSBException("SetStateFailed","You cannot include any other fields when updating StateCode and StatusCode.");
        }

        results.clear();
        if (isStateSet) {
            // The state path pushes each returned row unchanged; unlike the update path below, it
            // does not add Id.
            context.call("dynamicscrmadoSetState", outputItem, this);
            for(int i=0; i<results.size(); i++) {
                PropertyBag record = (PropertyBag) results.get(i);
                PropertyBag output = ((ItemWrapper) context.getOutputItem()).getPropertyBag();
                output.setDefaultPrefixes(record.getPrefixes());
                output.setAttributes(record.getAttributes());
                context.pushItem();
            }
        } else {
            // operation selects the row update that dynamicscrmadoExecuteOperation carries out.
            outputItem.setAttr("operation", "mscrmv2UpdateRow");
            context.call("dynamicscrmadoExecuteOperation", outputItem, this);
            for(int i=0; i<results.size(); i++) {
                PropertyBag record = (PropertyBag) results.get(i);
                PropertyBag output = ((ItemWrapper) context.getOutputItem()).getPropertyBag();
                output.setDefaultPrefixes(record.getPrefixes());
                output.setAttributes(record.getAttributes());
                // Each returned row is given the Id attribute read from outputItem, which was set
                // from the key column above.
                output.setAttribute("Id",outputItem.getAttr("Id"));
                context.pushItem();
            }
        }
    }

    /**
     * Callback for every context.call in exec: stores each item's property bag in results for the
     * step that follows.
     */
    public void fireItem(RSBItem item) throws RSBException {
        PropertyBag record = ((ItemWrapper) item).getPropertyBag();
        results.add(record);
    }

}
