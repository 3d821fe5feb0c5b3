package LanveZa;

public interface ResultCallback{

	void onRecord(String typecode, int linenum, String line);

	void onNotice(String text);

	void onRow(String strip, String vport,
					String rip, String rport, String outif, boolean dropped);

	void onFlags(String flags, boolean[] values);

	void onName(String columnName);

	void onPair(String a, String s);

	void onError(int linenum, String line);

	void onText(String s);

	void onWarning(int linenum, String line);

	void onEvent(String typeCode, int rows, String status);

	void onStatus(int stateCode, String status);

	void onBinary(byte[] data);

}
