package LanveZa;

/** Told when an attachment file is created. */
interface MimeListener extends ContentListener {
    void attachmentCreated(String fileName, String contentType);
}
