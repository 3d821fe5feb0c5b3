package LanveZa;

/** 
*  Receives messages and progress counts.
*/
public interface ProgressListener {
  /** 
  *  Called with a message code and its text.
  */
  public void onMessage(int msgCode, String msgText);
  /** 
  *  Called with a position and a record count.
  */
  public void onProgress(long informationPosition, int recordCount);

}
