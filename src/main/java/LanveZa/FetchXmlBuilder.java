/*
 * Turns a parsed query held in a QueryContext into text fragments that getAttr returns by
 * attribute name. These include comma lists of internal column names, a SOAP criteria block for
 * the WHERE clause, FetchXML attribute, order and filter elements for the main and joined tables,
 * join type and key fields, and an aggregate flag. resolveAttr dispatches on the name, and each
 * branch matches query names against RSBItem metadata (ColumnName, internalcolumnname,
 * originalname, datasourcedatatype), then rewrites them with stripTypeSuffix. WHERE trees are
 * walked recursively: appendSoapFilter builds the SOAP form and appendFetchFilter builds the
 * FetchXML form. The aliasMap field keeps the aliases last assigned by a branch and is read by
 * mapQualifiedName and pruneJoinConditions. Some branches also change the query in place.
 */
package LanveZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBUtils;
import belvomex.dynamicscrmadoops.Connection;
import belvomex.dynamicscrmadoops.Core;

///<summary>
/// Converts a parsed query into FetchXML and SOAP query criteria fragments.
///</summary>
public class FetchXmlBuilder extends BaseAttrProvider 
{

	/**
	 * Attribute names answered by resolveAttr. Only the first three are added in listAttrs, but
	 * FETCH_XML_ATTR, the join names and AGGREGATE_ATTR resolve too, as does the literal
	 * "JOIN_QUERY".
	 */
	private static String ORDER_BY_ATTR = "MSCRMOrderBy";
	private static String SELECT_ATTR = "MSCRMSelect";
	private static String QUERY_ATTR = "MSCRMQuery";
	private static String FETCH_XML_ATTR = "FetchXML";

	private static String JOIN_TYPE_ATTR = "JoinType";
	private static String JOIN_CRITERIA_LEFT_ATTR = "JOIN_CRITERIA_LEFT";
	private static String JOIN_CRITERIA_RIGHT_ATTR = "JOIN_CRITERIA_RIGHT";

	private static String AGGREGATE_ATTR = "AGGREGATE";

	/**
	 * Holds the select's alias table. get(key) yields an entity name, while findAliasKey searches
	 * it the other way, from value to key. It is overwritten by the FetchXML, JOIN_QUERY and
	 * join-criteria branches, and alias mapping uses whatever was stored last.
	 */
	private Hashtable<String, String> aliasMap;

	@Override
	public List<String> listAttrs() {
		// Both local variables refer to the same list returned by the base class, so the three
		// names are appended to that list in place; it must be mutable.
		List<String> tempVar = super.listAttrs();
		List<String> tempVar2 = tempVar;
		tempVar2.add(ORDER_BY_ATTR);
		tempVar2.add(SELECT_ATTR);
		tempVar2.add(QUERY_ATTR);
		return tempVar;
	}

	@Override
	public String getAttr(String name, QueryContext ctx) throws RSBException {
		// A null or empty result defers to the base provider. This covers names resolveAttr does
		// not know, which come back as "", and also branches that legitimately produced nothing,
		// such as a JOIN_TYPE with no joins.
		String result = resolveAttr(name, ctx);
		if (result == null || result.length() <= 0) {
			result = super.getAttr(name, ctx);
		}
		return result;
	}

	/**
	 * Every exception raised inside, including the QueryExceptions thrown by the branches
	 * themselves, is rewrapped at the end, so callers only ever see a QueryException carrying the
	 * message text.
	 */
	private String resolveAttr(String name, QueryContext ctx) throws RSBException {
		try {
			// A filtered column list, when present, replaces the full metadata list for every
			// branch that matches names against items.
			List<RSBItem> items = ctx.columns;
			if (ctx.filteredColumns != null) {
				items = ctx.filteredColumns;
			}
			// SELECT yields a comma list of originalname values for the selected columns, in
			// select order. A column whose metadata has no datasourcedatatype adds nothing, but it
			// still ends the search for that column.
			if (name.equalsIgnoreCase(SELECT_ATTR)) {
				String result = "";
				if (ctx.query != null && ctx.query.getSelect() != null && ctx.query.getSelect().columns != null) {
					List<QueryExpr> columns = ctx.query.getSelect().columns;
					for (QueryExpr column : columns) {
						for (RSBItem item : items) {
							// The first item whose ColumnName matches case-insensitively wins,
							// because of the break after it.
							if (item.getAttr("ColumnName") != null && ArrayUtils.equalsIgnoreCase(item.getAttr("ColumnName"), column.name)) {
								if (!StringUtils.isEmpty(item.getAttr("datasourcedatatype"))) {
									// originalname and datasourcedatatype are parallel comma
									// lists, so a combined column contributes one name per part
									// and types[i] must exist for each name. For example,
									// "ownerid_id" with type "lookup" becomes "ownerid".
									String[] types = StringUtils.splitTrimmed(item.getAttr("datasourcedatatype"), Core.commaSeparator);
									String[] internalnames = StringUtils.splitTrimmed(item.getAttr("originalname"), Core.commaSeparator);
									for (int i = 0; i < internalnames.length; i++) {
										if (result != "") {
											result = result + ",";
										}
										result = result + stripTypeSuffix(internalnames[i], types[i]);
									}
								}
								break;
							}
						}
					}
				}
				return result;
			}
			else if (name.equalsIgnoreCase(ORDER_BY_ATTR)) {
				// ORDER BY yields the same kind of list as SELECT, with the direction appended to
				// every part. For example, a two-part column sorted DESC gives "a desc,b desc". A
				// sort item with no direction set gets no suffix.
				String result = "";
				if (ctx.query.statement != null && ctx.query.statement.orderBy != null) {
					for (OrderByItem item : ctx.query.statement.orderBy) {
						for (RSBItem i : items) {
							if (i.getAttr("ColumnName") != null && ArrayUtils.equalsIgnoreCase(i.getAttr("ColumnName"), item.column)) {
								if (!StringUtils.isEmpty(i.getAttr("datasourcedatatype"))) {
									String[] types = StringUtils.splitTrimmed(i.getAttr("datasourcedatatype"), Core.commaSeparator);
									String[] internalnames = StringUtils.splitTrimmed(i.getAttr("originalname"), Core.commaSeparator);
									String order = "";
									if (item.order == SortOrder.Desc) { order = " desc"; }
									if (item.order == SortOrder.Asc) { order = " asc"; }
									for (int j = 0; j < internalnames.length; j++) {
										if (result != "") {
											result = result + ",";
										}
										result = result + stripTypeSuffix(internalnames[j], types[j]) + order;
									}
								}
								break;
							}
						}
					}
				}
				return result;
			}
			else if (name.equalsIgnoreCase(QUERY_ATTR)) {
				// QUERY builds the SOAP Criteria XML for the WHERE clause. It only applies to
				// SelectParser statements that have a WHERE clause; anything else returns "" and
				// so falls back to the base provider.
				StringBuilder result = new StringBuilder();
				if (ctx.query.statement instanceof SelectParser && ctx.query.statement.where != null) {
					boolean isCrm40 = false;
					// Picklist label resolution is on unless the connection property says
					// otherwise.
					boolean resolvePicklist = StringUtils.parseBooleanOr(ctx.connection.getProperty(Connection.PICKLIST_NAME_OPTION), true);
					String crmVersion = ctx.connection.getProperty(Connection.CRM_VERSION_KEY).replace(" ", "");
					boolean crm40Services = StringUtils.parseBooleanOr(ctx.connection.getProperty("crm4.0services"), false);
					// && binds tighter than ||, so the services flag only matters for the 2011
					// version. The older schema is chosen for an empty version, either 4.0
					// variant, or 2011 with crm4.0services=true.
					if (StringUtils.isEmpty(crmVersion) || crmVersion.equalsIgnoreCase(Connection.CRM_VERSION_4_0) || crmVersion.equalsIgnoreCase(Connection.CRM_VERSION_4_0_IFD) || crmVersion.equalsIgnoreCase(Connection.CRM_VERSION_2011) && crm40Services) {
						isCrm40 = true;
					}
					// The WHERE tree is emitted as the root Criteria element, and select aliases
					// are resolved against the select columns.
					appendSoapFilter(ctx.query.statement.where, result, ctx.parameters, items, ctx.query.getSelect().columns, true, isCrm40, resolvePicklist);
					return result.toString();
				}
				return "";
			}
			else if (name.equalsIgnoreCase(FETCH_XML_ATTR)) {
				// FETCH_XML output is the attribute elements, then the order elements, then one
				// filter element, all for the main table; joined tables are handled by JOIN_QUERY.
				String result = "";
				String filter = "";
				String orderby = "";
				StringBuilder columns = new StringBuilder();
				StringBuilder conditions = new StringBuilder();
				boolean aggregation = false;
				boolean isCrm40 = false;
				int aggCount = 0;
				// Only functions the registry knows as aggregates count. Other function calls
				// leave aggregation off.
				if (ctx.query.getSelect().columns != null) {
					List<QueryExpr> columns2 = ctx.query.getSelect().columns;

					for (QueryExpr column : columns2) {
						if (column instanceof AggregateExpr && ctx.connection.functionRegistry.isAggregate((AggregateExpr)column)) {
							aggregation = true;
							aggCount++;
						}
					}
				}
				// isJoin is resolved through this class's getAttr, so it comes from the base
				// provider.
				if (aggregation && StringUtils.parseBooleanOr(getAttr("isJoin", ctx),false)) {
					throw new QueryException("Aggregate functions cannot work with JOIN.");
				}

				// Unlike the QUERY branch, only the two 4.0 version strings select the older rules
				// here; an empty version or the services flag does not.
				if (ctx.connection.getProperty(Connection.CRM_VERSION_KEY).toLowerCase().replace(" ", "").equals(Connection.CRM_VERSION_4_0.toLowerCase()) || ctx.connection.getProperty(Connection.CRM_VERSION_KEY).toLowerCase().replace(" ", "").equals(Connection.CRM_VERSION_4_0_IFD.toLowerCase())) {
					isCrm40 = true;
				}

				// With the older rules an aggregate query may hold at most one aggregate and no
				// GROUP BY.
				if (isCrm40 && aggregation) {
					if (ctx.query.statement.groupBy != null && ctx.query.statement.groupBy.size() > 0) {
						throw new QueryException("GROUP BY in the query is not supported by CRM 4.0.");
					}
					if (aggCount > 1) {
						throw new QueryException("CRM 4.0 does not support more than one aggregate function.");
					}
				}

				// the columns take the selected group-by items off the list; the next page builds the query again
				ArrayList<GroupByItem> groupBy = ctx.query.statement.groupBy == null ? null : new ArrayList<GroupByItem>(ctx.query.statement.groupBy);
				// star acts as an out-parameter. Once appendColumn emits all-attributes, the
				// remaining select columns are not emitted, since all-attributes already covers
				// the main table.
				if (ctx.query.getSelect().columns != null) {
					boolean[] star = new boolean[1];
					List<QueryExpr> columns3 = ctx.query.getSelect().columns;
					for (QueryExpr column : columns3) {
						appendColumn(column, ctx, columns, items, isCrm40, aggregation, star);
						if (star[0]) {
							break;
						}
					}
				}

				boolean resolvePicklist = StringUtils.parseBooleanOr(ctx.connection.getProperty(Connection.PICKLIST_NAME_OPTION), true);

				// The WHERE conditions are filtered down to the main table: qualified columns must
				// start with the entity mapped from the prefix alias, or with the prefix itself
				// when no alias entry exists.
				if (ctx.query != null && ctx.query.getSelect() != null && ctx.query.getSelect().where != null) {
					aliasMap = ctx.query.getSelect().aliases;
					String aliasMapEntity = aliasMap.get(ctx.query.statement.prefix);
					if (StringUtils.isEmpty(aliasMapEntity)) {
						aliasMapEntity = ctx.query.statement.prefix;
					}
					appendFetchFilter(ctx.query.getSelect().where, conditions, ctx.parameters, items, ctx.query.getSelect().columns, "    ", resolvePicklist, aliasMapEntity);

					// The outer filter wrapper is added only when some condition was written, so a
					// WHERE that touches only joined columns adds no empty filter.
					if (conditions.length() > 0) {
						filter = filter + "    <filter>\r\n";
						filter = filter + conditions.toString();
						filter = filter + "    </filter>\r\n";
					}
				}

				// A sort column is used when the query has no joins or the column is qualified
				// with the main table. For example, with prefix "account", "account.name DESC"
				// gives attribute "name" descending="true". With aggregation the order refers to
				// the alias instead, which appendColumn sets equal to the group-by name.
				if (ctx.query.statement != null && ctx.query.statement.orderBy != null) {
					for (OrderByItem item : ctx.query.statement.orderBy) {
						String fieldName = item.column.toLowerCase();
						String tableName = ctx.query.statement.prefix.toLowerCase();

						if (ctx.query.statement.joins == null || ctx.query.statement.joins.size() == 0 || fieldName.startsWith(tableName + ".")) {
							if (fieldName.startsWith(tableName + ".")) {
								fieldName = StringUtils.replaceAllLiteral(fieldName, tableName + ".", "");
							}

							for (RSBItem i : items) {
								if (i.getAttr("ColumnName") != null && ArrayUtils.equalsIgnoreCase(i.getAttr("ColumnName"), fieldName)) {
									String[] names = StringUtils.splitTrimmed(i.getAttr("internalcolumnname"), Core.commaSeparator);
									String[] types = StringUtils.splitTrimmed(i.getAttr("datasourcedatatype"), Core.commaSeparator);

									// Every part of a combined column is ordered, and each part
									// takes the type of the first part, types[0].
									for (int j = 0; j < names.length; j++) {
										if (aggregation) {
											orderby = orderby + StringUtils.formatMessage("    <order alias=\"{0}\" descending=\"{1}\"/>\r\n",
												new String[]{stripTypeSuffix(names[j], types[0]), (item.order == SortOrder.Desc ? "true" : "false")});
										}
										else {
											orderby = orderby + StringUtils.formatMessage("    <order attribute=\"{0}\" descending=\"{1}\"/>\r\n",
												new String[]{stripTypeSuffix(names[j], types[0]), (item.order == SortOrder.Desc ? "true" : "false")});
										}
									}
									break;
								}
							}
						}
					}
				}

				// Only GROUP BY items not already consumed by appendColumn remain here. These are
				// unselected group columns, emitted with alias equal to their lowercased,
				// XML-escaped text.
				if (ctx.query.statement != null && ctx.query.statement.groupBy != null) {
					for (GroupByItem item : ctx.query.statement.groupBy) {
						columns.append(StringUtils.formatMessage("    <attribute name=\"{0}\" alias=\"{0}\" groupby=\"true\"/>\r\n", new String[]{StringUtils.escapeXml(item.text.toLowerCase())}));
					}
				}

				result = columns.toString() + orderby + filter;
				// This restores the copy taken before appendColumn removed items, so a later call
				// for the next page sees the full GROUP BY list again.
				ctx.query.statement.groupBy = groupBy;
				return result;
			}
			else if (name.equalsIgnoreCase("JOIN_QUERY")) {
				// JOIN_QUERY builds the attribute, filter and order elements for the joined
				// tables. It first checks each ON clause, which must be a ComparisonCriteria or
				// the cast fails.
				String result = "";
				String filter = "";
				String orderby = "";

				if (ctx.query.statement != null && ctx.query.statement.joins != null) {
					for (Join join : ctx.query.statement.joins) {
						ComparisonCriteria joinCriteria = (ComparisonCriteria)join.criteria;
						String criteriaLeft = mapQualifiedName(joinCriteria.left.text).toLowerCase();
						String criteriaRight = mapQualifiedName(joinCriteria.right.text).toLowerCase();
						String left_table = ctx.query.statement.prefix.toLowerCase();
						String right_table = join.tableName.toLowerCase();

						String joinTable = "";
						String leftTable = "";

						// Either side of the ON clause may name the joined table. For example,
						// with prefix "account" and join table "contact", "contact.parentid =
						// account.accountid" gives joinTable "parentid" and leftTable "accountid".
						// If neither orientation matches, both stay "".
						if (criteriaLeft.startsWith(right_table + ".") && criteriaRight.startsWith(left_table + ".")) {
							joinTable = criteriaLeft.replace(right_table + ".", "");
							leftTable = criteriaRight.replace(left_table + ".", "");
						}
						else if (criteriaRight.startsWith(right_table + ".") && criteriaLeft.startsWith(left_table + ".")) {
							joinTable = criteriaRight.replace(right_table + ".", "");
							leftTable = criteriaLeft.replace(left_table + ".", "");
						}

						// tableColumns is keyed by lowercased table name, and each key column must
						// exist in its table's metadata or the query is rejected.
						List<RSBItem> joinItems = ctx.tableColumns.get(right_table);
						boolean found = false;
						for (RSBItem item : joinItems) {
							if (item.getAttr("ColumnName") != null && ArrayUtils.equalsIgnoreCase(item.getAttr("ColumnName"), joinTable)) {
								found = true;
								break;
							}
						}
						if (!found) {
							throw new QueryException("The column " + joinTable + " does not belong to the table " + right_table + ".");
						}

						found = false;
						joinItems = ctx.tableColumns.get(left_table);
						for (RSBItem item : joinItems) {
							if (item.getAttr("ColumnName") != null && ArrayUtils.equalsIgnoreCase(item.getAttr("ColumnName"), leftTable)) {
								found = true;
								break;
							}
						}
						if (!found) {
							throw new QueryException("The column " + leftTable + " does not belong to the table " + left_table + ".");
						}
					}
				}

				StringBuilder conditions = new StringBuilder();

				if (ctx.query.statement != null && ctx.query.statement.joins != null) {
					for (Join join : ctx.query.statement.joins) {
						List<RSBItem> joinItems = ctx.tableColumns.get(join.tableName.toLowerCase());

						// A lone * in the select list takes every attribute of each joined table.
						// These elements use a deeper indent than those of the main table.
						if (ctx.query.getSelect().columns.size() == 1 && "*".equals(ctx.query.getSelect().columns.get(0).name)) {
							result = result + "      <all-attributes/>\r\n";
						}
						else {
							List<QueryExpr> columns = ctx.query.getSelect().columns;
							for (QueryExpr column : columns) {
								if (column instanceof AggregateExpr) {
									//don't process aggregates
									continue;
								}
								// Only non-aggregate columns qualified with this join's table are
								// emitted. "contact.*" gives all-attributes, and for any other
								// name every matching metadata item adds one attribute per
								// internal name part.
								String fieldName = mapQualifiedName(column.name).toLowerCase();
								if (!fieldName.startsWith(join.tableName.toLowerCase() + ".")) {
									continue;
								}
								fieldName = StringUtils.splitTrimmed(fieldName, ".")[1];
								if (fieldName.equals("*")) {
									result = result + "      <all-attributes/>\r\n";
								}
								else {
									for (RSBItem item : joinItems) {
										if (item.getAttr("ColumnName") != null && ArrayUtils.equalsIgnoreCase(item.getAttr("ColumnName"), fieldName)) {
											String[] names = StringUtils.splitTrimmed(item.getAttr("internalcolumnname"), Core.commaSeparator);
											String[] types = StringUtils.splitTrimmed(item.getAttr("datasourcedatatype"), Core.commaSeparator);

											for (int j = 0; j < names.length; j++) {
												result = result + StringUtils.formatMessage("      <attribute name=\"{0}\"/>\r\n", new String[]{stripTypeSuffix(names[j], types[j])});
											}
										}
									}
								}
							}
						}
					}
				}

				boolean resolvePicklist = StringUtils.parseBooleanOr(ctx.connection.getProperty(Connection.PICKLIST_NAME_OPTION), true);

				// One WHERE tree serves all tables. For each join, equalities that link two known
				// tables are moved onto the Join as its criteria.
				if (ctx.query != null && ctx.query.getSelect() != null && ctx.query.getSelect().where != null && ctx.query.statement.joins != null) {
					for (Join join : ctx.query.statement.joins) {
						String right_table = join.tableName.toLowerCase();
						List<RSBItem> joinItems = ctx.tableColumns.get(right_table);

						aliasMap = ctx.query.getSelect().aliases;
						String aliasMapEntity = aliasMap.get(join.tableName);
						if (StringUtils.isEmpty(aliasMapEntity)) {
							aliasMapEntity = join.tableName;
						}

						// The pruned tree is written back to the select. Later calls then see the
						// WHERE without the join equality, and conditions not qualified with this
						// join's alias are skipped by appendFetchFilter.
						ctx.query.getSelect().where = pruneJoinConditions(ctx.query.getSelect().where, ctx.tableColumns, ctx.query.getSelect().joins);
						appendFetchFilter(ctx.query.getSelect().where, conditions, ctx.parameters, joinItems, ctx.query.getSelect().columns, "    ", resolvePicklist, aliasMapEntity);

						if (conditions.length() > 0) {
							filter = filter + "    <filter>\r\n";
							filter = filter + conditions.toString();
							filter = filter + "    </filter>\r\n";
						}
					}
				}

				// Only sort columns qualified with the joined table's name are emitted for it,
				// always as attribute orders.
				if (ctx.query.statement != null && ctx.query.statement.orderBy != null) {
					for (Join join : ctx.query.statement.joins) {
						List<OrderByItem> items2 = ctx.query.statement.orderBy;
						List<RSBItem> joinItems = ctx.tableColumns.get(join.tableName.toLowerCase());

						for (OrderByItem item : items2) {
							String fieldName = item.column.toLowerCase();
							String tableName = join.tableName.toLowerCase();

							if (ctx.query.statement.joins == null || fieldName.startsWith(tableName + ".")) {
								if (fieldName.startsWith(tableName + ".")) {
									fieldName = StringUtils.replaceAllLiteral(fieldName, tableName + ".", "");
								}

								for (RSBItem i : joinItems) {
									if (i.getAttr("ColumnName") != null && ArrayUtils.equalsIgnoreCase(i.getAttr("ColumnName"), fieldName)) {
										String[] names = StringUtils.splitTrimmed(i.getAttr("internalcolumnname"), Core.commaSeparator);
										String[] types = StringUtils.splitTrimmed(i.getAttr("datasourcedatatype"), Core.commaSeparator);

										for (int j = 0; j < names.length; j++) {
											orderby = orderby + StringUtils.formatMessage("    <order attribute=\"{0}\" descending=\"{1}\"/>\r\n",
												new String[]{stripTypeSuffix(names[j], types[0]), (item.order == SortOrder.Desc ? "true" : "false")});
										}
										break;
									}
								}
							}
						}
					}
				}

				// The join fragment orders its parts as attributes, then filter, then order, which
				// differs from the FETCH_XML order.
				result = result + filter + orderby;

				return result;
			}
			else if (name.equalsIgnoreCase(JOIN_TYPE_ATTR)) {
				// More than one join is rejected. With exactly one join its type string is
				// returned, and with none "" is returned, which sends getAttr to the base
				// provider.
				if (ctx.query.statement != null) {
					if (ctx.query.statement.joins.size() > 1) {
						throw new QueryException("The current version does not support more than two tables in a JOIN.");
					}
					else if (ctx.query.statement.joins.size() == 1) {
						return ctx.query.getSelect().joins.get(0).type;
					}
				}
				return "";
			}
			else if (name.equalsIgnoreCase(JOIN_CRITERIA_LEFT_ATTR)) {
				// At least one join must exist. When the join has no ON criteria yet, pruning runs
				// only for its side effect of binding a WHERE equality such as "a.x = b.y" to the
				// join; the pruned tree is discarded here, so the WHERE is left unchanged.
				Join join = ctx.query.getSelect().joins.get(0);

				aliasMap = ctx.query.getSelect().aliases;

				if (join.criteria == null) {
					pruneJoinConditions(ctx.query.getSelect().where, ctx.tableColumns, ctx.query.getSelect().joins);
				}

				// The left operand is mapped through the aliases and reshaped by toFieldName. With
				// no criteria found, "" defers to the base provider.
				if (join.criteria != null) {
					return toFieldName(((ComparisonCriteria)join.criteria).left.text);
				}
				else {
					return "";
				}
			}
			else if (name.equalsIgnoreCase(JOIN_CRITERIA_RIGHT_ATTR)) {
				// Same as the left branch, but for the right operand of the bound join condition.
				Join join = ctx.query.getSelect().joins.get(0);

				aliasMap = ctx.query.getSelect().aliases;

				if (join.criteria == null) {
					pruneJoinConditions(ctx.query.getSelect().where, ctx.tableColumns, ctx.query.getSelect().joins);
				}

				if (join.criteria != null) {
					return toFieldName(((ComparisonCriteria)join.criteria).right.text);
				}
				else {
					return "";
				}
			}
			else if (name.equalsIgnoreCase(AGGREGATE_ATTR)) {
				// Yields aggregate="true" when any select column contains a registered aggregate,
				// including one nested inside another function.
				if (ctx.query.getSelect().columns != null) {
					List<QueryExpr> columns = ctx.query.getSelect().columns;

					for (QueryExpr column : columns) {
						if (hasAggregate(column, ctx)) {
							return "aggregate=\"true\"";
						}
					}
				}
				return "";
			}

			return "";
		}
		catch (Exception ex) {
			// StringUtils.getExceptionMessage supplies the text for the new exception; the
			// original exception object is not attached.
			throw new QueryException(StringUtils.getExceptionMessage(ex));
		}
	}

	/**
	 * Recursion only descends into function calls that are not registered aggregates. A
	 * non-function expression always answers false.
	 */
	private boolean hasAggregate(QueryExpr column, QueryContext ctx) throws RSBException {
		if (column instanceof AggregateExpr) {
			AggregateExpr agg = (AggregateExpr)column;
			if (ctx.connection.functionRegistry.isAggregate(agg)) {
				return true;
			}
			else {
				List<QueryExpr> columns = agg.getChildren();
				for (QueryExpr parameter : columns) {
					if (hasAggregate(parameter, ctx)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Writes the attribute element or elements for one select column into builder. Names qualified
	 * with another table return without output, because JOIN_QUERY emits those.
	 */
	private void appendColumn(QueryExpr column, QueryContext ctx, StringBuilder builder, List<RSBItem> items, boolean isCrm40, boolean aggregation, boolean[] star) throws RSBException {
		String originalField = mapQualifiedName(column.name).toLowerCase();
		String fieldName = originalField;
		boolean countStar = false;

		// For a registered aggregate, the emitted field is its single argument. COUNT sets
		// countStar so that COUNT(*) is mapped to the key column instead of all-attributes.
		if (column instanceof AggregateExpr) {
			AggregateExpr agg = (AggregateExpr)column;
			if (ctx.connection.functionRegistry.isAggregate(agg)) {
				if (agg.args.size() != 1) {
					throw new QueryException("The count of the parameters must be 1.");
				}
				originalField = ((QueryExpr)agg.args.get(0)).name.toLowerCase();
				fieldName = originalField;
				String aggFunction = agg.name.toLowerCase();
				if (aggFunction.equals("count")) {
					countStar = true;
				}
				if (aggFunction.equals("count_distinct") && fieldName.equals("*")) {
					throw new QueryException("* is invalid for the COUNT_DISTINCT function.");
				}
				// With the older rules only COUNT and COUNT_DISTINCT are accepted.
				if (isCrm40 && !aggFunction.equals("count") && !aggFunction.equals("count_distinct")) {
					throw new QueryException("The aggregate function " + aggFunction + " used in the query is not supported by CRM 4.0.");
				}
			}
			else {
				// A non-aggregate function contributes the columns of its arguments. It then
				// continues with its own name, which emits nothing unless a metadata item carries
				// that ColumnName.
				List<QueryExpr> columns = agg.getChildren();
				for (QueryExpr param : columns)
				{
					appendColumn(param, ctx, builder, items, isCrm40, aggregation, star);
				}
			}
		}

		// The qualifier must be the main table's prefix. For example, with prefix "account",
		// "account.name" becomes "name", while "contact.name" is skipped here.
		if (originalField.contains(".")) {
			//check to make sure the table is primary only
			if (!originalField.startsWith(ctx.query.statement.prefix.toLowerCase() + ".")) {
				return;
			}
			else {
				fieldName = StringUtils.splitTrimmed(originalField, ".")[1];
			}
		}

		// A plain * takes every attribute and tells the caller to stop.
		if (fieldName.equals("*") && !countStar) {
			builder.append("    <all-attributes/>\r\n");
			star[0] = true;
			return;
		}

		for (RSBItem i : items) {
			String[] names = null;
			String[] types = null;

			// For COUNT(*), the first item flagged ISKEY supplies the counted column.
			if (fieldName.equals("*") && StringUtils.parseBooleanOr(i.getAttr("ISKEY"),false) && countStar) {
				names = StringUtils.splitTrimmed(i.getAttr("internalcolumnname"), Core.commaSeparator);
				types = StringUtils.splitTrimmed(i.getAttr("datasourcedatatype"), Core.commaSeparator);
			}
			else if (i.getAttr("ColumnName") != null && ArrayUtils.equalsIgnoreCase(i.getAttr("ColumnName"), fieldName)) {
				names = StringUtils.splitTrimmed(i.getAttr("internalcolumnname"), Core.commaSeparator);
				types = StringUtils.splitTrimmed(i.getAttr("datasourcedatatype"), Core.commaSeparator);
			}

			// Each internal name part becomes its own attribute, paired with the type at the same
			// index. The loop then ends at the first matching item.
			if (names != null && types != null)
			{
				for (int j = 0; j < names.length; j++) {
					if (column instanceof AggregateExpr) {
						String aggName = column.name.toLowerCase();
						String distinct = "";
						// COUNT_DISTINCT maps to the countcolumn aggregate with distinct set. For
						// example, COUNT_DISTINCT(name) AS n gives name="name" alias="n"
						// aggregate="countcolumn" distinct="true". Other aggregate names pass
						// through lowercased, and the alias must be set.
						if (aggName.equals("count_distinct")) {
							aggName = "countcolumn";
							distinct = "distinct=\"true\"";
						}
						String aggAlias = column.alias;
						builder.append(StringUtils.formatMessage("    <attribute name=\"{0}\" alias=\"{1}\" aggregate=\"{2}\" {3}/>\r\n", new String[]{stripTypeSuffix(names[j], types[j]), aggAlias.toLowerCase(), aggName, distinct}));
					}
					else {
						// In an aggregate query a plain column must be in GROUP BY. Removing the
						// matched item stops the later GROUP BY loop in FETCH_XML from emitting it
						// twice, and the break right after the removal keeps the loop from
						// touching the changed list.
						if (aggregation) {
							boolean found = false;
							if (ctx.query.statement != null && ctx.query.statement.groupBy != null) {
								for (GroupByItem item : ctx.query.statement.groupBy) {
									if (item.text.equalsIgnoreCase(column.name)) {
										found = true;
										ctx.query.statement.groupBy.remove(item);
										break;
									}
								}
							}

							if (found) {
								builder.append(StringUtils.formatMessage("    <attribute name=\"{0}\" alias=\"{0}\" groupby=\"true\"/>\r\n", new String[]{stripTypeSuffix(names[j], types[j])}));
							}
							else {
								throw new QueryException("The column " + column.name + " should belong to the group when using aggregate functions.");
							}
						}
						else {
							builder.append(StringUtils.formatMessage("    <attribute name=\"{0}\" />\r\n", new String[]{stripTypeSuffix(names[j], types[j])}));
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Turns a join operand into the field form returned for join criteria. For example,
	 * "account.primarycontact_id" gives "account.primarycontact", and "contact.id" gives
	 * "contact.contactid".
	 */
	private String toFieldName(String name)
	{
		String result = mapQualifiedName(name.toLowerCase());

		if (result.endsWith("_id"))
		{
			result = StringUtils.replaceAllLiteral(result, "_id", "");
		}
		if (result.endsWith(".id"))
		{
			String[] resultParts = StringUtils.splitTrimmed(result, ".");
			result = (resultParts[0] + "." + resultParts[0] + "id");
		}
		return result;
	}

	/**
	 * Only a name with a dot after its first character is rewritten. Its last two parts are kept
	 * and the qualifier is passed through findAliasKey, so "x.a.name" becomes "<key for a>.name".
	 * Other names return unchanged.
	 */
	private String mapQualifiedName(String name)
	{
		if (name.indexOf('.') > 0)
		{
			String[] nameParts = StringUtils.splitTrimmed(name, ".");
			String aliasName = nameParts[nameParts.length - 2];
			String fieldName = nameParts[nameParts.length - 1];

			aliasName = findAliasKey(aliasName, aliasMap);
			return (aliasName + "." + fieldName);
		}
		else
		{
			return name;
		}
	}

	/**
	 * Writes one SOAP condition for a comparison. IN, BETWEEN and the starts/ends operators have
	 * no mapping here and leave the operator text empty.
	 */
	private void appendSoapCondition(ComparisonCriteria comparison, StringBuilder builder, List<OptionEntry> options, List<RSBItem> items, List<QueryExpr> columns, boolean isCrm40, boolean resolvePicklist) throws RSBException {
		String compare = comparison.operator.toUpperCase();
		String compareResult = "";

		if (compare.equals("=")) {
			compareResult = "Equal";
		}
		else if (compare.equals(">=")) {
			compareResult = "GreaterEqual";
		}
		else if (compare.equals("<>") || compare.equals("!=")) {
			compareResult = "NotEqual";
		}
		else if (compare.equals("<=")) {
			compareResult = "LessEqual";
		}
		else if (compare.equals("<")) {
			compareResult = "LessThan";
		}
		else if (compare.equals(">")) {
			compareResult = "GreaterThan";
		}
		else if (compare.equals("IS")) {
			compareResult = "Null";
		}
		else if (compare.equals("IS NOT")) {
			compareResult = "NotNull";
		}
		else if (compare.equals("CONTAINS")) {
			compareResult = "Contains";
		}
		else if (compare.equals("LIKE")) {
			compareResult = "Like";
		}
		else if (compare.equals("NOT LIKE")) {
			compareResult = "NotLike";
		}
		
		// A select alias used in WHERE is replaced by the underlying column name; if several
		// columns match, the last one wins.
		String columnName = comparison.left.text;
		for (QueryExpr column : columns) {
			if (column.alias.equals(columnName)) {
				columnName = column.name;
			}
		}
		
		// Without a metadata match, the column keeps its query name and is treated as a string
		// with no picklist values.
		String dataType = "string";
		String values = "";
		
		for (RSBItem item : items) {
			if (item.getAttr("ColumnName") != null && ArrayUtils.equalsIgnoreCase(item.getAttr("ColumnName"), columnName)) {
				String type = item.getAttr("datasourcedatatype");
				columnName = item.getAttr("originalname");
				values = item.getAttr("values");
				if (type != null && type.length() > 0) {
					dataType = type.toLowerCase();
				}
				break;
			}
		}
		
		// A parameter is replaced by its bound option value, which is null when unbound.
		String value = comparison.right.isParameter() ? findOptionValue(options, comparison.right.text) : comparison.right.text;
		
		// A combined key, where originalname holds several names, is allowed only with "=". Its
		// value is split on the pipe separator, so "a,b" = "1|2" becomes an AND of a=1 and b=2.
		// Counts of names, values and types must match.
		if (columnName.contains(Core.commaSeparator)) {
			if (!compareResult.equals("Equal")) {
				throw new QueryException("'" + comparison.left.text + "' is a combined primary key and cannot be used with any other comparison except '='.");
			}
			
			String[] columnNames = StringUtils.splitTrimmed(columnName, Core.commaSeparator);
			String[] columnValues = StringUtils.splitTrimmed(value, Core.pipeSeparator);
			String[] columnTypes = StringUtils.splitTrimmed(dataType, Core.commaSeparator);
			
			if (columnNames.length != columnValues.length || columnNames.length != columnTypes.length) {
				throw new QueryException(columnName + " has an incorrect format in the WHERE clause.");
			}
			
			appendLogicalOperator(builder, isCrm40, BooleanOperator.And);
		
			for (int i = 0; i < columnNames.length; i++) {
				appendCriteriaStart(builder, false, isCrm40);
				appendSoapConditionXml(builder, columnNames[i], columnTypes[i], columnValues[i], compareResult, "", isCrm40, resolvePicklist);
				appendCriteriaEnd(builder, false, isCrm40);
			}
			appendFiltersEnd(builder, isCrm40);
		}
		else {
			// A single column passes its picklist values on for label resolution.
			appendSoapConditionXml(builder, columnName, dataType, value, compareResult, values, isCrm40, resolvePicklist);
		}
	}

	/**
	 * Each call opens one wrapper element: the namespaced Criteria at the root, or a nested Filter
	 * below it. A logical node writes its operator and both subtrees inside a Filters list, and a
	 * comparison writes its condition straight into the wrapper.
	 */
	private void appendSoapFilter(Criteria filter, StringBuilder builder, List<OptionEntry> options, List<RSBItem> items, List<QueryExpr> columns, boolean isRoot, boolean isCrm40, boolean resolvePicklist) throws RSBException {
		appendCriteriaStart(builder, isRoot, isCrm40);

		if (filter instanceof ComparisonCriteria) {
			appendSoapCondition((ComparisonCriteria)filter, builder, options, items, columns, isCrm40, resolvePicklist);
		}
		else if (filter instanceof LogicalCriteria) {
			LogicalCriteria logicalCriteria = (LogicalCriteria)filter;
			appendLogicalOperator(builder, isCrm40, logicalCriteria.operator);
			appendSoapFilter(logicalCriteria.left, builder, options, items, columns, false, isCrm40, resolvePicklist);
			appendSoapFilter(logicalCriteria.right, builder, options, items, columns, false, isCrm40, resolvePicklist);
			appendFiltersEnd(builder, isCrm40);
		}

		appendCriteriaEnd(builder, isRoot, isCrm40);
	}

	/**
	 * Formats and escapes one value and writes the condition in one of two namespaces. Null and
	 * NotNull conditions carry no Values element.
	 */
	private void appendSoapConditionXml(StringBuilder builder, String columnName, String dataType, String value, String operatorResult, String pickListValues, Boolean isCrm40, boolean resolvePicklist) throws RSBException {
		String valueTemp = value;
		
		if (dataType.equals("datetime")) {
			valueTemp = StringUtils.convertDateFormat(valueTemp, "", "yyyy-MM-dd'T'HH:mm:sszzz");
		}
		// Percent signs in LIKE values are doubled before the value is written.
		if (operatorResult.equals("Like") || operatorResult.equals("NotLike")) {
			valueTemp = valueTemp.replace("%", "%%");
		}
		// With picklist resolution on, a StatusCode type is refused, and
		// Core.getPropertyCommitValue turns the value into its committed form for the column type.
		if (resolvePicklist) {
			if (dataType.toLowerCase().equals("statuscode")) {
				throw new QueryException("Specifying the StatusCode field in the WHERE clause is not supported.");
			}
			valueTemp = Core.getPropertyCommitValue(columnName, dataType, valueTemp, pickListValues, null);
		}
		if (!StringUtils.isEmpty(valueTemp)) {
			valueTemp = StringUtils.escapeXml(valueTemp);
		}

		// The older schema writes the value as plain text, and only lookup-like column names are
		// changed. The newer schema types the value through an anyType element built from
		// resolveSoapType's four results.
		if (isCrm40) {
			String[] soapColumnNames = resolveSoapLookup(columnName, dataType, valueTemp);
			//returns 2 items - column name and new value
			builder.append("<quer:Conditions>        <quer:Condition>          <quer:AttributeName>" + soapColumnNames[0] + "</quer:AttributeName>" + 
				"          <quer:Operator>" + operatorResult + "</quer:Operator>"
			);

			if (!operatorResult.equals("Null") && !operatorResult.equals("NotNull")) {
				builder.append( 
					"         <quer:Values>\n" +
					"           <quer:Value>" + soapColumnNames[1] + "</quer:Value>\n" +
					"         </quer:Values>\n"
				);
			}
			builder.append(
				"        </quer:Condition>\n" +
				"     </quer:Conditions>\n"
				);
		}
		else {
			String[] soapColumnNames = resolveSoapType(columnName, dataType, valueTemp);
			//Returns 4 items - column name, value type, namespace, new value
			//Define the comparison
			builder.append(
				"<b:Conditions>\n" + 
				"        <b:ConditionExpression>\n" +
				"            <b:AttributeName>" + soapColumnNames[0] + "</b:AttributeName>\n" +
				"            <b:Operator>" + operatorResult + "</b:Operator>\n"
			);

			//Specify the value
			if (!operatorResult.equals("Null") && !operatorResult.equals("NotNull")) {
				builder.append(
					"            <b:Values>\n" +
					"                <anyType i:type='d:" + soapColumnNames[1] + "' \n" +
					"                xmlns='http://schemas.microsoft.com/2003/10/Serialization/Arrays' \n" +
					"                xmlns:d='" + soapColumnNames[2] + "'>" + soapColumnNames[3] + "</anyType>\n" +
					"            </b:Values>\n"
				);
			}

			builder.append( 
				"        </b:ConditionExpression>\n" +
				"     </b:Conditions>\n"
			);
		}
	}

	/**
	 * Calls must be paired with appendCriteriaEnd using the same flags so that the root and nested
	 * elements close correctly.
	 */
	private void appendCriteriaStart(StringBuilder builder, boolean isRoot, boolean isCrm40) {
		if (isRoot) {
			builder.append(isCrm40 ? "<quer:Criteria xmlns:quer=\"http://schemas.microsoft.com/crm/2006/Query\">" : "<b:Criteria xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\">");
		}
		else {
			builder.append(isCrm40 ? "<quer:Filter>" : "<b:FilterExpression>");
		}
	}

	private void appendCriteriaEnd(StringBuilder builder, boolean isRoot, boolean isCrm40) {
		if (isRoot) {
			builder.append(isCrm40 ? "</quer:Criteria>" : "</b:Criteria>");
		}
		else {
			builder.append(isCrm40 ? "</quer:Filter>" : "</b:FilterExpression>");
		}
	}

	/**
	 * Opens a Filters list that appendFiltersEnd must close. An operator other than And or Or
	 * writes no FilterOperator but still opens the list.
	 */
	private void appendLogicalOperator(StringBuilder builder, boolean isCrm40, BooleanOperator operator) {
		if (operator.equals(BooleanOperator.And)) {
			builder.append(isCrm40 ? "<quer:FilterOperator>And</quer:FilterOperator>" : "<b:FilterOperator>And</b:FilterOperator>");
		}
		else if (operator.equals(BooleanOperator.Or)) {
			builder.append(isCrm40 ? "<quer:FilterOperator>Or</quer:FilterOperator>" : "<b:FilterOperator>Or</b:FilterOperator>");
		}
		builder.append(isCrm40 ? "<quer:Filters>" : "<b:Filters>");
	}

	private void appendFiltersEnd(StringBuilder builder, boolean isCrm40) {
		builder.append(isCrm40 ? "</quer:Filters>" : "</b:Filters>");
	}

	/**
	 * Maps a lowercased metadata type to an XML Schema or serialization type and its namespace.
	 * For example, "integer" gives int, "money" gives decimal and "datetime" gives dateTime. Types
	 * listed with an empty namespace, and any type not listed at all, end in the rejection below.
	 */
	private String[] resolveSoapType(String columnName, String dataType, String value) throws RSBException {
		String type = dataType.toLowerCase();
		String soapNamespace = "";
		String valueResult = value;
		String columnNameResult = columnName;

		if (type.equals("bigint")) {
			type = "long";
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
		}
		else if (type.equals("boolean")) {
			valueResult = valueResult.toLowerCase();
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
		}
		else if (type.equals("calendarrules")) {
			soapNamespace = "";
		}
		else if (type.equals("datetime")) {
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
			type = "dateTime";
		}
		else if (type.equals("decimal")) {
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
		}
		else if (type.equals("double")) {
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
		}
		else if (type.equals("entityname")) {
			soapNamespace = "";
		}
		else if (type.equals("integer")) {
			type = "int";
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
		}
		else if (type.equals("lookup") || type.equals("owner") || type.equals("customer")) {
			// Lookup-like columns must be given as their "_id" form, which is cut back to the
			// attribute name. For example, "ownerid_id" gives "ownerid" with type guid.
			type = "guid";
			soapNamespace = "http://schemas.microsoft.com/2003/10/Serialization/";
			if (columnNameResult.endsWith("_id")) {
				columnNameResult = columnNameResult.substring(0, columnNameResult.length() - 3);
			}
			else {
				throw new QueryException("An Id field must be used to submit the Lookup, Customer, and Owner columns.");
			}
		}
		else if (type.equals("managedproperty")) {
			soapNamespace = "";
		}
		else if (type.equals("memo")) {
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
			type = "string";
		}
		else if (type.equals("money")) {
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
			type = "decimal";
		}
		else if (type.equals("partylist")) {
			soapNamespace = "";
		}
		else if (type.equals("picklist")) {
			type = "int";
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
		}
		else if (type.equals("state")) {
			type = "int";
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
		}
		else if (type.equals("status")) {
			type = "int";
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
		}
		else if (type.equals("string")) {
			soapNamespace = "http://www.w3.org/2001/XMLSchema";
		}
		else if (type.equals("guid") || type.equals("uniqueidentifier")) {
			type = "guid";
			soapNamespace = "http://schemas.microsoft.com/2003/10/Serialization/";
		}
		else if (type.equals("virtual")) {
			soapNamespace = "";
		}

		// types without a namespace cannot be sent in a condition
		if (StringUtils.isEmpty(soapNamespace)) {
			throw new QueryException("The data type " + dataType + " is not currently supported.");
		}

		// Results are, in order: column name, type, namespace and value.
		String[] results = new String[4];
		results[0] = columnNameResult;
		results[1] = type;
		results[2] = soapNamespace;
		results[3] = valueResult;

		return results;
	}

	/**
	 * The older schema only needs lookup-like names reduced. The suffix test ignores case, every
	 * other type passes through unchanged, and the value is never altered.
	 */
	private String[] resolveSoapLookup(String columnName, String dataType, String value) throws RSBException {
		String type = dataType.toLowerCase();
		String valueResult = value;
		String columnNameResult = columnName;

		if (type.equals("owner") || type.equals("customer") || type.equals("lookup")) {
			if (columnNameResult.toLowerCase().endsWith("_id")) {
				columnNameResult = columnNameResult.substring(0, columnNameResult.length() - 3);
			}
			else {
				throw new QueryException("An Id field must be used to submit the Lookup, Customer, and Owner columns.");
			}
		}

		String[] results = new String[2];
		results[0] = columnNameResult;
		results[1] = valueResult;

		return results;
	}

	/**
	 * Returns null when there are no options, no entry of that name, or an entry without a value.
	 */
	private String findOptionValue(List<OptionEntry> options, String value) {
		if (options != null) {
			OptionEntry entry = ExpressionUtils.findByName(options, value);
			if (entry != null && entry.value != null) {
				return entry.value.toString();
			}
		}
		return null;
	}

	/**
	 * Writes FetchXML filter and condition elements for the tree, adding two spaces of indent per
	 * nesting level. A null tree writes nothing.
	 */
	private void appendFetchFilter(Criteria filter, StringBuilder builder, List<OptionEntry> options, List<RSBItem> items, List<QueryExpr> columns, String indent, boolean resolvePicklist, String ALIAS) throws RSBException {
		if (filter == null) {
			return;
		}
		if (filter instanceof LogicalCriteria) {
			LogicalCriteria logicalCriteria = (LogicalCriteria)filter;
			String type = "";
			switch (logicalCriteria.operator) {
				case And: 
					type = "and"; 
					break;
				case Or:
					type = "or"; 
					break;
			}

			// The wrapper is skipped only when the operator is neither And nor Or and the right
			// side is a comparison. And and Or nodes always get a filter element.
			boolean needTag = true;
			if (logicalCriteria.right instanceof ComparisonCriteria && type.equals("")) {
				needTag = false;
			}

			if (needTag) {
				builder.append(indent + "<filter type=\"" + type + "\">\r\n");
			}

			if (logicalCriteria.left != null) {
				appendFetchFilter(logicalCriteria.left, builder, options, items, columns, indent + "  ", resolvePicklist, ALIAS);
			}

			if (logicalCriteria.right != null) {
				appendFetchFilter(logicalCriteria.right, builder, options, items, columns, indent + "  ", resolvePicklist, ALIAS);
			}

			if (needTag) {
				builder.append(indent + "</filter>\r\n");
			}
		}
		else {
			ComparisonCriteria comparisonCriteria = (ComparisonCriteria)filter;
			String compare = comparisonCriteria.operator.toUpperCase();
			// Operators outside this list leave the FetchXML operator empty.
			String type = "";
			if (compare.equals("=")) {
				type = "eq";
			}
			else if (compare.equals(">=")) {
				type = "ge";
			}
			else if (compare.equals("<>") || compare.equals("!=")) {
				type = "ne";
			}
			else if (compare.equals("<=")) {
				type = "le";
			}
			else if (compare.equals("<")) {
				type = "lt";
			}
			else if (compare.equals(">")) {
				type = "gt";
			}
			else if (compare.equals("LIKE")) {
				type = "like";
			}
			else if (compare.equals("NOT LIKE")) {
				type = "not-like";
			}
			else if (compare.equals("IN")) {
				type = "in";
			}
			else if (compare.equals("NOT IN")) {
				type = "not-in";
			}
			else if (compare.equals("BETWEEN")) {
				type = "between";
			}
			else if (compare.equals("NOT BETWEEN")) {
				type = "not-between";
			}
			else if (compare.equals("BEGINSWITH")) {
				type = "begins-with";
			}
			else if (compare.equals("NOT BEGINSWITH")) {
				type = "not-begin-with";
			}
			else if (compare.equals("ENDSWITH")) {
				type = "ends-with";
			}
			else if (compare.equals("NOT ENDSWITH")) {
				type = "not-end-with";
			}
			else if (compare.equals("IS")) {
				type = "null";
			}
			else if (compare.equals("IS NOT")) {
				type = "not-null";
			}

			// A case-insensitive match against the select columns gives the name the select's
			// spelling.
			String columnName = comparisonCriteria.left.text;
			for (QueryExpr column : columns) {
				if (column.name.toLowerCase().equals(columnName.toLowerCase())) {
					columnName = column.name;
				}
			}

			// A qualified column is kept only when its qualifier is exactly ALIAS. Conditions on
			// other tables are dropped, which is how one WHERE tree is split between the main and
			// joined filters.
			if (columnName.indexOf(".") != -1) {
				if (columnName.startsWith(ALIAS + ".")) {
					columnName = StringUtils.replaceAllLiteral(columnName, ALIAS + ".", "");
				}
				else {
					return;
				}
			}

			String dataType = "text";
			boolean isKey = false;
			String values = "";

			for (RSBItem item : items) {
				if (item.getAttr("ColumnName") != null && ArrayUtils.equalsIgnoreCase(item.getAttr("ColumnName"), columnName)) {
					String datasourcedatatype = item.getAttr("datasourcedatatype");
					// A combined key only supports null, not-null, eq and ne, so any other
					// operator on it is turned into eq.
					if (item.getAttr("internalcolumnname").contains(Core.commaSeparator) 
						&& !type.equals("not-null") && !type.equals("null") && !type.equals("ne") && !type.equals("eq")) {
						type = "eq";
					}
					columnName = stripTypeSuffix(item.getAttr("internalcolumnname"), datasourcedatatype);
					values = item.getAttr("values");
					if (datasourcedatatype != null && datasourcedatatype.length() > 0) {
						dataType = datasourcedatatype.toLowerCase();
					}
					break;
				}
			}

			// Column parts are paired by index with the type parts, so the type list must have at
			// least as many entries.
			String[] columnNames = columnName.split(Core.commaSeparator);
			String[] columnTypes = StringUtils.splitTrimmed(dataType, Core.commaSeparator);
			String[] columnValues = new String[columnNames.length];

			String value1 = comparisonCriteria.right.isParameter() ? findOptionValue(options, comparisonCriteria.right.text) : comparisonCriteria.right.text;
			// the value ends up inside a double-quoted XML attribute
			value1 = value1.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");

			// When the pipe-split value has one piece per column part, each part gets its own
			// piece; otherwise every part gets the whole value. For example, a two-part key with
			// "5|7" gives 5 and 7, with "5" gives 5 and 5, and a single column with "a|b" keeps
			// "a|b".
			if (columnNames.length > 0 && StringUtils.splitTrimmed(value1, Core.pipeSeparator).length == columnNames.length) {
				columnValues = StringUtils.splitTrimmed(value1, Core.pipeSeparator);
			}
			else {
				for (int i = 0; i < columnValues.length; i++) {
					columnValues[i] = value1;
				}
			}

			// Each part is stripped again with its own type before its condition is written.
			for (int i = 0; i < columnNames.length; i++) {
				String newColumn = stripTypeSuffix(columnNames[i], columnTypes[i]);
				appendFetchCondition(newColumn, columnTypes[i], comparisonCriteria, isKey, indent, builder, type, compare, resolvePicklist, values, options, columnValues[i]);
			}
		}
	}

	/**
	 * Writes one condition element. The value is converted for datetime, picklist and boolean
	 * columns, and a LIKE pattern may be narrowed to a begins-with or ends-with operator.
	 */
	private void appendFetchCondition(String columnName, String dataType, ComparisonCriteria comparison, boolean isKey, String indent, StringBuilder builder, String type, String compare, boolean resolvePicklist, String values, List<OptionEntry> options, String value0) throws RSBException {
		String value = value0;

		// Datetime values are parsed, converted to universal time and written with a trailing Z.
		if (dataType.toLowerCase().equals("datetime")) {
			String format = "yyyy-MM-dd'T'HH:mm:ss";
			DateTimeBuilder result = DateTimeBuilder.parse(value).toUniversalTime();
			value = result.format(format) + "Z";
		}
		else if (dataType.toLowerCase().equals("picklist")) {
			// A picklist label is turned into its committed value only when resolution is enabled.
			if (resolvePicklist) {
				value = Core.getPropertyCommitValue(columnName, dataType, value, values, null);
			}
		}

		if (compare.equals("LIKE")) {
			// A single leading % means ends-with and a single trailing % means begins-with, with
			// the % removed. For example, "%son" gives ends-with "son", "Jo%" gives begins-with
			// "Jo", and "%a%" stays like with its signs. A lone "%" becomes ends-with "".
			if (value.startsWith("%") && value.lastIndexOf("%") == 0) {
				type = "ends-with";
				value = value.replace("%", "");
			}
			else if (value.endsWith("%") && value.indexOf("%") == value.length() - 1) {
				type = "begins-with";
				value = value.replace("%", "");
			}
			else {
				type = "like";
			}
		}
		else if (compare.equals("NOT LIKE")) {
			// NOT LIKE narrows the same way to the negated operators.
			if (value.startsWith("%") && value.lastIndexOf("%") == 0) {
				type = "not-end-with";
				value = value.replace("%", "");
			}
			else if (value.endsWith("%") && value.indexOf("%") == value.length() - 1) {
				type = "not-begin-with";
				value = value.replace("%", "");
			}
			else {
				type = "not-like";
			}
		}

		// Booleans are written as 1 or 0, as parsed by RSBUtils.getAsBool.
		if (dataType.equals("boolean")) {
			value = (RSBUtils.getAsBool(value) ? "1" : "0");
		}

		// null and not-null conditions take no value attribute.
		if (type.equals("null") || type.equals("not-null")) {
			builder.append(indent + StringUtils.formatMessage("<condition attribute=\"{0}\" operator=\"{1}\"/>\r\n", new String[]{columnName, type}));
		}
		else {
			builder.append(indent + StringUtils.formatMessage("<condition attribute=\"{0}\" operator=\"{1}\" value=\"{2}\"/>\r\n", new String[]{columnName, type, value}));
		}
	}

	/**
	 * Lowercases a metadata name and, for lookup-like and partylist types, cuts the suffix that
	 * marks the id, name or logical-name form. For example, "OwnerId_Name" of type lookup gives
	 * "ownerid". Other types are only lowercased.
	 */
	private String stripTypeSuffix(String name, String dataSourceDataType) {
		String result = name.toLowerCase();
		String type = dataSourceDataType.toLowerCase();

		if (type.equals("owner") || type.equals("customer") || type.equals("lookup")) {
			if (result.endsWith("_id")) {
				result = result.substring(0, result.length() - 3);
			}
			else if (result.endsWith("_name")) {
				result = result.substring(0, result.length() - 5);
			}
			else if (result.endsWith("_logicalname")) {
				result = result.substring(0, result.length() - 12);
			}
		}

		if (type.equals("partylist")) {
			if (result.endsWith("_ids")) {
				result = result.substring(0, result.length() - 4);
			}
			else if (result.endsWith("_names")) {
				result = result.substring(0, result.length() - 6);
			}
			else if (result.endsWith("_logicalnames")) {
				result = result.substring(0, result.length() - 13);
			}
		}
		return result;
	}

	/**
	 * Returns the WHERE tree without the equalities bound as join criteria. AND nodes are rebuilt
	 * from their surviving sides, a removed side drops out, and an empty result is null. For
	 * example, "a.x = b.y AND a.z = 5" leaves a copy of "a.z = 5".
	 */
	private Criteria pruneJoinConditions(Criteria filter, Hashtable<String, List<RSBItem>> aliasMapTables, ArrayList<Join> joins) {
		if (filter == null) {
			return null;
		}
		if (filter instanceof LogicalCriteria) {
			LogicalCriteria logicalFilter = (LogicalCriteria)filter;
			if (logicalFilter.operator == BooleanOperator.And) {
				Criteria leftResult = pruneJoinConditions(logicalFilter.left, aliasMapTables, joins);
				Criteria rightResult = pruneJoinConditions(logicalFilter.right, aliasMapTables, joins);
				if (leftResult == null) {
					return rightResult;
				}
				if (rightResult == null) {
					return leftResult;
				}
				return new LogicalCriteria(BooleanOperator.And, leftResult, rightResult);
			}
			else {
				// OR nodes are copied whole and are never searched for join conditions.
				return filter.copy();
			}
		}
		else {
			ComparisonCriteria compFilter = (ComparisonCriteria)filter;
			boolean result = bindJoinCondition(compFilter, aliasMapTables, aliasMap, joins);
			return result ? null : compFilter.copy();
		}
	}

	/**
	 * Binds an equality between two known tables to the joins that name either table, and reports
	 * whether it bound any. Only "=" with a non-parameter right side qualifies, and each matching
	 * Join's criteria is overwritten.
	 */
	private static boolean bindJoinCondition(ComparisonCriteria comparison, Hashtable<String, List<RSBItem>> aliasMapTables, Hashtable<String, String> aliasMap, ArrayList<Join> joins) {
		boolean result = false;
		if (comparison.operator.toUpperCase().equals("=")) {
			if (!comparison.right.isParameter()) {
				String right = comparison.right.text;
				// The right side is reduced to its last two dot-separated parts, so "db.b.y"
				// becomes "b.y". The left side keeps everything after its first dot as the column.
				int dotFirst = right.indexOf(".");
				int dotLast = right.lastIndexOf(".");

				if (dotFirst != -1 && dotLast != -1) {
					while (dotFirst != dotLast) {
						right = right.substring(dotFirst + 1);
						dotFirst = right.indexOf(".");
						dotLast = right.lastIndexOf(".");
					}
				}
				String left = comparison.left.text;
				int dotLeft = left.indexOf(".");
				int dotRight = right.indexOf(".");

				// Both sides need a qualifier before the first dot; an unqualified or leading-dot
				// name is not a join condition.
				if (dotLeft > 0 && dotRight > 0) {
					String aliasLeft = left.substring(0, dotLeft);
					String aliasRight = right.substring(0, dotRight);
					String columnLeft = left.substring(dotLeft + 1);
					String columnRight = right.substring(dotRight + 1);

					aliasLeft = findAliasKey(aliasLeft, aliasMap);
					aliasRight = findAliasKey(aliasRight, aliasMap);

					// Both qualifiers, after alias mapping, must name tables present in the
					// metadata map, looked up in lowercase.
					List<RSBItem> itemsLeft = aliasMapTables.get(aliasLeft.toLowerCase());
					List<RSBItem> itemsRight = aliasMapTables.get(aliasRight.toLowerCase());

					if (itemsLeft != null && itemsRight != null)
					{
						// Join table names are compared case-sensitively with the mapped
						// qualifiers.
						for (Join join : joins) {
							if (aliasLeft.equals(join.tableName)
								|| aliasRight.equals(join.tableName)) {
								join.criteria = comparison;
								result = true;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reverse alias lookup: returns the first key whose value equals alias ignoring case, or alias
	 * itself when none does. The map must not be null, and hashtable enumeration order decides
	 * which key wins when values repeat.
	 */
	private static String findAliasKey(String alias, Hashtable<String, String> aliasMap)
	{
		String result = alias;
		Enumeration<String> enumKey = aliasMap.keys();

		while (enumKey.hasMoreElements())
		{
			String key = enumKey.nextElement();
			String val = aliasMap.get(key);
			if (val.equalsIgnoreCase(alias))
			{
				result = key;
				break;
			}
		}
		return result;
	}

}
