package LanveZa;

/** Events of the XML encryption component. */
interface XmlEncryptionEvents {
    void onStatus(int level, String label);

    void onProgress(String description, int percent);

    void onLog(String text);
}
