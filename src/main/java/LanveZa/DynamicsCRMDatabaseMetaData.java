package LanveZa;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belvomex.dynamicscrm.RSBItem;

/** DatabaseMetaData over the connection's system tables (sys_tables, sys_tablecolumns, sys_procedures, ...). */
public class DynamicsCRMDatabaseMetaData implements DatabaseMetaData {
	private final DynamicsCRMConnection connection;
	private final ConnectionContext ctx;

	DynamicsCRMDatabaseMetaData(DynamicsCRMConnection connection) {
		this.connection = connection;
		this.ctx = connection.internalConnection;
	}

	/** SELECT * FROM the system table, filtered by the name pattern (all names when null or %). */
	private ResultSet query(String sysTable, String nameColumn, String pattern) throws SQLException {
		boolean all = pattern == null || pattern.equals("%");
		PreparedStatement ps = this.connection.prepareStatement("SELECT * FROM " + sysTable + (all ? "" : " WHERE " + nameColumn + " = ?"));
		if (!all) ps.setString(1, pattern);
		return ps.executeQuery();
	}

	public boolean allProceduresAreCallable() throws SQLException { return false; }
	public boolean allTablesAreSelectable() throws SQLException { return true; }
	public String getURL() throws SQLException { return "jdbc:dynamicscrm:URL=" + this.ctx.getProperty("URL"); }
	public String getUserName() throws SQLException { return this.ctx.getProperty("User"); }
	public boolean isReadOnly() throws SQLException { return false; }
	public boolean nullsAreSortedHigh() throws SQLException { return false; }
	public boolean nullsAreSortedLow() throws SQLException { return true; }
	public boolean nullsAreSortedAtStart() throws SQLException { return false; }
	public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
	public String getDatabaseProductName() throws SQLException { return "Microsoft Dynamics CRM"; }
	public String getDatabaseProductVersion() throws SQLException { return this.ctx.getProperty("CRMVersion"); }
	public String getDriverName() throws SQLException { return "Dynamics CRM Data Provider V2"; }
	public String getDriverVersion() throws SQLException { return "2.0"; }
	public int getDriverMajorVersion() { return 2; }
	public int getDriverMinorVersion() { return 0; }
	public boolean usesLocalFiles() throws SQLException { return false; }
	public boolean usesLocalFilePerTable() throws SQLException { return false; }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
	public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	public String getIdentifierQuoteString() throws SQLException { return "\""; }
	public String getSQLKeywords() throws SQLException { return ""; }
	public String getNumericFunctions() throws SQLException { return ""; }
	public String getStringFunctions() throws SQLException { return ""; }
	public String getSystemFunctions() throws SQLException { return ""; }
	public String getTimeDateFunctions() throws SQLException { return ""; }
	public String getSearchStringEscape() throws SQLException { return ""; }
	public String getExtraNameCharacters() throws SQLException { return ""; }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
	public boolean supportsColumnAliasing() throws SQLException { return true; }
	public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
	public boolean supportsConvert() throws SQLException { return false; }
	public boolean supportsConvert(int a0, int a1) throws SQLException { return false; }
	public boolean supportsTableCorrelationNames() throws SQLException { return true; }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
	public boolean supportsOrderByUnrelated() throws SQLException { return true; }
	public boolean supportsGroupBy() throws SQLException { return true; }
	public boolean supportsGroupByUnrelated() throws SQLException { return true; }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
	public boolean supportsLikeEscapeClause() throws SQLException { return false; }
	public boolean supportsMultipleResultSets() throws SQLException { return false; }
	public boolean supportsMultipleTransactions() throws SQLException { return false; }
	public boolean supportsNonNullableColumns() throws SQLException { return true; }
	public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
	public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
	public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
	public boolean supportsANSI92FullSQL() throws SQLException { return false; }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
	public boolean supportsOuterJoins() throws SQLException { return true; }
	public boolean supportsFullOuterJoins() throws SQLException { return false; }
	public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
	public String getSchemaTerm() throws SQLException { return "schema"; }
	public String getProcedureTerm() throws SQLException { return "procedure"; }
	public String getCatalogTerm() throws SQLException { return "catalog"; }
	public boolean isCatalogAtStart() throws SQLException { return false; }
	public String getCatalogSeparator() throws SQLException { return "."; }
	public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsPositionedDelete() throws SQLException { return false; }
	public boolean supportsPositionedUpdate() throws SQLException { return false; }
	public boolean supportsSelectForUpdate() throws SQLException { return false; }
	public boolean supportsStoredProcedures() throws SQLException { return true; }
	public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
	public boolean supportsSubqueriesInExists() throws SQLException { return true; }
	public boolean supportsSubqueriesInIns() throws SQLException { return false; }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
	public boolean supportsUnion() throws SQLException { return false; }
	public boolean supportsUnionAll() throws SQLException { return false; }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
	public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
	public int getMaxCharLiteralLength() throws SQLException { return 0; }
	public int getMaxColumnNameLength() throws SQLException { return 0; }
	public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
	public int getMaxColumnsInIndex() throws SQLException { return 0; }
	public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
	public int getMaxColumnsInSelect() throws SQLException { return 0; }
	public int getMaxColumnsInTable() throws SQLException { return 0; }
	public int getMaxConnections() throws SQLException { return 0; }
	public int getMaxCursorNameLength() throws SQLException { return 0; }
	public int getMaxIndexLength() throws SQLException { return 0; }
	public int getMaxSchemaNameLength() throws SQLException { return 0; }
	public int getMaxProcedureNameLength() throws SQLException { return 0; }
	public int getMaxCatalogNameLength() throws SQLException { return 0; }
	public int getMaxRowSize() throws SQLException { return 0; }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
	public int getMaxStatementLength() throws SQLException { return 0; }
	public int getMaxStatements() throws SQLException { return 0; }
	public int getMaxTableNameLength() throws SQLException { return 0; }
	public int getMaxTablesInSelect() throws SQLException { return 0; }
	public int getMaxUserNameLength() throws SQLException { return 0; }
	public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
	public boolean supportsTransactions() throws SQLException { return false; }
	public boolean supportsTransactionIsolationLevel(int a0) throws SQLException { return a0 == Connection.TRANSACTION_NONE; }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
	public ResultSet getProcedures(String a0, String a1, String a2) throws SQLException { return query("sys_procedures", "ProcedureName", a2); }
	public ResultSet getProcedureColumns(String a0, String a1, String a2, String a3) throws SQLException { return query("sys_procedureparameters", "ProcedureName", a2); }
	/** The tables and/or views (types null: both) whose names match the pattern (all when null or %). */
	public ResultSet getTables(String a0, String a1, String a2, String[] a3) throws SQLException {
		List<String> types = Arrays.asList(a3 == null ? new String[] { "TABLE", "VIEW" } : a3);
		String pattern = a2 == null || a2.equals("%") ? null : a2;
		List<RSBItem> items = new ArrayList<RSBItem>();
		try {
			if (types.contains("TABLE")) items.addAll(this.ctx.getTables(pattern));
			if (types.contains("VIEW")) items.addAll(this.ctx.getViews(pattern));
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
		return new RsbResultSet(items, CacheUtils.TABLES_COLUMNS, this.ctx);
	}
	public ResultSet getSchemas() throws SQLException { throw new SQLFeatureNotSupportedException("getSchemas is not supported."); }
	public ResultSet getCatalogs() throws SQLException { throw new SQLFeatureNotSupportedException("getCatalogs is not supported."); }
	public ResultSet getTableTypes() throws SQLException { throw new SQLFeatureNotSupportedException("getTableTypes is not supported."); }
	public ResultSet getColumns(String a0, String a1, String a2, String a3) throws SQLException { return query("sys_tablecolumns", "TableName", a2); }
	public ResultSet getColumnPrivileges(String a0, String a1, String a2, String a3) throws SQLException { throw new SQLFeatureNotSupportedException("getColumnPrivileges is not supported."); }
	public ResultSet getTablePrivileges(String a0, String a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("getTablePrivileges is not supported."); }
	public ResultSet getBestRowIdentifier(String a0, String a1, String a2, int a3, boolean a4) throws SQLException { throw new SQLFeatureNotSupportedException("getBestRowIdentifier is not supported."); }
	public ResultSet getVersionColumns(String a0, String a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("getVersionColumns is not supported."); }
	public ResultSet getPrimaryKeys(String a0, String a1, String a2) throws SQLException { return query("sys_keycolumns", "TableName", a2); }
	public ResultSet getImportedKeys(String a0, String a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("getImportedKeys is not supported."); }
	public ResultSet getExportedKeys(String a0, String a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("getExportedKeys is not supported."); }
	public ResultSet getCrossReference(String a0, String a1, String a2, String a3, String a4, String a5) throws SQLException { throw new SQLFeatureNotSupportedException("getCrossReference is not supported."); }
	public ResultSet getTypeInfo() throws SQLException { throw new SQLFeatureNotSupportedException("getTypeInfo is not supported."); }
	public ResultSet getIndexInfo(String a0, String a1, String a2, boolean a3, boolean a4) throws SQLException { throw new SQLFeatureNotSupportedException("getIndexInfo is not supported."); }
	public boolean supportsResultSetType(int a0) throws SQLException { return a0 == ResultSet.TYPE_FORWARD_ONLY; }
	public boolean supportsResultSetConcurrency(int a0, int a1) throws SQLException { return a0 == ResultSet.TYPE_FORWARD_ONLY && a1 == ResultSet.CONCUR_READ_ONLY; }
	public boolean ownUpdatesAreVisible(int a0) throws SQLException { return false; }
	public boolean ownDeletesAreVisible(int a0) throws SQLException { return false; }
	public boolean ownInsertsAreVisible(int a0) throws SQLException { return false; }
	public boolean othersUpdatesAreVisible(int a0) throws SQLException { return false; }
	public boolean othersDeletesAreVisible(int a0) throws SQLException { return false; }
	public boolean othersInsertsAreVisible(int a0) throws SQLException { return false; }
	public boolean updatesAreDetected(int a0) throws SQLException { return false; }
	public boolean deletesAreDetected(int a0) throws SQLException { return false; }
	public boolean insertsAreDetected(int a0) throws SQLException { return false; }
	public boolean supportsBatchUpdates() throws SQLException { return false; }
	public ResultSet getUDTs(String a0, String a1, String a2, int[] a3) throws SQLException { throw new SQLFeatureNotSupportedException("getUDTs is not supported."); }
	public Connection getConnection() throws SQLException { return this.connection; }
	public boolean supportsSavepoints() throws SQLException { return false; }
	public boolean supportsNamedParameters() throws SQLException { return false; }
	public boolean supportsMultipleOpenResults() throws SQLException { return false; }
	public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
	public ResultSet getSuperTypes(String a0, String a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("getSuperTypes is not supported."); }
	public ResultSet getSuperTables(String a0, String a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("getSuperTables is not supported."); }
	public ResultSet getAttributes(String a0, String a1, String a2, String a3) throws SQLException { throw new SQLFeatureNotSupportedException("getAttributes is not supported."); }
	public boolean supportsResultSetHoldability(int a0) throws SQLException { return a0 == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	public int getDatabaseMajorVersion() throws SQLException { return 0; }
	public int getDatabaseMinorVersion() throws SQLException { return 0; }
	public int getJDBCMajorVersion() throws SQLException { return 4; }
	public int getJDBCMinorVersion() throws SQLException { return 2; }
	public int getSQLStateType() throws SQLException { return sqlStateSQL; }
	public boolean locatorsUpdateCopy() throws SQLException { return false; }
	public boolean supportsStatementPooling() throws SQLException { return false; }
	public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
	public ResultSet getSchemas(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("getSchemas is not supported."); }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
	public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException("getClientInfoProperties is not supported."); }
	public ResultSet getFunctions(String a0, String a1, String a2) throws SQLException { throw new SQLFeatureNotSupportedException("getFunctions is not supported."); }
	public ResultSet getFunctionColumns(String a0, String a1, String a2, String a3) throws SQLException { throw new SQLFeatureNotSupportedException("getFunctionColumns is not supported."); }
	public ResultSet getPseudoColumns(String a0, String a1, String a2, String a3) throws SQLException { throw new SQLFeatureNotSupportedException("getPseudoColumns is not supported."); }
	public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
	public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new SQLException("Not a wrapper for " + iface.getName()); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
