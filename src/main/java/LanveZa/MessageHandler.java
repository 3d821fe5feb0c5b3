/*
 * Declares the callbacks through which a producer reports text messages, file entries, status
 * feedback, flags, data blocks, closing and errors to a receiver; every callback returns nothing,
 * so each event arrives only as arguments.
 */
package LanveZa;

/**
* Callback interface that receives messages, statuses, data blocks and errors.
*/
public interface MessageHandler {
	public void onMessage(String messagetype, int messagecode, String message);
	public void onFileEntry(String callname, String errorid, boolean errflag, long entrylength, String readablelength);
	public void onStatus(int funcid, String feedback);
	public void onFlag(int flag);
	public void onDataBlock(int datainfo, long datalength, int datablocklength, byte[] datablock);
	public void onClose(int closeinfo);
	public void onError(int errorcode, String errormsg);
}
