package LanveZa;

/** What most of the added dialects share (ANSI type names and ALTER TABLE ... RENAME TO); each keeps only its differences. */
abstract class AnsiDialect extends SqlRenderer {

	@Override
	public String getDateTimeTypeName() {
		return "timestamp";
	}

	@Override
	public String getTimeTypeName() {
		return "time";
	}

	@Override
	public String getDoubleTypeName() {
		return "double";
	}

	@Override
	protected int getMaxPrecision() {
		return 38;
	}

	@Override
	public String getBigintTypeName() {
		return "bigint";
	}

	@Override
	public String getIntegerTypeName() {
		return "integer";
	}

	@Override
	public String getByteTypeName() {
		return "smallint";
	}

	@Override
	public String getBooleanTypeName() {
		return "boolean";
	}

	@Override
	public String getVarcharTypeName(int precision) {
		return "varchar(" + precision + ")";
	}

	@Override
	public String getRenameTableSql(String oldTableName, String newTableName) {
		return "ALTER TABLE " + getSettings().quote(oldTableName) + " RENAME TO " + getSettings().quote(newTableName);
	}

	@Override
	public boolean supportsAutoIncrement() {
		return true;
	}

	@Override
	public boolean supportsUnicodeNames() {
		return false;
	}

	@Override
	public boolean supportsBooleanType() {
		return false;
	}
}
