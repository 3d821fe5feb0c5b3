package LanveZa;

/** OpenPGP secret subkey packet (tag 7). */
class SubKeyPacket extends SecretKey {
    SubKeyPacket() {
        setTag(7, false);
    }

    @Override
    protected boolean acceptsTag(int t) {
        return t == 7;
    }

    void setAlgorithm(byte algorithm) {
        this.algorithm = algorithm;
    }
}
