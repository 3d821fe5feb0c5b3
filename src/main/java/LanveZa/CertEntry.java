package LanveZa;

/** Where a key comes from: store type (6 = PEM text or file, 17 = XML key blob), the store, its password and the subject. */
public class CertEntry {
    final int storeType;
    final String store;
    final String password;
    final String subject;

    public CertEntry(int storeType, String store, String password, String subject) {
        this.storeType = storeType;
        this.store = store;
        this.password = password;
        this.subject = subject;
    }
}
