/*
 * Changes the state and status of a record by calling mscrmv2SetState. exec requires both
 * statecode and statuscode. When either code is not numeric, or V4 types are in use, it first
 * fetches the table's columns, and fireItem keeps the Values text of the statecode and statuscode
 * columns. Core uses those values to translate between labels and numeric codes before the codes
 * and entity set are placed on outputItem.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.QueryException;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBOperation;

//set the state and status code of the class instance
public class SetState extends Core implements RSBCallback, RSBOperation{
	private String stateCode = "";
	/**
	 * Option value text of the statecode column, filled by fireItem during the column lookup; it
	 * stays empty if no lookup ran.
	 */
	private String stateCodeValue = "";
	private String statusCode = "";
	private String statusCodeValue = "";

	public void exec(RSBContext c) throws RSBException {
		super.commonSetup(c, false);
		String internalTable = c.getInput("table");
		
		stateCode = c.getInput("statecode");
		statusCode = c.getInput("statuscode");
		if(StringUtils.isEmpty(stateCode) || StringUtils.isEmpty(statusCode))
			throw new QueryException("Both the StateCode and StatusCode are required to update the object's state.");
    	
    	// The lookup is skipped only when V4 types are off and both codes are already numeric,
    	// since then no translation needs the Values text.
    	if(useV4Types || !useV4Types && (!StringUtils.isDoubleValue(stateCode) || !StringUtils.isDoubleValue(statusCode)))
        	c.call("dynamicscrmadoGetTableColumns?query:table=" + internalTable, outputItem, this);  // get column metadata
    	
		// state holds the state form used to resolve a non-numeric status code.
		String state = stateCode;
		
		if(useV4Types){
			// With V4 types, a numeric state code is replaced by its display value while state
			// keeps the number. A label is resolved to a commit value in state only, and stateCode
			// is sent as given.
			if(StringUtils.isDoubleValue(stateCode)){
				stateCode = Core.getPropertyDisplayValue("state", stateCode, stateCodeValue);
			}
			else{
				state = Core.getPropertyCommitValue("StateCode", "state", stateCode, stateCodeValue, null);
			}
		}
		else if (!StringUtils.isDoubleValue(stateCode)){
			stateCode = Core.getPropertyCommitValue("StateCode", "state", stateCode, stateCodeValue, null);
			state = stateCode;
		}
		
		if(!StringUtils.isDoubleValue(statusCode))
			statusCode = Core.getPropertyCommitValue("StatusCode", "status", statusCode, statusCodeValue, state);
		
		outputItem.setAttr("statecode", stateCode);
		outputItem.setAttr("statuscode", statusCode);
		outputItem.setAttr("entityset", getTableName(internalTable));	
		c.call("mscrmv2SetState", outputItem);
	}
	
	public void fireItem(RSBItem item) throws RSBException 
	{		
		// Column names are compared case-insensitively, and other columns are ignored.
		if(item.getAttr("internalcolumnname").toLowerCase().equals("statecode"))
			stateCodeValue = item.getAttr("Values");
		else if(item.getAttr("internalcolumnname").toLowerCase().equals("statuscode"))
			statusCodeValue = item.getAttr("Values");
	}
	
	public String info() {
		StringBuffer b = new StringBuffer();

	    b.append("<rsb:info title='SetState'  description='Set state of entity.'>");
	    b.append("<input name='Table'         desc='The name of the table.' required='true' />");
	    b.append("<input name='Id'            desc='Name of the item being passed in.' required='true' />");
	    b.append("<input name='StateCode'     desc='StateCode.' />");
	    b.append("<input name='StatusCode'    desc='StatusCode.'/>");
	    b.append("<output name='Success'      desc='This field is true if the object was created, false otherwise.'/>");
	    b.append("</rsb:info>");
		return b.toString();
	}
}
