package LanveZa;

import java.util.Vector;

/** A subkey with its binding and revocation signatures. */
class SubKeyEntry extends KeyContainer {
    private PublicKey2 key;
    private PublicKey2 primaryKey;
    private Vector bindings = new Vector();
    private Vector revocations = new Vector();

    void setKey(PublicKey2 key) {
        this.key = key;
    }

    PublicKey2 getKey() {
        return key;
    }

    void setPrimaryKey(PublicKey2 primaryKey) {
        this.primaryKey = primaryKey;
    }

    int getAlgorithm() {
        return key.getAlgorithm();
    }

    String getFingerprint() {
        StringEditor b = new StringEditor();
        ErrorMessages.formatBytes(key.getKey().getFingerprint(), key.getKey().getFingerprint().length, b);
        return b.getText();
    }

    String getKeyId() {
        StringEditor id = new StringEditor(), b = new StringEditor();
        key.writeKeyId(id);
        ErrorMessages.formatBytes(id.getBytes(), 8, b);
        return b.getText();
    }

    void addBinding(SignaturePacket signature) {
        bindings.add(signature);
    }

    void addRevocation(SignaturePacket signature) {
        revocations.add(signature);
    }

    boolean isRevoked() {
        return !revocations.isEmpty();
    }

    boolean hasKeyFlags() {
        return getKeyFlags() != 0;
    }

    int getKeyFlags() {
        return bindings.isEmpty() ? 0 : ((SignaturePacket) bindings.lastElement()).getSubpackets().getKeyFlags();
    }

    /** Signs a binding of this subkey to the attached primary key with key. */
    void certify(SecretKey signer, String password, int limit) {
        SignaturePacket signature = new SignaturePacket();
        signature.setSignatureType(24);
        signature.setKeyAlgorithm(signer.getAlgorithm());
        signature.setKeyFlags(getKeyFlags());
        signature.setKeyExpiration(limit);
        signature.sign(signer, primaryKey, password, key);
        addBinding(signature);
    }

    /** Copies into dest; publicOnly keeps only the public part of a secret subkey. */
    void copyTo(SubKeyEntry dest, boolean publicOnly) {
        dest.key = publicOnly || !(key instanceof SubKeyPacket) ? new PublicKey2() : new SubKeyPacket();
        dest.key.load(key.getData(), key.getDataLength());
        dest.primaryKey = primaryKey;
        dest.bindings = new Vector(bindings);
        dest.revocations = new Vector(revocations);
    }

    /** Adds this entry's revocations that target lacks. */
    void mergeInto(SubKeyEntry target) {
        for (Object r : revocations) {
            boolean has = false;
            for (Object t : target.revocations) has |= java.util.Arrays.equals(((Packet) t).getData(), ((Packet) r).getData());
            if (!has) target.revocations.add(r);
        }
    }

    void collectSignatures(Vector result) {
        result.addAll(bindings);
        result.addAll(revocations);
    }
}
