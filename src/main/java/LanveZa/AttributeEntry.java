package LanveZa;

import java.util.Vector;

/** A user attribute (photo ID) with its signatures, kept as read. */
class AttributeEntry extends KeyContainer {
    private AttributePacket packet;
    private Vector signatures = new Vector();

    void setPacket(AttributePacket packet) {
        this.packet = packet;
    }

    AttributePacket getPacket() {
        return packet;
    }

    void addSignature(SignaturePacket signature) {
        signatures.add(signature);
    }

    void collectSignatures(Vector result) {
        result.addAll(signatures);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AttributeEntry e = (AttributeEntry) super.clone();
        e.signatures = new Vector(signatures);
        return e;
    }
}
