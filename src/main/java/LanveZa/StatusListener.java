package LanveZa;

/**
 * Receives status notifications.
 */
public interface StatusListener {
  /**
   * Reports a status message.
   *
   * @param messageType The message type.
   * @param message The message text.
   */
  void onStatus(int messageType, String message);
}
