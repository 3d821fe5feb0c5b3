package LanveZa;

/** Receives the progress of a transfer: data, item names and attributes. */
interface TransferListener {
    void onData(byte[] data, String path, long event, int len);

    void onNames(String[] names, boolean[] flags);

    void onItem(String serviceName, int index, int total, String id, boolean[] flags);

    void onAttribute(int attributeIndex, boolean[] flags);

    void onUpdate(int i);
}
