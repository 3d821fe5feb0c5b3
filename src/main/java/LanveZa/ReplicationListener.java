package LanveZa;

import java.sql.ResultSet;

import belvomex.dynamicscrm.RSBException;

/** Receives the change sets written to the cache (ConnectionContext keeps them in the replication log). */
public interface ReplicationListener {
	void beginChangeSet(String databaseName, TableColumns tables, boolean isRemote) throws RSBException;

	void endChangeSet(String dbName, boolean success) throws RSBException;

	void logRow(String tableName, ResultSet rs) throws Exception;

	void logRowAlt(String tableName, ResultSet rs) throws Exception;

	void logDelete(String tableName, ResultSet rs) throws Exception;

	void logInfo(int status, String message) throws RSBException;
}
