/*
 * Builds the column descriptors for a parsed statement, all inside the constructor. It loads
 * column metadata for the main table and each named join, keyed by lower-case table name, and maps
 * lower-case aliases to table names. For a star select it takes every loaded column. For a
 * CacheQueryTarget it takes only primary keys. Otherwise it makes one wrapper per select
 * expression: formulas and constants get generated items, and plain names are looked up in the
 * loaded tables.
 */
package LanveZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import belvomex.dynamicscrm.RSBItem;

public class TableColumns {

	/**
	 * Keyed by lower-case table name. Loading a name a second time replaces the earlier list.
	 */
	private Hashtable<String,List<ColumnWrapper>> columnsByTable = new Hashtable<String,List<ColumnWrapper>>();
	/**
	 * Maps a lower-case alias to the table name as written.
	 */
	private Hashtable<String,String> aliases = new Hashtable<String,String>();
	private ConnectionContext dataProvider;
	private StringUtil schema; 

	private SelectBuilder table;

	public boolean readOnly; 
	/**
	 * In select order for explicit columns. For star and query targets it follows Hashtable key
	 * order, which is not fixed.
	 */
	public List<ColumnWrapper> columns = new ArrayList<ColumnWrapper>();
	
	public TableColumns(StringUtil schema, ConnectionContext dataProvider) throws Exception {
		this.schema = schema;
		this.table = schema.statement;
		this.dataProvider = dataProvider;
		buildColumns();
	}

	public List<ColumnWrapper> getTableColumns(String tableName) {
		// Table names are matched without regard to case. An unknown table gets a new empty list,
		// not null, while a known one returns the stored list itself.
		String key = tableName.toLowerCase(); 
		if (columnsByTable.containsKey(key)) {
			return columnsByTable.get(key);
		} else {
			return new ArrayList<ColumnWrapper>();
		}
	}

	public List<ColumnWrapper> getDefaultColumns() {
		return getTableColumns(getTableName()); 
	}

	public String getTableName(){
		return table.prefix;
	}

	public StringUtil getSchema(){
		return schema;
	}

	private void buildColumns() throws Exception {
		// first build a map from lower-case alias to table name
		for (Enumeration<String> e = table.aliases.keys(); e.hasMoreElements();) {
			String tableName = e.nextElement();
			String tableAlias = table.aliases.get(tableName); 
			// Pairs with an empty table name or alias are left out.
			if ((!StringUtils.isEmpty(tableName)) && (!StringUtils.isEmpty(tableAlias))) {
				aliases.put(tableAlias.toLowerCase(), tableName);
			}
		}

		loadTable(table.prefix); 
		if (table.joins.size() > 0) {
			for (Join join : table.joins) {
				if ((join.tableName != null) && (join.tableName.length() > 0)) {
					loadTable(join.tableName);
				}
			}
		}
		// readOnly is true only for a SelectParser with a star column.
		readOnly = (table instanceof SelectParser) && CacheUtils.hasStarColumn((SelectParser) table); 
		boolean isQueryTarget = (table instanceof CacheQueryTarget); 
		
		if ((readOnly) || (isQueryTarget)) {
			for (Enumeration<String> e = columnsByTable.keys(); e.hasMoreElements();) {
				String tableName = e.nextElement();
				for (ColumnWrapper column : columnsByTable.get(tableName)) {
					// For a query target only primary keys are kept, even when the select has a
					// star.
					if ((!isQueryTarget) || (column.isPrimaryKey())) {
						columns.add(column);
					}
				}
			}
		} else {
			//not * and not a query: add only the columns we want actual values from 
			int index = 0; 
			// index counts every expression, including skipped ones, so it stays equal to the
			// position in the select list.
			for (QueryExpr ci : table.columns) {
				ColumnWrapper column = null;
				if (ci.kind == ExpressionKind.Formula) {
					FunctionEvaluator fd = dataProvider.getParameterDef(ci.name);
					// A formula without a parameter definition leaves column null and is left out.
					if (fd != null) {
						Expression expression = fd.getFunction();
						String size = "2000"; 
						String numberOfDecimals = "6"; 
						boolean isPrimaryKey = false;
						
						// Numeric formulas override the 2000/6 defaults: precision 10 and scale 2
						// give "10" and "2". The primary-key flag comes from the column in the
						// first call argument, and resolveColumn throws if that column does not
						// exist.
						if (expression instanceof NumberExpression) {
							NumberExpression numberEx = (NumberExpression)expression;
							if (numberEx.precision > 0) { 
								size = numberEx.precision + "";
							}
							if (numberEx.scale >= 0) { 
								numberOfDecimals =  numberEx.scale + ""; 
							}
							
							ColumnWrapper column1 = resolveColumn((QueryExpr)fd.call.args.get(0)); 
							isPrimaryKey = column1.isPrimaryKey();
						} 
						
						RSBItem ain = CacheUtils.buildColumnItem(table.prefix, ci.name, size, index,
								expression.dataType, isPrimaryKey, false, null,
								"This column is automatically generated and maps to the formula " + expression.text, null, numberOfDecimals, false, null); 
						column = new ColumnWrapper(ain);
					}
				} else if (ci.kind == ExpressionKind.Constant) {

					GroupByItem value = ci.value;
					String type = "string";
					// Example: "42" gives int, while "3.5" and "3000000000" (past the int range)
					// fall to double.
					if (value.type == TokenType.Number) {
						try {
							Integer.parseInt(value.text);
							type = "int";
						} catch (Exception e) {
							type = "double";
						}
					} else if (value.type == TokenType.Bool) {	
						type = "bool";
					}

					RSBItem ain = CacheUtils.buildColumnItem(table.prefix, ci.name, index, type, 
							false, false, "This column ia automatically generated and maps to a constant.");
					column = new ColumnWrapper(ain);
				} else {
					// Plain names throw if no loaded table has the column.
					column = resolveColumn(ci);
				}
				if (column != null) {
					//add the column def onto the descriptor 
					column.column = ci; 
					columns.add(column);
				}
				index++; 
			}
			
		}
	}

	private void loadTable(String tableName) throws Exception {
		List<RSBItem> columnItems = dataProvider.getColumnItems(tableName);
		columnsByTable.put(tableName.toLowerCase(), toColumns(columnItems));
	}

	private static List<ColumnWrapper> toColumns(List<RSBItem> columnItems) {
		List<ColumnWrapper> columns = new ArrayList<ColumnWrapper>();
		for (RSBItem item : columnItems) {
			columns.add(new ColumnWrapper(item));
		}
		return columns;
	}

	/**
	 * Returns copy() of the first wrapper whose source name matches without regard to case, or
	 * null if none does.
	 */
	private ColumnWrapper findColumn(String name, List<ColumnWrapper> columns) {
		for (ColumnWrapper column : columns) {
			if (name.equalsIgnoreCase(column.getSourceName())) {
				return column.copy();
			}
		}
		return null;
	}

	/**
	 * For "o.Total" with alias o mapped to orders, "Total" is searched for in orders. When that
	 * fails or there is no dot, every loaded table is searched for the full name, dot included. If
	 * nothing matches, an exception is thrown.
	 */
	private ColumnWrapper resolveColumn(QueryExpr ci) throws Exception {
		String name = ci.name;
		int pos = name.indexOf("."); 
		if (pos > -1) {
			String prefix = name.substring(0, pos).toLowerCase();
			String actualName = name.substring(pos + 1);
			if (aliases.containsKey(prefix.toLowerCase())) {
				prefix = aliases.get(prefix).toLowerCase();
			}
			if (columnsByTable.containsKey(prefix)) {
				ColumnWrapper column = findColumn(actualName, columnsByTable.get(prefix));
				if (column != null) {
					return column; 
				}
			}
		}
		for (Enumeration<String> e = columnsByTable.keys(); e.hasMoreElements();) {
			String tableName = e.nextElement().toLowerCase(); 
			if (columnsByTable.containsKey(tableName)) {
				ColumnWrapper column = findColumn(name, columnsByTable.get(tableName));
				if (column != null) {
					return column;
				}
			}
		}			
		throw new Exception("The column [" + name + "] does not exist.");

	}

}
