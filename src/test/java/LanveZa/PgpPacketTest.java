package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPairGenerator;
import java.util.Date;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.junit.jupiter.api.Test;

class PgpPacketTest {
    private static PGPKeyPair keyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return new JcaPGPKeyPair(PublicKeyPacket.VERSION_4, PGPPublicKey.RSA_GENERAL, g.generateKeyPair(), new Date());
    }

    private static PublicKey2 load(PGPKeyPair kp) throws Exception {
        PublicKey2 pk = new PublicKey2();
        byte[] b = kp.getPublicKey().getEncoded();
        pk.load(b, b.length);
        return pk;
    }

    @Test
    void revocationSignature() throws Exception {
        PGPKeyPair kp = keyPair();
        PGPSignatureGenerator g = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), kp.getPublicKey());
        g.init(PGPSignature.KEY_REVOCATION, kp.getPrivateKey());
        PGPSignatureSubpacketGenerator sub = new PGPSignatureSubpacketGenerator();
        sub.setIssuerFingerprint(false, kp.getPublicKey());
        g.setHashedSubpackets(sub.generate());
        byte[] sig = g.generateCertification(kp.getPublicKey()).getEncoded();

        SignaturePacket sp = new SignaturePacket();
        sp.load(sig, sig.length);
        RevocableKey rk = new RevocableKey();
        rk.init(null, sp);
        assertTrue(rk.isRevoked());
        assertEquals(String.format("%016X", kp.getKeyID()), rk.getKeyId());
        assertEquals(Base64.toHex(kp.getPublicKey().getFingerprint()).toUpperCase(), rk.getFingerprint());
        assertEquals(4, rk.getVersion());
        rk.checkRevocation(load(kp));
        assertEquals(2, rk.getState());

        RevocableKey other = new RevocableKey();
        other.init(null, sp);
        other.checkRevocation(load(keyPair()));
        assertEquals(0, other.getState());

        sig[sig.length - 5] ^= 1;
        SignaturePacket bad = new SignaturePacket();
        bad.load(sig, sig.length);
        RevocableKey tampered = new RevocableKey();
        tampered.init(null, bad);
        assertEquals(119, assertThrows(ArchiveException.class, () -> tampered.checkRevocation(load(kp))).getCode());
    }

    @Test
    void digestInfoPacket() {
        byte[] b = new byte[36];
        b[0] = (byte) (0xc0 | 31);
        b[1] = 34;
        b[2] = 1;
        b[3] = 8;
        b[35] = (byte) 0xab;
        PublicKeyDigestInfo p = new PublicKeyDigestInfo();
        p.load(b, b.length);
        assertEquals(1, p.getPublicKeyAlgorithm());
        assertEquals(32, p.getHashLength());
        assertTrue(p.toString().contains("Public-key Algorithm: RSA") && p.toString().endsWith("0000AB"));
        assertTrue(p.toString().contains("Hash Algorithm: SHA256"));
        assertArrayEquals(b, p.getData());

        assertEquals(118, assertThrows(ArchiveException.class, () -> new SignaturePacket().load(b, b.length)).getCode());
        assertEquals(117, assertThrows(ArchiveException.class, () -> p.load(b, 20)).getCode());
    }
}
