package LanveZa;

/** Settings an XML security component gives the steps doing its work. */
interface SecurityComponent {
    String getAlgorithm();
    void setAlgorithm(String value);
    boolean isUseOAEP();
    void setUseOAEP(boolean value);
    String getKeyName();
    void setKeyName(String value);
    String getEncryptedKeyXPath();
    void setEncryptedKeyXPath(String value);
    int getOutputFormat();
}
