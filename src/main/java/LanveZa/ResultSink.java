package LanveZa;

/**
 * The two send overloads differ in arity: six arguments send data, five send a file.
 */
public interface ResultSink {
	/**
	 * Send data to a sink.
	 */
	void send(byte[] data, String name, String description, String url, int cache, int extraDataOffset);

	/**
	 * Send a file to a sink.
	 */
	void send(byte[] contentsToSend, String name, String description, String category, boolean publicOnly);
}
