package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class PgpKeyTest {
    private static PgpKey create(String id) {
        return PgpKey.createKey(id, "secret", 0x0f, (byte) 8, (byte) 9, (byte) 1, 1024, 0, 86400 * 30, false);
    }

    private static PgpKey reload(PgpKey key, String header) {
        StringEditor armored = new StringEditor();
        PgpKey.writeArmored(key, armored);
        assertTrue(armored.getText().startsWith("-----BEGIN PGP " + header));
        Vector keys = new Vector();
        PgpKey.parseKeys(armored.getBytes(), armored.length(), keys);
        assertEquals(1, keys.size());
        PgpKey k = (PgpKey) keys.get(0);
        k.attachKeys();
        return k;
    }

    private static String text(java.util.function.Consumer<StringEditor> w) {
        StringEditor b = new StringEditor();
        w.accept(b);
        return b.getText();
    }

    @Test
    void generateExportImport() {
        PgpKey key = create("Alice <alice@example.com>");
        PgpKey back = reload(key, "PRIVATE KEY BLOCK");
        assertTrue(back.hasSecretKey());
        assertEquals("Alice <alice@example.com>", text(back::writePrimaryIds));
        assertTrue(back.hasUserId("alice@example.com"));
        String fp = text(key::writeKeyData), id = text(key::writeRevocationInfo);
        assertEquals(40, fp.length());
        assertEquals(fp, text(back::writeKeyData));
        assertTrue(fp.endsWith(id) && id.length() == 16);
        assertEquals(1024, back.getKeySize());
        assertEquals("RSA", back.getCipherName());
        assertEquals(0x0f, back.getKeyFlags());
        assertFalse(text(back::writeExpiration).equals("Never"));

        UserIdEntry uid = (UserIdEntry) back.getUserIds().get(0);
        Vector sigs = new Vector();
        uid.collectSignatures(sigs);
        assertTrue(back.verifyCertification(back, (SignaturePacket) sigs.get(0), uid.getPacket()));

        PgpKey pub = new PgpKey();
        back.copyTo(pub);
        PgpKey pubBack = reload(pub, "PUBLIC KEY BLOCK");
        assertFalse(pubBack.hasSecretKey());
        assertEquals(fp, text(pubBack::writeKeyData));
        assertEquals(508, assertThrows(ArchiveException.class,
                () -> PgpKey.createKey("Old", "pw", 0x0f, (byte) 2, (byte) 9, (byte) 1, 1024, 0, 0, true)).getCode());
    }

    @Test
    void passphraseProtectsSecretKey() {
        PgpKey key = create("Bob <bob@example.com>");
        KeyOutput out = new KeyOutput();
        key.exportSecret(out);
        byte[] packet = out.getData();
        KeyOutput in = new KeyOutput();
        in.load(packet, packet.length);
        key.decryptSecret(in, "secret");
        assertEquals(130, assertThrows(ArchiveException.class, () -> key.decryptSecret(in, "wrong")).getCode());

        key.setCredentials("secret", "changed");
        key.decryptSecret(in, "changed");
        assertEquals(130, assertThrows(ArchiveException.class, () -> key.decryptSecret(in, "secret")).getCode());
        assertEquals(130, assertThrows(ArchiveException.class, () -> key.setCredentials("wrong", "x")).getCode());
        assertEquals(130, assertThrows(ArchiveException.class,
                () -> reload(key, "PRIVATE").addUserIdSignature(key, "secret", (byte) 8, "*")).getCode());
    }

    @Test
    void signaturesAndRevocation() {
        PgpKey alice = create("Alice <alice@example.com>"), bob = reload(create("Bob <bob@example.com>"), "PRIVATE");
        bob.addUserIdSignature(alice, "secret", (byte) 8, "bob@example.com");
        UserIdEntry uid = (UserIdEntry) bob.getUserIds().get(0);
        Vector sigs = new Vector();
        uid.collectSignatures(sigs);
        assertEquals(2, sigs.size());
        assertTrue(bob.verifyCertification(alice, (SignaturePacket) sigs.get(1), uid.getPacket()));
        assertFalse(bob.verifyCertification(bob, (SignaturePacket) sigs.get(1), uid.getPacket()));

        byte[] data = "signed data".getBytes(StandardCharsets.UTF_8);
        Digest d = new Digest("SHA-256");
        d.update(data, 0, data.length);
        SignaturePacket sig = new SignaturePacket();
        alice.signSubKey(d, (byte) 8, "secret", sig);
        Digest v = new Digest("SHA-256");
        v.update(data, 0, data.length);
        assertTrue(alice.verifyPacket(sig, "*", v));
        Digest w = new Digest("SHA-256");
        w.update(data, 1, data.length - 1);
        assertFalse(alice.verifyPacket(sig, "*", w));

        bob.revokeKey(bob, "secret", text(bob::writeKeyData), (byte) 8, 2, "lost");
        PgpKey revoked = reload(bob, "PRIVATE");
        assertTrue(revoked.isRevoked());
        assertEquals(2, revoked.getRevocationCode());
        assertEquals("lost", text(revoked::writeRevocationReason));
        assertEquals(139, assertThrows(ArchiveException.class, () -> revoked.exportSecret(new KeyOutput())).getCode());
    }
}
