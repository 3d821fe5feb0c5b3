package LanveZa;

import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

/** OpenPGP public key packet (tag 6; Bouncy Castle reads the key). */
class PublicKey2 extends Packet {
    private PGPPublicKey key;

    PublicKey2() {
        setTag(6, false);
    }

    /** A primary key or a subkey (tag 14). */
    @Override
    protected boolean acceptsTag(int t) {
        return t == 6 || t == 14;
    }

    @Override
    public void reset() {
        super.reset();
        key = null;
    }

    PGPPublicKey getKey() {
        ensureParsed();
        return key;
    }

    /** Appends the 8-byte key ID. */
    void writeKeyId(StringEditor out) {
        writeInt(out, (int) (getKey().getKeyID() >>> 32), 4);
        writeInt(out, (int) getKey().getKeyID(), 4);
    }

    @Override
    protected void readBody() {
        try {
            key = new PGPPublicKey((PublicKeyPacket) new BCPGInputStream(new java.io.ByteArrayInputStream(getData())).readPacket(),
                    new JcaKeyFingerprintCalculator());
        } catch (java.io.IOException | org.bouncycastle.openpgp.PGPException | ClassCastException e) {
            throw new ArchiveException(e, 117, "Invalid OpenPGP public key: " + CodedException.messageOf(e));
        }
    }

    @Override
    protected void writeBody(StringEditor out) {
    }
}
