package LanveZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

public class ColumnMapper   {
	public List <Hashtable>rows;
	private List<String> columnNames = new ArrayList();
	private List<String> upperColumnNames = new ArrayList();
	protected SelectBuilder source;
	List<String> mappedNames = new ArrayList();
	protected String[] columns;
	public ColumnMapper(ColumnDefinition[] cs
			,Hashtable<String, List<RSBItem>> tables,SelectBuilder source,ConnectionContext context)
	throws Exception{
		this(cs,context);
		this.source = source;
		if(source instanceof SelectParser ){
			this.loadColumnInfo();
		}
		this.buildRows( tables, source);
	}
		public ColumnMapper(ColumnDefinition[] cs, List< RSBItem >items, ConnectionContext context)
		throws RSBException {
			this(cs,context);
			 
			this.buildFromItems(items);
		}
	 	public ColumnMapper(ColumnDefinition[] cs,ConnectionContext context
			)   {
			this.columns = new String[cs.length];
			int i = 0;
			for(ColumnDefinition c: cs){
				this.columns[i++] = c.name;
			}
			this.context = context;
		 
		}
	 	private void loadColumnInfo() throws Exception{
	 		if( CacheUtils.hasStarColumn((SelectParser )this.source) ){
	 			return;
	 		}
	 		for(int i=0;i<this.source.columns.size();i++){
	 			QueryExpr col = (QueryExpr)this.source.columns.get(i);
	 			 
	 			this.columnNames.add(col.alias);
	 			this.upperColumnNames.add(col.name.toUpperCase() );
	 		}
		} 
	 	private ConnectionContext context;
	 	 
		private void buildRows(Hashtable<String,List<RSBItem>  >items,SelectBuilder target )
		throws Exception{
			this.rows = new ArrayList();			 
			if( items.size() < 1){
				return;
			}
			for(int i=0;i<this.columns.length;i++ ){
				this.columns[i] = this.columns[i].toUpperCase();
			}
			if( target instanceof CacheQueryTarget){
				List l = (List )items.get(target.prefix.toLowerCase() );
				if (target.columns.size() > 0){
					for(QueryExpr c: (List<QueryExpr >)target.columns  ){
						for(RSBItem p:  (List<RSBItem> )l){
							String nm = p.getAttr("COLUMN_NAME");
							if (nm.equalsIgnoreCase(c.name)){
								this.addRow(nm,nm,columns, rows, p);
								break;
							}
						}
					}

				}
				else {
					// Without listed columns, only the key columns are added.
					for( RSBItem pk: (List <RSBItem >)l){

						if (ExpressionUtils.isTrue(pk.getAttr("ISKEY"))){

							String nm = pk.getAttr("COLUMN_NAME");
							addRow(nm,nm,columns, rows, pk);
						}
					}
				}
	 		}
			else if( target.columns.size() == 1 &&
					target.columns.get(0).name.equals("*")){
				for(RSBItem column : items.get(target.prefix.toLowerCase()) ){
					String nm = column.getAttr("COLUMN_NAME");
					this.addRow(nm,nm,columns, rows, column);
				}
			}
			else {
 				for(int i=0;i<this.columnNames.size();i++){
  					String columnName = this.columnNames.get(i);
 					String columnCaption = this.upperColumnNames.get(i);
 				FunctionEvaluator formula = null;
				if(context != null){
					formula = context.getParameterDef(columnName);
				}
				if( formula != null){
					Expression exp = formula.getFunction();
					String sz = "";
					if( context != null){
						sz = ""+context.getDefaultColumnSize();
					}
					else{
						sz = "2000";
					}
					String scale = "6";
					if( exp instanceof NumberExpression ){
						if( ((NumberExpression)exp).precision > 0)
							sz = "" + ((NumberExpression)exp).precision;
						if( ((NumberExpression)exp).scale >= 0)
						{

							scale = "" + ((NumberExpression)exp).scale;
						}
					}
					RSBItem item2 = CacheUtils.buildColumnItem(
							this.source.prefix,
					columnCaption,
					sz,
					this.rowCount,
					exp.dataType,
					false,
					false,
					null,
					"This column is automatically generated and maps to the formula " + exp.text,
					null,
					scale,
					false,
					null
							);
				this.addRow(columnName,columnCaption, columns, rows,
						item2);
				continue;
				}
				GroupByItem value = null;
				if(context != null){
					value = context.getConstantValue(columnName);
				}
				if(value == null){
					String tableName = target.prefix;
					int x = -1;
					if( (x=columnCaption.indexOf('.')) > -1){
						tableName = columnCaption.substring(0,x);
						// Resolve a table alias to its table name.
						Iterator entries = this.source.aliases.entrySet().iterator();
					     while( entries.hasNext() ) {
					          Map.Entry ent = (Map.Entry)entries.next();
			
					          if( ((String)ent.getValue()).equalsIgnoreCase( tableName ) ){
					        	  tableName = (String)ent.getKey();
					        	  break;
					          }
					     }
						columnCaption = columnCaption.substring(x+1);
					}
				  List <RSBItem >l2 = items.get(tableName.toLowerCase() );
 			if( l2 != null)
 			for(RSBItem column : l2 ){
			String nm = column.getAttr("COLUMN_NAME");
			if( nm.equalsIgnoreCase(columnCaption)){
				this.addRow(columnName,columnCaption, columns, rows, column);
					break;
				}				
			}
				}
				else{
					String dataType = "string";
					if( value.type == TokenType.Number){
						try{
								Integer.parseInt(value.text);
							dataType = "int";
						}
						catch(Exception e2){
							dataType = "double";
						}
					}
					else if( value.type == TokenType.Bool){
						dataType = "bool";
					}
					else{
						dataType = "string";
					}

					RSBItem item2 = CacheUtils.buildColumnItem(
							target.prefix,
							columnCaption,
							this.rowCount,
							dataType,  
							false,
							false,
							"This column ia automatically generated and maps to a constant.");
					this.addRow(columnName,columnCaption, columns, rows,item2);
				}	
					
 			}				
			}
 			this.rowCount = 0;
			for(QueryExpr col : target.columns ){
				String s= col.name;
				s = StringUtil.normalizeName(s);
				s = s.substring(s.indexOf('.') + 1); // mapped without its table, as above
				if(! this.mappedNames.contains(s.toUpperCase() ) & !s.equals("*")  ){
					throw ErrorFactory.create(400,
							"Column \"" + col.name + "\" doesn't exist." );
				}
			}
		}
		 
		private   void buildFromItems(List <RSBItem >items )
		throws RSBException
		{

			  this.rows = new ArrayList() ;
			if( items.size() < 1){
				return;
			}
			for(int i=0;i<this.columns.length;i++ ){
				this.columns[i] = this.columns[i].toUpperCase();
			}
			for(RSBItem s : items ){
				Hashtable row = new Hashtable();
				for(String Column : this.columns ){
					if(Column.equalsIgnoreCase("COLUMN_NAME")){
						row.put(Column.toUpperCase(),
							s.getAttr(Column));
					}
					else{
						String v = s.getAttr(Column);
						if(v != null){
							row.put(Column.toUpperCase(),v );
						}
					}
				}
				this.rows.add(row	);
			}
		}
		 
		
		
	int rowCount = 0;
	private void addRow(String name
	 ,String nameUpperCase
	 ,String[] Columns,
	List<Hashtable> Rows,RSBItem s)
	throws RSBException 
	{
		if(! this.mappedNames.contains(nameUpperCase.toUpperCase() ) ){
			this.mappedNames.add( nameUpperCase.toUpperCase() );
		}
		Hashtable row = new Hashtable();
		for(String Column : Columns ){
			if(Column.equalsIgnoreCase("COLUMN_NAME") || Column.equalsIgnoreCase("ColumnName")){
				row.put(Column,
					name);//this is mapped value
			}
			else{
				if( s.getAttr(Column) != null){
					row.put(Column, s.getAttr(Column));
				}
			}
		}
		Rows.add(row	);
		this.rowCount++;
	}
	protected String mapColumnName(String name){
		for(int i=0;i<this.columnNames.size();i++){
			if( this.columnNames.get(i).equalsIgnoreCase(name)){
				return this.upperColumnNames.get(i);
			}
		}
		return name;
	}
}
