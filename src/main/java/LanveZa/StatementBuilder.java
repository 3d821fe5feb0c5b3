package LanveZa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the row statements of the table being cached (CacheDatabase.getTableName / tableSchema): INSERT,
 * UPDATE by key, the exists check by key, and the record update (a SELECT when every column is a key).
 * Each statement is prepared once and reused for every row; parameters are taken from the row by column name.
 */
class StatementBuilder {
	private final CacheDatabase cache;
	private final PreparedStatement[] statements = new PreparedStatement[4];
	private final String[] sqls = new String[4];
	private List<QueryParameter> parameters = new ArrayList<QueryParameter>();
	private static final int INSERT = 0, UPDATE = 1, EXISTS = 2, RECORD = 3;

	StatementBuilder(CacheDatabase cache) {
		this.cache = cache;
	}

	private List<ColumnWrapper> columns(boolean keys) {
		List<ColumnWrapper> list = new ArrayList<ColumnWrapper>();
		for (ColumnWrapper c : cache.tableSchema.columns)
			if (c.isPrimaryKey() == keys)
				list.add(c);
		return list;
	}

	private String quote(String name) {
		return cache.getNativeConnection().escapeString(name);
	}

	private String buildSql(int kind) throws Exception {
		List<ColumnWrapper> keys = columns(true), values = columns(false);
		String table = quote(cache.getTableName());
		StringBuilder sb = new StringBuilder();
		if (kind == INSERT) {
			StringBuilder marks = new StringBuilder();
			for (ColumnWrapper c : cache.tableSchema.columns) {
				sb.append(sb.length() > 0 ? ", " : "").append(quote(c.getColumnName()));
				marks.append(marks.length() > 0 ? ", ?" : "?");
			}
			return "INSERT INTO " + table + " (" + sb + ") VALUES (" + marks + ")";
		}
		if (keys.isEmpty()) {
			if (kind == EXISTS)
				return null;
			throw new Exception("Unable to update the cache table [" + cache.getTableName() + "]: it has no key.");
		}
		if (kind == EXISTS || (kind == RECORD && values.isEmpty()))
			sb.append("SELECT ").append(join(keys, ", ", "")).append(" FROM ").append(table);
		else
			sb.append("UPDATE ").append(table).append(" SET ").append(join(values, ", ", " = ?"));
		return sb.append(" WHERE ").append(join(keys, " AND ", " = ?")).toString();
	}

	private String join(List<ColumnWrapper> columns, String separator, String suffix) {
		StringBuilder sb = new StringBuilder();
		for (ColumnWrapper c : columns)
			sb.append(sb.length() > 0 ? separator : "").append(quote(c.getColumnName())).append(suffix);
		return sb.toString();
	}

	private PreparedStatement prepare(int kind, ResultSet row) throws Exception {
		if (sqls[kind] == null) {
			sqls[kind] = buildSql(kind);
			if (sqls[kind] == null)
				return null;
			statements[kind] = cache.getNativeConnection().createStatement(sqls[kind], false);
		}
		parameters = new ArrayList<QueryParameter>();
		if (kind == INSERT) {
			addValues(cache.tableSchema.columns, row);
		} else {
			if (kind == UPDATE || kind == RECORD)
				addValues(columns(false), row);
			addValues(columns(true), row);
		}
		return statements[kind];
	}

	private void addValues(List<ColumnWrapper> columns, ResultSet row) throws Exception {
		ResultSetMetaData md = row.getMetaData();
		for (ColumnWrapper c : columns) {
			int index = row.findColumn(c.getColumnName());
			QueryParameter p = new QueryParameter(md.getColumnType(index), row.getObject(index));
			p.setName(c.getColumnName());
			parameters.add(p);
		}
	}

	PreparedStatement prepareInsert(ResultSet row) throws Exception {
		return prepare(INSERT, row);
	}

	PreparedStatement prepareUpdate(ResultSet row) throws Exception {
		return prepare(UPDATE, row);
	}

	/** The SELECT of the row's key; null when the table has no key. */
	PreparedStatement prepareExistsCheck(ResultSet row) throws Exception {
		return prepare(EXISTS, row);
	}

	PreparedStatement prepareRecordUpdate(ResultSet row) throws Exception {
		return prepare(RECORD, row);
	}

	String getInsertSql() { return sqls[INSERT]; }
	String getUpdateSql() { return sqls[UPDATE]; }
	String getExistsCheckSql() { return sqls[EXISTS]; }
	String getRecordUpdateSql() { return sqls[RECORD]; }

	List<QueryParameter> getParameters() {
		return parameters;
	}

	/** Whether the record update is a SELECT (the table has only key columns). */
	boolean isQuery() {
		return sqls[RECORD] != null && sqls[RECORD].startsWith("SELECT");
	}

	void close() throws Exception {
		for (int i = 0; i < statements.length; i++) {
			if (statements[i] != null)
				statements[i].close();
			statements[i] = null;
			sqls[i] = null;
		}
	}
}
