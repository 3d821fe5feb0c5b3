/*
 * Turns column metadata from dynamicscrmadoDescribeEntity into one output row per option-set
 * entry. exec runs the describe call with this object as the callback, so fireItem buffers each
 * described column in items before the loop runs. Each column's Values attribute is then split
 * into lines. A line holding a tab is pushed with the column's common outputs, the text before the
 * first tab, and the field after it.
 */
package belvomex.dynamicscrmadoops;

import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;
import belvomex.dynamicscrm.RSBOperation;

public class GetPicklistMapping extends Core implements RSBCallback, RSBOperation {
	
	private Vector items = new Vector();
	
	public void exec(RSBContext context) throws RSBException {
		RSBLanguageService host = (RSBLanguageService) context.getService("language.service");
		host.getItem("_connection");
		commonSetup(context, false);
		context.call("dynamicscrmadoDescribeEntity", outputItem, this);
		
		for (int j = 0; j < items.size(); j++) {
			RSBItem item = (RSBItem) items.elementAt(j);
			int count = 0;
			String val = item.getAttr("Values");
			if (val != null && val.length() > 0) {
				// Values holds newline-separated entries. Empty lines are skipped, and a line
				// without a tab produces no row.
				String[] vals = val.split("\n");
				for (int i = 0; i < vals.length; i++) {
					String str = vals[i];
					if(str.length() > 0){
						boolean inserted = true;
						if(str.indexOf("\t") > -1) {
						    // Each pushed row is given the column's table name, column names,
						    // types, description and read-only flag along with its own option
						    // values.
						    setCommonOutputs(item, context);
							String optionSetString = str.substring(0, str.indexOf("\t"));
							// For the line "Active\t0\textra", optionSetString is "Active" and
							// optionSetString2 is first "0\textra", then cut at its next tab to
							// "0". When the second field is empty, the string starts with a tab
							// and is left as is.
							String optionSetString2 = str.substring(str.indexOf("\t") + 1, str.length());
							if(optionSetString2.indexOf("\t") > 0)
								optionSetString2 = optionSetString2.substring(0, optionSetString2.indexOf("\t"));
							context.setOutput("OptionSetString", optionSetString);
							context.setOutput("OptionSetInt", optionSetString2);
							context.pushItem();
						}	
					}
				}
			}
		}
	}

	public String info() {
		StringBuffer buf = new StringBuffer();
	
	  	buf.append("<rsb:info                     desc='Executes a stored procedure.'>");
		buf.append("<input name='table'           desc='The name of the table being used.' required='true' />");
		buf.append("<input name='callerid'        desc='Caller Id.' />");
		buf.append("<output name='*'              desc='Entities may be returned with many values.' />");
	
		buf.append("</rsb:info>");
		return buf.toString();
	}
	
	/**
	 * Only buffers each described column; exec reads items after the describe call returns.
	 */
	public void fireItem(RSBItem item) throws RSBException {
		items.add(item);
	}
	
	private void setCommonOutputs(RSBItem item, RSBContext context) throws RSBException{
		// TableName comes from the Table input, so it is the same for every row.
		context.setOutput("TableName", context.getInput("Table"));
		context.setOutput("ColumnName", item.getAttr("ColumnName"));
		context.setOutput("APIColumnName", item.getAttr("InternalColumnName"));
		context.setOutput("DataType", item.getAttr("SystemDataType"));
		context.setOutput("DataSourceDataType", item.getAttr("DataSourceDataType"));
		context.setOutput("Description", item.getAttr("Description"));
		context.setOutput("IsReadOnly", item.getAttr("IsReadOnly"));
	}

}
