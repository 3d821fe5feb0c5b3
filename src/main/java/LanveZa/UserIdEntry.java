package LanveZa;

import java.util.Vector;

/** A user ID of a key with its self-signatures and certifications by other keys. */
class UserIdEntry extends KeyContainer {
    private UserIdPacket packet;
    private PublicKey2 primaryKey;
    private Vector selfSignatures = new Vector();
    private Vector certifications = new Vector();
    private Vector validity = new Vector();

    void setPacket(UserIdPacket packet) {
        this.packet = packet;
    }

    UserIdPacket getPacket() {
        return packet;
    }

    String getUserId() {
        return packet.getUserId();
    }

    void setPrimaryKey(PublicKey2 key) {
        primaryKey = key;
    }

    /** validity: 0 not checked, 2 made here. */
    void addSelfSignature(SignaturePacket signature, int state) {
        selfSignatures.add(signature);
        validity.add(state);
    }

    void addCertification(SignaturePacket signature, int state) {
        certifications.add(signature);
        validity.add(state);
    }

    private SignaturePacket latest() {
        return selfSignatures.isEmpty() ? null : (SignaturePacket) selfSignatures.lastElement();
    }

    boolean hasKeyFlags() {
        return latest() != null && latest().getSubpackets().getKeyFlags() != 0;
    }

    int getKeyFlags() {
        return latest() == null ? 0 : latest().getSubpackets().getKeyFlags();
    }

    /** Key validity in seconds after creation (0: never expires). */
    int getKeyExpiration() {
        return latest() == null ? 0 : (int) latest().getSubpackets().getKeyExpirationTime();
    }

    /** A primary user ID wins, else the newer self-signature. */
    boolean isPreferredOver(UserIdEntry other) {
        boolean mine = latest() != null && latest().getSubpackets().isPrimaryUserID();
        boolean theirs = other.latest() != null && other.latest().getSubpackets().isPrimaryUserID();
        if (mine != theirs) return mine;
        return latest() != null && (other.latest() == null || latest().getCreationTime() > other.latest().getCreationTime());
    }

    /** Certifies this user ID of the attached primary key with key (generic certification, 0x10). */
    void certify(SecretKey key, String password, int limit) {
        SignaturePacket signature = new SignaturePacket();
        signature.setSignatureType(16);
        signature.setKeyAlgorithm(key.getAlgorithm());
        signature.setKeyExpiration(limit);
        signature.sign(key, primaryKey, password, packet);
        addCertification(signature, 2);
    }

    void collectSignatures(Vector result) {
        result.addAll(selfSignatures);
        result.addAll(certifications);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        UserIdEntry e = (UserIdEntry) super.clone();
        e.selfSignatures = new Vector(selfSignatures);
        e.certifications = new Vector(certifications);
        e.validity = new Vector(validity);
        return e;
    }
}
