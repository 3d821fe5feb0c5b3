/*
 * Presents rows already held in memory as a forward-only, read-only JDBC result set whose values
 * are looked up by attribute name on each row item. Every supported value getter goes through
 * resolveValue, which turns a column name into a row attribute key through alias, internal-name
 * and XML-safe mapping, applies parameter and constant overrides, and records whether the value
 * was missing. A to* helper then parses that text into the requested Java type. Getters by index
 * first translate the index to a name through ColumnMetaData, so metaData and the columnIndexes
 * map must agree on names and numbering. Callers must call next() before reading; cursor moves
 * other than next(), updates and stream access either do nothing, give fixed answers or throw
 * SQLException.
 */
package LanveZa;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/**
 * Relies on state from ResultSetBase: rows, rowIndex, metaData, columnIndexes, context and
 * rowsRead. An instance is filled by assigning those fields directly, as copyResultSet does,
 * rather than through a constructor.
 */
public class DynamicsResultSet extends ResultSetBase implements ResultSet
{
	/**
	 * Returned as is by getStatement; nothing in this class assigns it, and copyResultSet does not
	 * carry it over.
	 */
	public Statement statement;
	/**
	 * When true, resolveValue uses the caller's column name unchanged instead of mapColumnName and
	 * skips the parameter-function override. copies made by copyResultSet keep the default false.
	 */
	protected boolean useRawName = false;
	/**
	 * Rewritten by each resolveValue call, so wasNull answers only for the most recent read.
	 * Numeric getters return 0 and object getters null for a missing value, and this flag is how a
	 * caller tells that case from a stored zero.
	 */
	boolean lastWasNull = false;

	/**
	 * Matches case-insensitively by lower-casing the name, so keys in columnIndexes must be stored
	 * lower-case. Returns -1 when the map is absent or has no entry; with a map present, a null
	 * name throws NullPointerException.
	 */
	private int columnIndex(String colName)
	{
		if (columnIndexes == null)
			return -1;

		Integer colIndex = columnIndexes.get(colName.toLowerCase());
		if (colIndex == null)
			return -1;
		else
			return colIndex.intValue();
	}

	/**
	 * Positioning is not supported. This method and the other cursor moves apart from next() do
	 * nothing and report false, leaving rowIndex where it was.
	 */
	public boolean absolute(int arg0) throws SQLException
	{
		return false;
	}

	public void afterLast() throws SQLException
	{
	}

	public void beforeFirst() throws SQLException
	{
	}

	public void cancelRowUpdates() throws SQLException
	{
	}

	public void clearWarnings() throws SQLException
	{
	}

	@Override
	public void close() throws SQLException
	{
		// The context's cursor is cleared before local state is dropped. Afterwards rows is null,
		// which is what isClosed tests, and rowIndex -1 makes the row-reading getters throw their
		// iterate-first error.
		if (context != null)
			context.setCursor(null);
		this.rowIndex = -1;
		this.metaData = null;
		this.rows = null;
	}

	public void deleteRow() throws SQLException
	{
	}

	public int findColumn(String arg0) throws SQLException
	{
		// An unknown name yields -1 here rather than an exception, so callers must check the
		// result before using it as an index.
		return columnIndex(arg0);
	}

	public boolean first() throws SQLException
	{
		return false;
	}

	public Array getArray(int i) throws SQLException
	{
		// Array, stream, Blob, Clob, Ref and URL access all throw SQLException, because every
		// value is kept only as text.
		throw new SQLException("getArray(int i) is not supported.");
	}

	public Array getArray(String colName) throws SQLException
	{
		throw new SQLException("getArray(String colName) is not supported.");
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new SQLException("getAsciiStream(int columnIndex) is not supported.");
	}

	public InputStream getAsciiStream(String columnName) throws SQLException {
		throw new SQLException("getAsciiStream(String columnName) is not suppoted.");
	}

	public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		// Index overloads look up the column name through ColumnMetaData and delegate to the name
		// overload. A metaData of another ResultSetMetaData type makes this cast throw
		// ClassCastException.
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getBigDecimal(colName);
	}

	public java.math.BigDecimal getBigDecimal(String columnName) throws SQLException {
		// rowIndex -1 means next() has not yet moved onto a row, or the set was closed. Each name
		// getter that reads a row performs this same check first.
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}
		java.math.BigDecimal value = null;
		try
		{
			int iColIndex = columnIndex(columnName);
			// 255 is the sentinel for "no rounding" and is kept when the name has no index.
			// Otherwise the meta-data scale applies: "12.345" with scale 2 becomes 12.35 under
			// HALF_UP.
			int scale = 255;
			if(iColIndex > -1)
			{
				scale = this.getMetaData().getScale(iColIndex);
			}
			
			Object obj = resolveValue(columnName);
			
			value = toBigDecimal(obj, scale);
			return value;
			

		}
		catch (Exception ex)
		{
			// Any failure, from resolving, the meta data or parsing, is rethrown as SQLException
			// carrying only the message. The original exception type and its stack are not
			// attached.
			throw new SQLException(ex.getMessage());
		}
	}

	public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		// The requested scale is applied after the meta-data scale, so the value is rounded twice.
		// With meta scale 3 and requested scale 2, "1.2345" becomes 1.235 and then 1.24.
		return getBigDecimal(columnIndex).setScale(scale, RoundingMode.HALF_UP);
	}

	public java.math.BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
		return getBigDecimal(columnName).setScale(scale, RoundingMode.HALF_UP);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new SQLException("getBinaryStream(int columnIndex) is not supported.");
	}

	public InputStream getBinaryStream(String columnName) throws SQLException {
		throw new SQLException("getBinaryStream(String columnName) is not supported.");
	}

	public Blob getBlob(int i) throws SQLException
	{
		throw new SQLException("getBlob(int i) is not supported.");
	}

	public Blob getBlob(String colName) throws SQLException
	{
		throw new SQLException("getBlob(String colName) is not supported.");
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getBoolean(colName);
	}

	@Override
	public boolean getBoolean(String columnName) throws SQLException {
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		boolean value = false;
		try
		{
			Object obj = resolveValue(columnName);
			// Null and empty text both read as false. Other text goes to parseBooleanOr with false
			// as the fallback argument.
			if (obj == null || obj.equals(""))
			{
				return false;
			}
			else
			{
				value = StringUtils.parseBooleanOr(obj.toString(), false);
				return value;
			}
		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}
	}

	public byte getByte(int columnIndex) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getByte(colName);
	}

	@Override
	public byte getByte(String columnName) throws SQLException {
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		byte value = 0;

		try
		{
			Object obj = resolveValue(columnName);
			// Null and empty text read as 0. Other text goes to parseByteOr with 0 as the fallback
			// argument.
			if (obj == null || obj.equals(""))
			{
				return 0;
			}
			else
			{
				value = StringUtils.parseByteOr(obj.toString(), (byte)0);
				return value;
			}

		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}
	}

	public byte[] getBytes(int columnIndex) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getBytes(colName);
	}

	@Override
	public byte[] getBytes(String columnName) throws SQLException {
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		byte[] value = null;
		try
		{
			Object obj = resolveValue(columnName);
			// toBytes turns each character into one byte. Null and empty text both give null.
			value = toBytes(obj);
			return value;
		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("getCharacterStream(int columnIndex) is not supported.");
	}

	public Reader getCharacterStream(String columnName) throws SQLException {
		throw new SQLException("getCharacterStream(String columnName) is not supported.");
	}

	public Clob getClob(int i) throws SQLException
	{
		throw new SQLException("getClob(int i) is not supported.");
	}

	public Clob getClob(String colName) throws SQLException
	{
		throw new SQLException("getClob(String colName) is not supported.");
	}

	public int getConcurrency() throws SQLException
	{
		// Matches the update* methods below, which accept their arguments and discard them.
		return CONCUR_READ_ONLY;
	}

	public String getCursorName() throws SQLException
	{
		// Cursor names and fetch settings are not supported. The fetch getters throw, while
		// setFetchDirection and setFetchSize silently ignore their arguments.
		throw new SQLException("getCursorName() is not supported.");
	}

	public Date getDate(int columnIndex) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getDate(colName);
	}

	public Date getDate(String colName) throws SQLException
	{
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}
		Date value = null;

		try
		{
			Object obj = resolveValue(colName);
			// Parsing goes through resolveSource, and the result keeps the parsed instant's
			// milliseconds. Null or empty text gives null.
			value = toDate(obj);
			return value;
		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getDate(colName, cal);
	}

	public Date getDate(String colName, Calendar cal) throws SQLException
	{
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}
		Date value = null;

		try
		{
			Object obj = resolveValue(colName);
			// toDateInCalendar writes the parsed instant into the caller's Calendar and builds the
			// Date from it, so the passed calendar is left holding that instant.
			value = toDateInCalendar(obj, cal);
			return value;
		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}
	}

	public double getDouble(int columnIndex) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getDouble(colName);
	}

	@Override
	public double getDouble(String columnName) throws SQLException
	{
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		double value = 0;

		try
		{
			int iColIndex = columnIndex(columnName);
			
			int scale = 255;
			if(iColIndex > -1)
			{
				scale = this.getMetaData().getScale(iColIndex);
			}
			
			Object obj = resolveValue(columnName);
			
			value = toDouble(obj, scale);
			return value;

		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}
	}

	public int getFetchDirection() throws SQLException {
			throw new SQLException("getFetchDirection() is not supported.");
	}

	public int getFetchSize() throws SQLException {
			throw new SQLException("getFetchSize() is not supported");
	}

	public float getFloat(int columnIndex) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getFloat(colName);
	}

	@Override
	public float getFloat(String columnName) throws SQLException {
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		float value = 0;
		
		try
		{
			int iColIndex = columnIndex(columnName);

			int scale = 255;
			if(iColIndex > -1)
			{
				scale = this.getMetaData().getScale(iColIndex);
			}
			
			Object obj = resolveValue(columnName);
			
			value = toFloat(obj, scale);
			
			return value;
		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}
	}

	public int getInt(int columnIndex) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getInt(colName);
	}

	@Override
	public int getInt(String columnName) throws SQLException
	{
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		int value = 0;
		try
		{
			Object obj = resolveValue(columnName);
			// Null and empty text read as 0. Other text goes to parseIntOr with 0 as the fallback
			// argument.
			value = toInt(obj);
			return value;
		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}
	}

	public long getLong(int columnIndex) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getLong(colName);
	}

	@Override
	public long getLong(String columnName) throws SQLException
	{
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		long value = 0;

		try
		{
			Object obj = resolveValue(columnName);
			// Null and empty text read as 0L. Other text goes to parseLongOr with 0 as the
			// fallback argument.
			value = toLong(obj);
			return value;
		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		// Casts to ColumnMetaData, so a metaData of another type throws here and in every index
		// getter. resolveValue additionally casts the result to ColumnMapper to reach the source
		// table definition.
		return (ColumnMetaData) metaData;
	}

	/**
	 * Returns the column value converted to the Java type that matches the
	 * column's SQL type in the meta data (see getColumnType(int)). The value is
	 * first read as a string and then converted through the typed getters, so
	 * calling the typed getter directly (i.e. getDouble(1)) is faster.
	 *
	 * @param columnIndex Column number (first column is 1)
	 * @return Object the converted value, or null
	 */

	public Object getObject(int columnIndex) throws SQLException
	{
		Object obj = null;
		String obj_value = null;
		String colName = null;

		if (rowIndex == -1) {
			throw new SQLException("You must iterate through the result set and check for the next row before reading from it.");
		}
		
		// Returns null without resolving anything when metaData or rows is null or the current row
		// entry is null. This path leaves lastWasNull as it was.
		if (metaData == null || rows == null || rows.get(this.rowIndex) == null)
			return null;

		colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);

		try
		{
			// The resolved text serves only as the null test and as the default result.
			// convertColumn reads the value again through the typed getter chosen by the column
			// type.
			obj_value = resolveValue(colName);
		}
		catch (RSBException ex)
		{
			throw new SQLException(ex.getMessage());
		}

		obj = convertColumn(obj_value, columnIndex);

		return obj;

	}

	public Object getObject(String colName) throws SQLException
	{
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		Object obj = null;
		String obj_value = null;

		// An unknown name still returns the resolved text, so a name found only as a parameter or
		// constant yields its text. A known name goes to getObject(int) with the index from
		// columnIndexes, which therefore must use the same numbering as ColumnMetaData.
		int ifield = columnIndex(colName);

		try
		{
			obj_value = resolveValue(colName);
		}
		catch (RSBException ex)
		{
			throw new SQLException(ex.getMessage());
		}

		if (ifield == -1)
		{
			obj = obj_value;
		}
		else
			obj = getObject(ifield);

		return obj;

	}

	public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
		throw new SQLException("getObject(int i, Map<String, Class<?> map) is not supported.");
	}

	public Object getObject(String colName, Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLException("getObject(String colName, Map<String, Class<?> map) is not supported.");
	}

	public Ref getRef(int i) throws SQLException {
		throw new SQLException("getRef(int i) is not supported.");
	}

	public Ref getRef(String colName) throws SQLException {
		throw new SQLException("getRef(String colName) is not supported.");
	}

	public int getRow() throws SQLException
	{
		int value = 0;

		// Before the first next() rowIndex is -1, so this reports 0. After the first successful
		// next() it reports 1.
		value = rowIndex + 1;

		return value;
	}

	public short getShort(int columnIndex) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getShort(colName);
	}

	@Override
	public short getShort(String columnName) throws SQLException
	{
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		short value = 0;
		try
		{
			Object obj = resolveValue(columnName);
			// Null and empty text read as 0. Other text goes to parseShortOr with 0 as the
			// fallback argument.
			value = toShort(obj);
			return value;
		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}
	}

	public Statement getStatement() throws SQLException
	{
		return statement;

	}

	public String getString(int columnIndex) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getString(colName);
	}

	 @Override
	 public String getString(String columnName) throws SQLException
	 {
	
		 if (rowIndex == -1) {
			 throw new SQLException("You must iterate through the result set and check for the next row before reading from it.");
		 }
		
	
		 String value = null;
	
		 try
		 {
			// Returns the resolved text with no conversion. A missing attribute comes back as
			// null, and a null current row as an empty string.
			value = resolveValue(columnName);

			return value;
	
		 }
		 catch (Exception ex)
		 {
			 throw new SQLException(ex.getMessage());
		 }
	 }


	/**
	 * Produces the text for one column of the current row. Precedence is the trial placeholder
	 * first, then a parameter function registered under the name, then a constant, then the stored
	 * attribute. Only the last path can set lastWasNull.
	 */
	private String resolveValue(String columnName) throws RSBException
	{
		SelectBuilder tableDef = null;
		// Reset before any early return, so a placeholder, function or constant result counts as
		// non-null.
		lastWasNull = false;

		try // catch in case we've set metadata to something besides ColumnMapper
		{
			// Any exception in this block is swallowed, including a metaData that is not a
			// ColumnMapper. tableDef may then stay null and the placeholder check is skipped.
			tableDef = ((ColumnMapper)getMetaData()).source;

			// check for trial version:
			int column = columnIndex(columnName);
			if (column > -1)
			{
				int type = getMetaData().getColumnType(column);
				int size = getMetaData().getColumnDisplaySize(column);
				boolean primaryOrFK = ((ColumnMetaData)getMetaData()).isKeyColumn(column);
				// The placeholder replaces only non-key VARCHAR columns wide enough to hold its 17
				// characters, and only once rowsRead passes the context's limit. Other columns
				// keep their real values.
				if (context != null && context.trialMode && rowsRead > context.trialRowLimit && !primaryOrFK && type == java.sql.Types.VARCHAR && size >= "N/A-Trial Version".length())
				{
					return "N/A-Trial Version";
				}
			}
		} catch (Exception ex){}

		// searchName keeps the caller's spelling, or "" for null, for the raw-name, parameter and
		// constant lookups. columnKey is the mapped key that is looked up on the row.
		String searchName = columnName == null ? "" : columnName;

		String columnKey = mapColumnName(columnName);
		if (useRawName)	columnKey = searchName;

		int dot = -1;
		// Only the first dot splits. "o.total" gives prefix "o" and suffix "total"; if aliases
		// holds key "orders" with value "o", the key becomes "orders.total", otherwise it is
		// rebuilt unchanged.
		if ((dot = columnKey.indexOf('.')) > -1)
		{
			String prefix = columnKey.substring(0, dot);
			String suffix = columnKey.substring(dot + 1);

			// replace a table alias with the table it stands for
			for (Map.Entry<String, String> pair : tableDef.aliases.entrySet())
			{
				// aliases maps a table name to its alias, so the match is made on the value and
				// the key is substituted. The comparison ignores case, and the first match wins.
				if (pair.getValue().equalsIgnoreCase(prefix))
				{
					prefix = pair.getKey();
					break;
				}
			}
			columnKey = prefix + '.' + suffix;
		}

		// The current row is the entry that next() last positioned on. A null entry gives an empty
		// string below rather than null.
		RSBItem row = this.rows.get(this.rowIndex);
		boolean bNullValue = false;

		if (bNullValue && tableDef != null && !tableDef.prefix.startsWith("sys_"))
		{
			columnKey = searchName;
		}

		// map the column to its internal name when configured
		if (context != null && tableDef != null && Settings.instance.isEnabled("UseInternalName"))
		{
			String tableName = tableDef.prefix;
			try
			{
				// Takes the first schema column of the source table whose name equals the key,
				// ignoring case, and that has a non-empty InternalColumnName. Matching columns
				// with an empty value are skipped, and lookup errors leave the key as it was.
				for (RSBItem colRow : context.getColumnSchema(tableName, SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA))
				{
					 String currentCol = CacheUtils.getColumnName(colRow);
					 if (columnKey.toLowerCase().equals(currentCol.toLowerCase())){
						 String attVal = colRow.getAttr("InternalColumnName");
						 if(attVal != null && attVal.length() > 0) {
							 columnKey = attVal;
							 break;
						 }
					 }
				 }
			} catch (Exception ex){}
			
		}

		// The XML-safe conversion happens last, after alias and internal-name mapping have matched
		// on the unconverted key. The row attribute is then read under the converted form.
		columnKey = StringUtils.toSafeXmlName(columnKey);
		String retVal = row==null?"":row.getAttr(columnKey);

		FunctionEvaluator fc = null;
		if (context != null)
			fc = context.getParameterDef(searchName);
		// A parameter definition registered under the caller's name overrides the stored value by
		// evaluating against the whole row, unless useRawName is set.
		if (!useRawName && fc != null)
		{
			return fc.evaluate(row);
		}

		GroupByItem cv;
		// A constant registered under the caller's name is checked next and also bypasses the
		// stored attribute, even when that attribute exists.
		if (!bNullValue && context != null && (cv = context.getConstantValue(searchName)) != null)
			return cv.text;

		// Only a missing attribute marks null. An empty string is not null here, even though the
		// numeric getters read it as 0 and the date getters as null.
		if (retVal == null)
			lastWasNull = true;

		return retVal;
	}

	public Time getTime(int columnIndex) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getTime(colName);
	}

	public Time getTime(String colName) throws SQLException
	{
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		Time value = null;

		try
		{
			Object obj = resolveValue(colName);

			// Delegates parsing to toTime, so text must be "HH:mm:ss" or a date-time containing
			// 'T'.
			value = toTime(obj);
			return value;

		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}

	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getTime(colName, cal);
	}

	public Time getTime(String colName, Calendar cal) throws SQLException
	{
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		Time value = null;

		try
		{

			Object obj = resolveValue(colName);

			// The caller's Calendar receives the parsed time's milliseconds and is left modified.
			value = toTimeInCalendar(obj, cal);
			return value;

		}
		catch (Exception ex)
		{
			throw new SQLException(ex.getMessage());
		}

	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getTimestamp(colName);
	}

	@Override
	public Timestamp getTimestamp(String columnName) throws SQLException
	{
		if (rowIndex == -1) {
			throw new SQLException(
					"You must iterate through the result set and check for the next row before reading from it.");
		}

		Object obj = null;
		Timestamp value = null;


		try
		{

			obj = resolveValue(columnName);
			value = toTimestamp(obj);
			return value;
		}
		catch (Exception ex)
		{
			// Every failure is reported as "Cannot parse" followed by the raw value, or "null"
			// when resolving itself failed. The underlying message is dropped.
			throw new SQLException("Cannot parse " + obj);
		}
	}

	/**
	 * Parses the text into a DateTimeBuilder, ending with DateTimeBuilder.parse(value). Parse
	 * failures propagate to the calling to* helper, and from there the getter turns them into
	 * SQLException.
	 */
	private static final DateTimeBuilder resolveSource(String value) throws RSBException
	{
		String[] localCultures = new String[0];
		DateTimeBuilder ret = null;
		if (!StringUtils.isEmpty(""))
			localCultures = StringUtils.splitTrimmed("", true, ";");
		for (String lc : localCultures)
		{
			try
			{
				ret = DateTimeBuilder.parse(value, lc);
				break;
			}
			catch (Exception ex){}
		}
		if (ret == null)
		{
			 ret = DateTimeBuilder.parse(value);
		}
		return ret;
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		String colName = ((ColumnMetaData) metaData).getColumnName(columnIndex);
		return getTimestamp(colName, cal);
	}

	public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException
	{
		Object obj = null;
		Timestamp value = null;
		try
		{

			obj = resolveValue(columnName);

			value = toTimestampInCalendar(obj, cal);
			return value;
		}
		catch (Exception ex)
		{
			// Uses the same "Cannot parse" message as getTimestamp(String), and substitutes "null"
			// when resolving failed before any value was obtained.
			throw new SQLException("Cannot parse " + (obj == null ? "null" : obj.toString()));
		}
	}

	public int getType() throws SQLException
	{
		// Matches next(), the only cursor movement that changes rowIndex.
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public URL getURL(int columnIndex) throws SQLException
	{
		throw new SQLException("getURL(int columnIndex) is not supported.");
	}

	public URL getURL(String columnName) throws SQLException
	{
		throw new SQLException("getURL(String columnName) is not supported.");
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
		throw new SQLException("getUnicodeStream(int columnIndex) is not supported.");
	}

	public InputStream getUnicodeStream(String columnName) throws SQLException
	{
		throw new SQLException("getUnicodeStream(String columnName) is not supported.");
	}

	public SQLWarning getWarnings() throws SQLException
	{
		// Returns a fresh, empty warning on each call rather than null. No warnings are kept,
		// which is why clearWarnings has nothing to do.
		return new SQLWarning();
	}

	public void insertRow() throws SQLException
	{
	}

	public boolean isAfterLast() throws SQLException
	{
		return false;
	}

	public boolean isBeforeFirst() throws SQLException
	{
		return false;
	}

	public boolean isFirst() throws SQLException
	{
		return false;
	}

	public boolean isLast() throws SQLException
	{
		return false;
	}

	public boolean last() throws SQLException
	{
		return false;
	}

	public void moveToCurrentRow() throws SQLException
	{
	}

	public void moveToInsertRow() throws SQLException
	{
	}

	public boolean next() throws SQLException
	{
		// Advances only while another row exists. With 3 rows rowIndex goes -1, 0, 1, 2; the
		// fourth call returns false and leaves it at 2, so reads after the end still see the last
		// row.
		if (rowIndex < rows.size() - 1)
		{
			rowIndex++;
			return true;
		}
		return false;
	}

	@Override
	public boolean advanceRow() throws Exception {
		// Hook used by ResultSetBase; it advances exactly as next() does.
		return next();
	}

	public boolean previous() throws SQLException
	{
		return false;
	}

	public void refreshRow() throws SQLException
	{
	}

	public boolean relative(int arg0) throws SQLException
	{
		return false;
	}

	public boolean rowDeleted() throws SQLException
	{
		return false;
	}

	public boolean rowInserted() throws SQLException
	{
		return false;
	}

	public boolean rowUpdated() throws SQLException
	{
		return false;
	}

	public void setFetchDirection(int arg0) throws SQLException
	{
	}

	public void setFetchSize(int arg0) throws SQLException
	{
	}

	/**
	 * All update, insert and delete members accept their arguments and change nothing, which keeps
	 * the set read-only as getConcurrency reports.
	 */
	public void updateArray(int columnIndex, Array x) throws SQLException
	{
	}

	public void updateArray(String columnName, Array x) throws SQLException
	{
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
	{
	}

	public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException
	{
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
	{
	}

	public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException
	{
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
	{
	}

	public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException
	{
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException
	{
	}

	public void updateBlob(String columnName, Blob x) throws SQLException
	{
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException
	{
	}

	public void updateBoolean(String columnName, boolean x) throws SQLException
	{
	}

	public void updateByte(int columnIndex, byte x) throws SQLException
	{
	}

	public void updateByte(String columnName, byte x) throws SQLException
	{
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException
	{
	}

	public void updateBytes(String columnName, byte[] x) throws SQLException
	{
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
	{
	}

	public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException
	{
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException
	{
	}

	public void updateClob(String columnName, Clob x) throws SQLException
	{
	}

	public void updateDate(int columnIndex, Date x) throws SQLException
	{
	}

	public void updateDate(String columnName, Date x) throws SQLException
	{
	}

	public void updateDouble(int columnIndex, double x) throws SQLException
	{
	}

	public void updateDouble(String columnName, double x) throws SQLException
	{
	}

	public void updateFloat(int columnIndex, float x) throws SQLException
	{
	}

	public void updateFloat(String columnName, float x) throws SQLException
	{
	}

	public void updateInt(int columnIndex, int x) throws SQLException
	{
	}

	public void updateInt(String columnName, int x) throws SQLException
	{
	}

	public void updateLong(int columnIndex, long x) throws SQLException
	{
	}

	public void updateLong(String columnName, long x) throws SQLException
	{
	}

	public void updateNull(int columnIndex) throws SQLException
	{
	}

	public void updateNull(String columnName) throws SQLException
	{
	}

	public void updateObject(int columnIndex, Object x) throws SQLException
	{
	}

	public void updateObject(String columnName, Object x) throws SQLException
	{
	}

	public void updateObject(int columnIndex, Object x, int scale) throws SQLException
	{
	}

	public void updateObject(String columnName, Object x, int scale) throws SQLException
	{
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException
	{
	}

	public void updateRef(String columnName, Ref x) throws SQLException
	{
	}

	public void updateRow() throws SQLException
	{
	}

	public void updateShort(int columnIndex, short x) throws SQLException
	{
	}

	public void updateShort(String columnName, short x) throws SQLException
	{
	}

	public void updateString(int columnIndex, String x) throws SQLException
	{
	}

	public void updateString(String columnName, String x) throws SQLException
	{
	}

	public void updateTime(int columnIndex, Time x) throws SQLException
	{
	}

	public void updateTime(String columnName, Time x) throws SQLException
	{
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
	{
	}

	public void updateTimestamp(String columnName, Timestamp x) throws SQLException
	{
	}

	public boolean wasNull() throws SQLException
	{
		// Reflects the last resolveValue call, including the extra calls that getObject makes
		// internally.
		return lastWasNull;
	}

	protected ResultSet copyResultSet()
	{
		// The copy shares the same rows list, metaData and context objects by reference. Its
		// rowIndex, statement and useRawName are not taken from this instance.
		ResultSet rs = new DynamicsResultSet();
		((DynamicsResultSet) rs).rows = this.rows;
		((DynamicsResultSet) rs).metaData = this.metaData;
		((DynamicsResultSet) rs).context = this.context;
		return rs;
	}

	protected BigDecimal toBigDecimal(Object value, int scale) throws Exception
	{
		// Null and empty text give BigDecimal.ZERO, so wasNull is needed to tell them apart. Other
		// text goes to parseBigDecimalOr with ZERO as the fallback argument.
		if (value == null || value.equals(""))
			return BigDecimal.ZERO;
		BigDecimal dec = StringUtils.parseBigDecimalOr(value.toString(), BigDecimal.ZERO);
		// Skipping the sentinel keeps the parsed scale, so "1.50" stays 1.50 when the column has
		// no index.
		if(scale != 255)
			dec = dec.setScale(scale, RoundingMode.HALF_UP);
		return dec;

	}

	protected byte[] toBytes(Object value) throws Exception
	{
		if (value == null || value.equals(""))
			return null;
		String strValue = value.toString();
		// Each char is narrowed to one byte, keeping its low 8 bits. "Aé" gives 65 and -23 (0xE9),
		// and a char above 0xFF keeps only its low byte.
		byte[] bytes = new byte[strValue.length()];
		for (int the_byte = 0; the_byte < bytes.length; the_byte++)
		{
			bytes[the_byte] = (byte) strValue.charAt(the_byte);
		}

		return bytes;
	}

	protected Date toDate(Object value) throws Exception
	{
		if (value == null || value.equals(""))
			return null;
		// The Date carries the full instant in milliseconds, including any time-of-day part that
		// was parsed.
		DateTimeBuilder hcBuilder = resolveSource(value.toString());
		
		return new Date(hcBuilder.toDate().getTime());
	}

	protected Date toDateInCalendar(Object value, Calendar cal) throws Exception
	{
		if (value == null || value.equals(""))
			return null;
		// The caller's Calendar receives the parsed milliseconds, and the Date is built back from
		// that same instant.
		cal.setTimeInMillis(resolveSource(value.toString()).toDate().getTime());
		return new Date(cal.getTime().getTime());
	}

	protected double toDouble(Object value, int scale) throws Exception
	{
		if (value == null || value.equals(""))
			return 0;
		
		// Null and empty text read as 0. Other text goes to parseDoubleOr with 0.0 as the fallback
		// argument.
		Double dbl = StringUtils.parseDoubleOr(value.toString(), 0.0);
		if(scale == 255)
			return dbl;
		else
		{
			// Rounds from the shortest decimal text of the double rather than its exact binary
			// value. For 2.675 the text "2.675" rounds to 2.68, whereas the exact binary value
			// lies just below 2.675 and would give 2.67.
			BigDecimal dec = new BigDecimal(Double.toString(dbl));	//doubles are tricky!
			dec = dec.setScale(scale, RoundingMode.HALF_UP);
			return dec.doubleValue();
		}
	}

	protected float toFloat(Object value, int scale) throws Exception
	{
		if (value == null || value.equals(""))
			return 0;
		float retval = StringUtils.parseFloatOr(value.toString(), 0.0F);
		
		// There is no 255 check here. The default scale pads to 255 decimal places before
		// floatValue, which leaves 1.5 as 1.5, while a smaller meta-data scale rounds HALF_UP from
		// the float's decimal text.
		BigDecimal b = new BigDecimal(Float.toString(retval));
		BigDecimal d = b.setScale(scale, RoundingMode.HALF_UP);
		
		return d.floatValue();
	}

	protected int toInt(Object value) throws Exception
	{
		if (value == null || value.equals(""))
			return 0;
		return StringUtils.parseIntOr(value.toString(), 0);
	}

	protected long toLong(Object value) throws Exception
	{
		if (value == null || value.equals(""))
			return 0;
		return StringUtils.parseLongOr(value.toString(), 0L);
	}

	protected Object convertColumn(Object value, int columnIndex) throws SQLException
	{
		Object result = null;
		if (value == null)
			return null;
		// Dispatches on the meta-data SQL type. Each typed branch calls the index getter, which
		// resolves the value again, so value matters only for the null test and the default
		// branch. NUMERIC and DECIMAL come back as Double, and any unlisted type such as VARCHAR
		// returns the text unchanged.
		switch (((ColumnMetaData) metaData).getColumnType(columnIndex))
		{
			case Types.TINYINT:
				result = getByte(columnIndex);
				break;
			case Types.BIGINT:
				result = getLong(columnIndex);
				break;
			case Types.NULL:
				result = null;
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.DOUBLE:
				result = getDouble(columnIndex);
				break;
			case Types.INTEGER:
				result = getInt(columnIndex);
				break;
			case Types.SMALLINT:
				result = getShort(columnIndex);
				break;
			case Types.FLOAT:
				result = getFloat(columnIndex);
				break;
			case Types.BOOLEAN:
				result = Boolean.valueOf(getBoolean(columnIndex));
				break;
			case Types.DATE:
				result = getDate(columnIndex);
				break;
			case Types.TIME:
				result = getTime(columnIndex);
				break;
			case Types.TIMESTAMP:
				result = getTimestamp(columnIndex);
				break;
			default:
				result = value;
		}
		return result;
	}

	protected short toShort(Object value) throws Exception
	{
		if (value == null || value.equals(""))
			return 0;
		return StringUtils.parseShortOr(value.toString(), (short) 0);
	}

	protected Time toTime(Object value) throws Exception
	{
		if (value == null || value.equals(""))
			return null;
		String s = value.toString();
		int i = -1;
		// Text containing 'T' is treated as a date-time, parsed by resolveSource and reduced to
		// the "HH:mm:ss" text of Time.toString. Other text must already have that form, or
		// Time.valueOf throws IllegalArgumentException, which the getter wraps.
		if ((i = s.indexOf('T')) > -1)
			s = new Time(resolveSource(s).toDate().getTime()).toString();
		return Time.valueOf(s);
	}

	protected Time toTimeInCalendar(Object value, Calendar cal) throws Exception
	{
		if (value == null || value.equals(""))
			return null;
		// Parsing runs through toTime first, so the same 'T' rule and format limits apply before
		// the calendar is set.
		cal.setTimeInMillis(toTime(value).getTime());
		return new Time(cal.getTime().getTime());
	}

	protected Timestamp toTimestamp(Object value) throws Exception
	{
		if (value == null || value.equals(""))
			return null;
		DateTimeBuilder hcBuilder = resolveSource(value.toString());
		return new Timestamp(hcBuilder.toDate().getTime());
	}

	protected Timestamp toTimestampInCalendar(Object value, Calendar cal) throws Exception
	{
		if (value == null || value.equals(""))
			return null;
		// The caller's Calendar is set to the parsed instant, and the Timestamp is built from it
		// with millisecond precision.
		cal.setTimeInMillis(resolveSource(value.toString()).toDate().getTime());
		return new Timestamp(cal.getTime().getTime());
	}

	/* JDBC 4 members: updates are ignored like the others (read-only results); RowId, NClob, SQLXML and N-streams are not supported. */

	public RowId getRowId(int columnIndex) throws SQLException
	{
		// RowId, NClob, SQLXML and N-character streams throw, just as the older stream and LOB
		// getters do.
		throw new SQLException("getRowId(int columnIndex) is not supported.");
	}

	public RowId getRowId(String columnLabel) throws SQLException
	{
		throw new SQLException("getRowId(String columnLabel) is not supported.");
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException
	{
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException
	{
	}

	public void updateNString(int columnIndex, String x) throws SQLException
	{
	}

	public void updateNString(String columnLabel, String x) throws SQLException
	{
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException
	{
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException
	{
	}

	public NClob getNClob(int columnIndex) throws SQLException
	{
		throw new SQLException("getNClob(int columnIndex) is not supported.");
	}

	public NClob getNClob(String columnLabel) throws SQLException
	{
		throw new SQLException("getNClob(String columnLabel) is not supported.");
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException
	{
		throw new SQLException("getSQLXML(int columnIndex) is not supported.");
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException
	{
		throw new SQLException("getSQLXML(String columnLabel) is not supported.");
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
	{
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
	{
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		throw new SQLException("getNCharacterStream(int columnIndex) is not supported.");
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException
	{
		throw new SQLException("getNCharacterStream(String columnLabel) is not supported.");
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
	{
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
	{
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
	{
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
	{
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
	{
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
	{
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
	{
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
	{
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException
	{
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException
	{
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
	{
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
	{
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
	{
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
	{
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
	{
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
	{
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
	{
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
	{
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
	{
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
	{
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException
	{
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException
	{
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException
	{
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException
	{
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException
	{
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException
	{
	}

	public String getNString(int columnIndex) throws SQLException
	{
		// N-strings use the plain text path, because every value is held as a Java String already.
		return getString(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException
	{
		return getString(columnLabel);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		// type.cast throws ClassCastException when the converted value is of another class. An
		// INTEGER column yields Integer, so asking for Long.class fails, while a null result casts
		// to null.
		return type.cast(getObject(columnIndex));
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
	{
		return type.cast(getObject(columnLabel));
	}

	public int getHoldability() throws SQLException
	{
		// A fixed answer; no transaction handling in this class depends on it.
		return CLOSE_CURSORS_AT_COMMIT;
	}

	public boolean isClosed() throws SQLException
	{
		// rows becomes null only through close(), so a set whose rows were never assigned also
		// reports itself closed.
		return this.rows == null;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Only this object can be unwrapped. Any interface or class it does not implement gets
		// SQLException, and isWrapperFor answers the same test.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}
}
