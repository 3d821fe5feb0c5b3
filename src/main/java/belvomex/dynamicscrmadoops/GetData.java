package belvomex.dynamicscrmadoops;

import LanveZa.GetDataOperation;

//get data from the microsoft dynamics crm
public class GetData extends GetDataOperation {
	
}
