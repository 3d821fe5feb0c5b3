package LanveZa;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;

/**
 * Simple implementation of a CallableStatement. Values of OUT parameters
 * are read by name from the first row of the result set produced by the
 * statement execution.
 */
public class CallableStatementImpl extends RssPreparedStatement implements
        CallableStatement {
    /** Underlying parameter metadata object. */
    private ParameterMetadataImpl parameterMetaData = null;
    /** Result set. */
    private ResultSet resultSet2 = null;
    /** Registered parameter names contained in storage. */
    private HashSet<String> registeredNames = new HashSet<String>();

    CallableStatementImpl(String sql, EngineConnectionBase conn)
            throws SQLException {
        super(sql, conn);
        this.executor.mode = 4;
        this.executor.cacheState.setMode(4);
        // the JDBC escape {call name(...)} runs as EXEC name ...
        if (sql != null && sql.trim().startsWith("{")) {
            super.parseSql();
            this.sql = this.parser.toSql();
        }
    }

    /**
     * Gets a parameter by index.
     * @param parameterIndex The index id.
     * @return The parameter.
     */
    public String getString(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getString(parameterName);
    }

    /**
     * Gets a parameter by name.
     * @param parameterName The parameter name.
     * @return The parameter.
     */
    public String getString(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getString(parameterName);
    }

    /**
     * Registers the SQL type of a parameter that is already an OUT
     * parameter.
     */
    public void registerOutParameter(int parameterIndex, int sqlType)
            throws SQLException {
        checkOutParameter(parameterIndex);
        ((ParameterMetadataImpl) getParameterMetaData()).setStoredType(
                parameterIndex, sqlType);
    }

    /**
     * Registers the SQL type of the parameter with the given name.
     */
    public void registerOutParameter(String parameterName, int sqlType)
            throws SQLException {
        int parameterIndex = findParameterIndex(parameterName);
        ((ParameterMetadataImpl) getParameterMetaData()).setStoredType(
                parameterIndex, sqlType);
    }

    /**
     * This method ignores the scale parameter.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale)
            throws SQLException {
        registerOutParameter(parameterIndex, sqlType);
    }

    /**
     * This method ignores the typeName parameter.
     */
    public void registerOutParameter(int parameterIndex, int sqlType,
            String typeName) throws SQLException {
        registerOutParameter(parameterIndex, sqlType);
    }

    /**
     * This method ignores the scale parameter.
     */
    public void registerOutParameter(String parameterName, int sqlType,
            int scale) throws SQLException {
        registerOutParameter(parameterName, sqlType);
    }

    /**
     * This method ignores the typeName parameter.
     */
    public void registerOutParameter(String parameterName, int sqlType,
            String typeName) throws SQLException {
        registerOutParameter(parameterName, sqlType);
    }

    /**
     * Checks whether parameter by name is OUT.
     * @param parameterName parameter name to check.
     * @throws SQLException if error is found.
     */
    private void checkOutParameterByName(String parameterName)
            throws SQLException {
        checkOutParameter(findParameterIndex(parameterName));
    }

    /**
     * Checks whether parameter by index is OUT.
     * @param parameterIndex parameter index to check.
     * @throws SQLException if error is found.
     */
    private void checkOutParameter(int parameterIndex) throws SQLException {
        checkParameterIndex(parameterIndex);
        if (getParameterMetaData().getParameterMode(parameterIndex) 
                != ParameterMetaData.parameterModeOut) {
            throw new SQLException("Parameter at index [" + parameterIndex
            + "] is not an output parameter.");
        }
    }

    /**
     * Finds parameter index in case-insensitive fashion.
     * @param name the name to search by.
     * @return index from 1 to n.
     * @throws SQLException if parameter is not found.
     */
    private int findParameterIndex(String name) throws SQLException {
        ParameterMetadataImpl meta = (ParameterMetadataImpl)
            getParameterMetaData();
        String searchName = name.toLowerCase();
        int counterLimit = meta.getParameterCount();
    
        for (int i = 1; i <= counterLimit; i++) {
            if (meta.getParameterName(i).toLowerCase().equals(searchName)) {
                return i;
            }
        }
        throw new SQLException("No parameter named [" + searchName
                + "] was found.");
    }

    /**
     * Gets parameter name by index.
     * @param parameterIndex the index.
     * @return name of the parameter.
     * @throws SQLException if parameter is not found.
     */
    private String getParameterName(int parameterIndex) throws SQLException {
        checkParameterIndex(parameterIndex);
        return ((ParameterMetadataImpl) getParameterMetaData()).
            getParameterName(parameterIndex);
    }

    /**
     * Setting parameters from a stream is not supported.
     */
    public void setAsciiStream(String parameterName, InputStream x, int length)
            throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    
    /**
     * Records the parameter value, replacing an earlier value of the same
     * parameter.
     * @param parameterIndex numeric index of the parameter.
     * @param value the object to store.
     */
    private void setParameterByIndex(int parameterIndex, Object value) {
        super.logParameter(Integer.valueOf(parameterIndex), value);
        clearParameter(parameterIndex);
        this.executor.params.add(new OptionEntry("" + parameterIndex, value));
    }

    /**
     * Records the parameter value, replacing an earlier value of the same
     * parameter.
     * @param parameterName name of the parameter.
     * @param value the object to store.
     */
    private void setParameterByName(String parameterName, Object value) {
        super.logParameter(parameterName, value);
        clearExistingParameter(parameterName);
        this.executor.params.add(new OptionEntry(parameterName, value));
    }

    /**
     * Clears existing parameter which was submitted by the user. 
     * @param parameterName the parameter name to clear.
     */
    private void clearExistingParameter(String parameterName) {
        String searchName = parameterName.toUpperCase();

        if (this.registeredNames.contains(searchName)) {
            for (int i = 0; i < this.executor.params.size(); i++) {
                OptionEntry value = this.executor.params.get(i);

                if (value.name.toUpperCase().equals(searchName)) {
                    this.executor.params.remove(i);
                    break;
                }
            }
        }
        this.registeredNames.add(searchName);
    }

    /**
     * Sets parameters as BigDecimal.
     * @param parameterName The parameter name to use.
     * @param x The new big decimal value.
     */
    public void setBigDecimal(String parameterName, BigDecimal x)
        throws SQLException {
        setParameterByName(parameterName, x);
    }

    /**
     * Binary stream parameters setter is not supported.
     */
    public void setBinaryStream(String parameterName, InputStream x, int length)
            throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    /**
     * Sets boolean parameter by name.
     * @param parameterName The parameter name to use.
     * @param x The new boolean value.
     */
    public void setBoolean(String parameterName, boolean x)
        throws SQLException {
        setParameterByName(parameterName, Boolean.valueOf(x));
    }
    
    /**
     * Sets byte by name.
     * @param parameterName The parameter name to use.
     * @param x The new byte value.
     */
    public void setByte(String parameterName, byte x)
        throws SQLException {
        setParameterByName(parameterName, Byte.valueOf(x));
    }

    /**
     * Sets byte array by name.
     * @param parameterName The parameter name to use.
     * @param x The new byte array value.
     */
    public void setBytes(String parameterName, byte[] x)
        throws SQLException {
        StringBuffer buffer = new StringBuffer();
        
        for (byte formatItem : x) {
            buffer.append(String.valueOf(formatItem));
        }
        setParameterByName(parameterName, buffer.toString());
    }
    
    /**
     * Character stream parameter setter is not supported.
     */
    public void setCharacterStream(
        String parameterName, Reader x, int length) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }
    
    /**
     * Sets parameter as date by the parameter name.
     */
    public void setDate(String parameterName, Date x) throws SQLException {
        setParameterByName(parameterName, x);
    }

    /**
     * Sets parameter as date by the parameter name.
     */
    public void setDate(String parameterName, Date x, Calendar cal)
        throws SQLException {
        setParameterByName(parameterName, x);
    }

    /**
     * Sets parameter as double by the parameter name.
     */
    public void setDouble(String parameterName, double x) throws SQLException {
        setParameterByName(parameterName, Double.valueOf(x));
    }

    /**
     * Sets parameter as float by the parameter name.
     */
    public void setFloat(String parameterName, float x) throws SQLException {
        setParameterByName(parameterName, Float.valueOf(x));
    }

    /**
     * Sets parameter as integer by the parameter name.
     */
    public void setInt(String parameterName, int x) throws SQLException {
        setParameterByName(parameterName, Integer.valueOf(x));
    }

    /**
     * Sets parameter as long by the parameter name.
     */
    public void setLong(String parameterName, long x) throws SQLException {
        setParameterByName(parameterName, Long.valueOf(x));
    }

    /**
     * Sets parameter as null by the parameter name.
     */
    public void setNull(String parameterName, int sqlType)
        throws SQLException {
        super.logParameter(parameterName, null);
        clearExistingParameter(parameterName);
    }

    /**
     * Sets parameter as null by the parameter name.
     */
    public void setNull(String parameterName, int sqlType, String typeName)
        throws SQLException {
        super.logParameter(parameterName, null);
        clearExistingParameter(parameterName);
    }

    /**
     * Sets parameter as an object by the parameter name.
     */
    public void setObject(String parameterName, Object x) throws SQLException {
        setParameterByName(parameterName, x);
    }

    /**
     * Sets parameter as an object by the parameter name.
     */
    public void setObject(String parameterName, Object x, int targetSqlType)
        throws SQLException {
        setParameterByName(parameterName, x);
    }

    /**
     * Sets parameter as an object by the parameter name.
     */
    public void setObject(String parameterName, Object x, int targetSqlType,
        int scale) throws SQLException {
        setParameterByName(parameterName, x);
    }

    /**
     * Sets parameter as short by the parameter name.
     */
    public void setShort(String parameterName, short x) throws SQLException {
        setParameterByName(parameterName, Short.valueOf(x));
    }

    /**
     * Sets parameter as a string by the parameter name.
     */
    public void setString(String parameterName, String x) throws SQLException {
        setParameterByName(parameterName, x);
    }

    /**
     * Sets parameter as time by the parameter name.
     */
    public void setTime(String parameterName, Time x) throws SQLException {
        setParameterByName(parameterName, x);
    }

    /**
     * Sets parameter as time by the parameter name.
     */
    public void setTime(String parameterName, Time x, Calendar cal)
        throws SQLException {
        setParameterByName(parameterName, x);
    }

    /**
     * Sets parameter as timestamp by the parameter name.
     */
    public void setTimestamp(String parameterName, Timestamp x)
        throws SQLException {
        setParameterByName(parameterName, x);
    }

    /**
     * Sets parameter as timestamp by the parameter name.
     */
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
        throws SQLException {
        setParameterByName(parameterName, x);
    }

    /**
     * URL parameters are not supported.
     */
    public void setURL(String parameterName, URL val) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    /**
     * Validates the parameter index against the parameter metadata.
     * @param parameterIndex the index of the parameter to check.
     * @throws SQLException on error.
     */
    private void checkParameterIndex(int parameterIndex)
        throws SQLException {
        ((ParameterMetadataImpl) getParameterMetaData()).checkIndex(
                parameterIndex);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, Float.valueOf(x));
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, Integer.valueOf(x));
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, Long.valueOf(x));
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, Short.valueOf(x));
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal)
            throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x)
        throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex,
        Timestamp x, Calendar cal) throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal)
        throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, Double.valueOf(x));
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, Byte.valueOf(x));
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        checkParameterIndex(parameterIndex);
        StringBuffer buffer = new StringBuffer();
        
        for (byte formatItem : x) {
            buffer.append(String.valueOf(formatItem));
        }
        setParameterByIndex(parameterIndex, buffer.toString());
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x)
        throws SQLException {
        checkParameterIndex(parameterIndex);
        setParameterByIndex(parameterIndex, Boolean.valueOf(x));
    }

    /**
     * Gets parameter as an integer by index.
     * @param parameterIndex The parameter index to identify.
     * @return The int value associated with index.
     */
    public int getInt(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getInt(parameterName);
    }

    /**
     * Gets parameter as an integer by name.
     * @param parameterName The parameter name to identify.
     * @return The int value associated with name.
     */
    public int getInt(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getInt(parameterName);
    }

    public Array getArray(int parameterIndex) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public Array getArray(String parameterName) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    /**
     * Gets number value as big decimal by index.
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getBigDecimal(parameterName);
    }

    /**
     * Gets number value as big decimal by name.
     */
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getBigDecimal(parameterName);
    }

    /**
     * Gets number value as big decimal by index with the given scale.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale)
            throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getBigDecimal(parameterName, scale);
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public Blob getBlob(String parameterName) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    /**
     * Returns parameter as boolean by index.
     * @param parameterIndex The parameter index to identify.
     * @return Boolean value associated with the specified parameter.
     */
    public boolean getBoolean(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getBoolean(parameterName);
    }

    /**
     * Gets parameter as boolean by name.
     * @param parameterName The parameter name to identify.
     * @return The boolean value associated with the parameter.
     */
    public boolean getBoolean(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getBoolean(parameterName);
    }

    /**
     * Gets parameter as byte by index.
     * @param parameterIndex The parameter index to identify.
     * @return The byte value associated with the parameter.
     */
    public byte getByte(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getByte(parameterName);
    }

    /**
     * Gets parameter as byte by name.
     * @param parameterName The parameter name to identify.
     * @return The byte value associated with the parameter.
     */
    public byte getByte(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getByte(parameterName);
    }

    /**
     * Reading a parameter as byte array is not supported.
     */
    public byte[] getBytes(int parameterIndex) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    /**
     * Reading a parameter as byte array is not supported.
     */
    public byte[] getBytes(String parameterName) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public Clob getClob(String parameterName) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    /**
     * Gets parameter as date by index.
     * @param parameterIndex The parameter index to identify.
     * @return The date value associated with the parameter.
     */
    public Date getDate(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getDate(parameterName);
    }

    /**
     * Gets parameter as date by name.
     * @param parameterName The parameter name to identify.
     * @return The date value associated with the parameter.
     */
    public Date getDate(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getDate(parameterName);
    }

    /**
     * Gets parameter as date by index.
     * @param parameterIndex The parameter index to identify.
     * @param cal The calendar instance passed.
     * @return The date value associated with the parameter.
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getDate(parameterName, cal);
    }

    /**
     * Gets parameter as date by name.
     * @param parameterName The parameter name to identify.
     * @param cal The calendar instance passed.
     * @return The date value associated with the parameter.
     */
    public Date getDate(String parameterName, Calendar cal)
            throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getDate(parameterName, cal);
    }

    /**
     * Gets parameter as double by index.
     * @param parameterIndex The parameter index to identify.
     * @return The double value associated with the parameter.
     */
    public double getDouble(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getDouble(parameterName);
    }

    /**
     * Gets parameter as double by name.
     * @param parameterName The parameter name to identify.
     * @return The double value associated with the parameter.
     */
    public double getDouble(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getDouble(parameterName);
    }

    /**
     * Gets parameter as float by index.
     * @param parameterIndex The parameter index to identify.
     * @return The float value associated with the parameter.
     */
    public float getFloat(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getFloat(parameterName);
    }

    /**
     * Gets parameter as float by name.
     * @param parameterName The parameter name to identify.
     * @return The float value associated with the parameter.
     */
    public float getFloat(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getFloat(parameterName);
    }

    /**
     * Gets parameter as long by index.
     * @param parameterIndex The parameter index to identify.
     * @return The long value associated with the parameter.
     */
    public long getLong(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getLong(parameterName);
    }

    /**
     * Gets parameter as long by name.
     * @param parameterName The parameter name to identify.
     * @return The long value associated with the parameter.
     */
    public long getLong(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getLong(parameterName);
    }

    /**
     * Gets parameter as object by index.
     * @param parameterIndex The parameter index to identify.
     * @return The object associated with the parameter index.
     */
    public Object getObject(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        return getTypedObject(getParameterName(parameterIndex));
    }

    /**
     * Get parameter as object by name.
     * @param parameterName The name of the parameter to retrieve.
     * @return The object associated with the parameter.
     */
    public Object getObject(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return getTypedObject(parameterName);
    }

    /**
     * Gets parameter as object by converting it to the target type.
     * @param parameterName The name of the parameter to retrieve.
     * @return The object associated with the parameter.
     * @throws SQLException on error.
     */
    public Object getTypedObject(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);

        if (this.resultSet2.getObject(parameterName) == null) {
            return null;
        }
        int parameterIndex = findParameterIndex(parameterName); 
        switch (((ParameterMetadataImpl)
            getParameterMetaData()).getStoredType(parameterIndex)) {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.valueOf(getBoolean(parameterName));

            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return Integer.valueOf(getInt(parameterName));

            case Types.BIGINT:
                return Long.valueOf(getLong(parameterName));

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                throw new SQLException("Feature is not supported.");

            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                return getString(parameterName);

            case Types.NUMERIC:
            case Types.DECIMAL:
                String textValue = getString(parameterName);
                
                if (textValue != null) {
                    if (textValue.length() == 0) {
                        return new BigDecimal(0);
                    }
                    try {
                        return new BigDecimal(textValue);
                    } catch (NumberFormatException e) {
                        throw new SQLException("Bad number format: ["
                                + parameterName + "].");
                    }
                }
                return null;

            case Types.FLOAT:
            case Types.REAL:
                return Float.valueOf(getFloat(parameterName));

            case Types.DOUBLE:
                return Double.valueOf(getDouble(parameterName));

            case Types.DATE:
                return getDate(parameterName);

            case Types.TIME:
                return getTime(parameterName);

            case Types.TIMESTAMP:
                return getTimestamp(parameterName);
        }
        return getString(parameterName);
    }

    public Object getObject(int parameterIndex, Map<String, Class<?>> map)
            throws SQLException {
        throw new SQLException("Feature is not supported.");
    }  

    public Object getObject(String parameterName, Map<String, Class<?>> map)
            throws SQLException {
        throw new SQLException("Feature is not supported.");
    }  

    public Ref getRef(int parameterIndex) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public Ref getRef(String parameterName) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    /**
     * Gets parameter as short by index.
     * @param parameterIndex The parameter index to identify.
     * @return The short value associated with the parameter.
     */
    public short getShort(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getShort(parameterName);
    }

    /**
     * Gets parameter as short by name.
     * @param parameterName The parameter name to identify.
     * @return The short value associated with the parameter.
     */
    public short getShort(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getShort(parameterName);
    }

    /**
     * Gets parameter as time by index.
     * @param parameterIndex The parameter index to identify.
     * @return The time value associated with the parameter.
     */
    public Time getTime(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getTime(parameterName);
    }

    /**
     * Gets parameter as time by name.
     * @param parameterName The parameter name to identify.
     * @return The time value associated with the parameter.
     */
    public Time getTime(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getTime(parameterName);
    }

    /**
     * Gets parameter as time by index.
     * @param parameterIndex The parameter index to identify.
     * @param cal The calendar instance passed.
     * @return The time value associated with the parameter.
     */
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getTime(parameterName, cal);
    }

    /**
     * Gets parameter as time by name.
     * @param parameterName The parameter name to identify.
     * @param cal The calendar instance passed.
     * @return The time value associated with the parameter.
     */
    public Time getTime(String parameterName, Calendar cal)
            throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getTime(parameterName, cal);
    }

    /**
     * Gets parameter as timestamp by index.
     * @param parameterIndex The parameter index to identify.
     * @return The timestamp value associated with the parameter.
     */
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getTimestamp(parameterName);
    }

    /**
     * Gets parameter as timestamp by name.
     * @param parameterName The parameter name to identify.
     * @return The timestamp value associated with the parameter.
     */
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getTimestamp(parameterName);
    }

    /**
     * Gets parameter as timestamp by index.
     * @param parameterIndex The parameter index to identify.
     * @param cal The calendar instance passed.
     * @return The timestamp value associated with the parameter.
     */
    public Timestamp getTimestamp(int parameterIndex, Calendar cal)
        throws SQLException {
        checkOutParameter(parameterIndex);
        String parameterName = getParameterName(parameterIndex);
        return this.resultSet2.getTimestamp(parameterName, cal);
    }

    /**
     * Gets parameter as timestamp by name.
     * @param parameterName The parameter name to identify.
     * @param cal The calendar instance passed.
     * @return The timestamp value associated with the parameter.
     */
    public Timestamp getTimestamp(String parameterName, Calendar cal)
            throws SQLException {
        checkOutParameterByName(parameterName);
        return this.resultSet2.getTimestamp(parameterName, cal);
    }

    public URL getURL(int parameterIndex) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public URL getURL(String parameterName) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    /**
     * Reports whether the last value read was SQL NULL.
     */
    public boolean wasNull() throws SQLException {
        return this.resultSet2.wasNull();
    }

    /**
     * Closes the statement and the loaded output values. 
     */
    @Override
    public void close() throws SQLException {
        super.close();
        closeResultSet();
    }

    /**
     * Clears all existing parameters.
     * @throws SQLException on error.
     */
    @Override
    public void clearParameters() throws SQLException {
        this.registeredNames.clear();
        super.clearParameters();
        closeResultSet();
    }

    /**
     * Executes the statement.
     * @throws SQLException on error.
     * @return boolean value.
     */
    @Override
    public boolean execute() throws SQLException {
        boolean result = super.execute();

        loadResultSet();
        return result;
    }

    /**
     * Executes the query.
     * @throws SQLException on error.
     * @return retrieved result set.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        ResultSet result = super.executeQuery();

        loadResultSet();
        return result;
    }

    /**
     * Loads result set.
     * @throws SQLException on error.
     */
    private void loadResultSet() throws SQLException {
        this.resultSet2 = ((DynamicsResultSet) getResultSet()).copyResultSet();
        if (!this.resultSet2.next()) {
            closeResultSet();
        }
    }

    /**
     * Close read result set.
     * @throws SQLException on error.
     */
    private void closeResultSet() throws SQLException {
        try {
            if (this.resultSet2 != null) {
                this.resultSet2.close();
            }
        } finally {
            this.resultSet2 = null;
        }
    }
    
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        super.parseSql();
        if (this.parameterMetaData == null) {
            try {
                this.parameterMetaData = new ParameterMetadataImpl(this.conn.getProcedureDefinition(parser.getProcedure().prefix));
            } catch (Exception ex) {
                throw new SQLException(ex.getMessage());
            }
            if (Settings.instance.getBool("ParseSql", true)) {
                int size = parser.getProcedure().parameters.size();
                this.parameterMetaData.setParameterCount(size);
            }
        }
        return this.parameterMetaData;
    }

    /* JDBC 4 members: streams, N-types, RowId and SQLXML are not supported, like the other stream members. */
    public RowId getRowId(int parameterIndex) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public RowId getRowId(String parameterName) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setNClob(String parameterName, NClob value) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public NClob getNClob(String parameterName) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setClob(String parameterName, Reader reader) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
        throw new SQLException("Feature is not supported.");
    }

    public void setNString(String parameterName, String value) throws SQLException {
        setString(parameterName, value);
    }

    public String getNString(int parameterIndex) throws SQLException {
        return getString(parameterIndex);
    }

    public String getNString(String parameterName) throws SQLException {
        return getString(parameterName);
    }

    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        return type.cast(getObject(parameterIndex));
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        return type.cast(getObject(parameterName));
    }
}
