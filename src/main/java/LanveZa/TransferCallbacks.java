package LanveZa;

/** TLS events of an HTTP component: status text and the server certificate to accept. */
public interface TransferCallbacks {
  void onText(String text);
  void onConfirm(byte[] certificate, String subject, String issuer, String status, boolean[] accept);
}
