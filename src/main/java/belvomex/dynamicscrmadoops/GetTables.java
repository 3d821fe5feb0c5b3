package belvomex.dynamicscrmadoops;

import LanveZa.GetTablesOperation;

//get the entities of the microsoft dynamics crm system
public class GetTables extends GetTablesOperation {
	
}
