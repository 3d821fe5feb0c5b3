package LanveZa;

/** What a script call of the connection is for (connect, metadata, data, operation). */
enum CallType { CALL_CONNECT, CALL_DISCONNECT, CALL_INFO, CALL_OPERATION, CALL_TABLE_DATA, CALL_TABLE_META }
