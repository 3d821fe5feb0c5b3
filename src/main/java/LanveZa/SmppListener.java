package LanveZa;

/** Events of an SmppClient. */
public interface SmppListener {
    void onConnected();

    void onDisconnected(int code, String description);

    void onError(int code, String description);

    void onStatus(int code, String description);

    void onMessage(String source, int statusReportCode, String messageId);

    void onMessageStatus(String messageId, int statusCode, int networkError, String sourceAddress);

    /** action 0 = sent, 1 = received; b holds limit bytes of the PDU. */
    void onPdu(int action, byte[] b, int limit, int command, String commandDescription, String status, int sequence);

    /** Set result[0] to a non-zero SMPP status to refuse the message. */
    void onDeliver(String source, String scheduleDate, String expirationDate, String messageBody, int partIndex,
        int partCount, int messageReference, String recipient, int[] result);
}
