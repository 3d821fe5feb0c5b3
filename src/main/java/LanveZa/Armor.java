package LanveZa;

/** OpenPGP key helpers. */
class Armor {
    /** A revocation entry without a signature of its own (revoker named elsewhere). */
    static boolean isExternal(SignaturePacket sp) {
        return sp.getDataLength() == 0;
    }
}
