package LanveZa;

public interface ResponseListener {
	void setStatus(int statusCode, String statusText);
	void setStatusChecked(int statusCode, String statusText);
	void setVersionStatus(String version, int statusCode, String statusText);
	void addHeader2(String name, String value);
	void addResponseLine(String responseLine);
	void clearHeaders(String location, boolean[] accept);
	void addCookie(String name, String value, String expires, String domain, String path, boolean secure);
	void setBody(byte[] body, String file, String contentType, String charset, boolean[] redirect);
	void trace(String line, int level, String type);
	void traceStatus(int iTrace, String text);
	void beginTrace(int iTrace);
	void appendTrace(int iTrace, long position, int length, byte[] data);
	void endTrace(int iTrace);
}
