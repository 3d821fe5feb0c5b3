package LanveZa;

/**
 * Used for writing feed items.
 * 
 */
public interface EventWriter {

	/**
	 * Writes a status message.
	 * 
	 * @param id
	 *            The ID of the status message.
	 * @param message
	 *            The message.
	 */
	void writeStatus(int id, String message);

	/**
	 * Writes a status message to a named stream.
	 * 
	 * @param name
	 *            The name of the stream.
	 * @param id
	 *            The ID of the status message.
	 * @param message
	 *            The message.
	 */
	void writeNamedStatus(String name, int id, String message);

	/**
	 * Writes a warning message.
	 * 
	 * @param id
	 *            The ID of the warning message.
	 * @param message
	 *            The warning message.
	 */
	void writeWarning(int id, String message);

	/**
	 * Writes an error message.
	 * 
	 * @param id
	 *            The ID of the error.
	 * @param message
	 *            The error message.
	 */
	void writeError(int id, String message);

	/**
	 * Writes a data field.
	 * 
	 * @param name
	 *            The field name.
	 * @param value
	 *            The field value.
	 */
	void writeField(String name, String value);

	/**
	 * Writes an array of flags.
	 * 
	 * @param field
	 *            The data field with the flags.
	 * @param flags
	 *            The flags to write.
	 */
	void writeFlags(String field, boolean[] flags);

	/**
	 * Writes a record.
	 */
	void writeRecord(String fieldName, String timestamp, String encoding, String headers, String filter,
			boolean isSelect);

	/**
	 * Writes an indexed field.
	 * 
	 * @param prefix
	 *            The field prefix.
	 * @param index
	 *            The index of the field.
	 * @param value
	 *            The value of the field.
	 */
	void writeIndexed(String prefix, int index, String value);

	/**
	 * Writes raw bytes.
	 * 
	 * @param bytes
	 *            The bytes to write.
	 */
	void writeBytes(byte[] bytes);

	/**
	 * Writes text.
	 * 
	 * @param text
	 *            The text to write.
	 */
	void writeText(String text);

	/**
	 * Writes a label.
	 * 
	 * @param text
	 *            The text to write.
	 */
	void writeLabel(String text);

	/**
	 * Writes a header.
	 * 
	 * @param text
	 *            The text to write.
	 */
	void writeHeader(String text);
}
