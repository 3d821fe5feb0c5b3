package belvomex.dynamicscrmadoops;

import LanveZa.GetTableColumnsOperation;

//get the attributes of an entity
public class GetTableColumns extends GetTableColumnsOperation {
	
}
