package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.junit.jupiter.api.Test;

class ZipAesTest {
  /** The archive writer's lowest layer: collects the bytes. */
  static class Sink extends ByteArrayOutputStream implements CipherOutput {
    public void encryptAndWrite(byte[] d, int o, int l) { write(d, o, l); }
    public void writeByte(int b) { write(b); }
    public void finish() {}
    public int getByteCount() { return size(); }
    public void setSync(boolean v) {}
    public CipherOutput getOutput() { return this; }
    public void rejectString(String v) {}
    public boolean rejectStringCheck(String v) { return false; }
    public void rejectClose() {}
    public boolean isSeekable() { return false; }
  }

  static byte[] encrypt(byte[] plain, int bits, String password) throws IOException {
    Sink sink = new Sink();
    AesZipOutputStream z = new AesZipOutputStream(sink, bits, password.getBytes(), new KeyDeriver());
    z.encryptAndWrite(plain, 0, 5);
    z.writeByte(plain[5]);
    z.encryptAndWrite(plain, 6, plain.length - 6);
    z.finish();
    assertEquals(sink.size(), z.getByteCount() + plain.length);
    return sink.toByteArray();
  }

  static byte[] decrypt(byte[] entry, int bits, String password) throws IOException {
    return new DecryptingInputStream(new ByteArrayInputStream(entry), password.getBytes(), bits, entry.length, new KeyDeriver()).readAllBytes();
  }

  @Test
  void writtenEntryReadsBack() throws Exception {
    byte[] plain = new byte[40000];
    for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 7 + i / 256);
    for (int bits : new int[] {128, 192, 256}) {
      byte[] entry = encrypt(plain, bits, "secret");
      assertEquals(bits / 16 + 2 + plain.length + 10, entry.length);
      assertArrayEquals(plain, decrypt(entry, bits, "secret"));
      DecryptingInputStream in = new DecryptingInputStream(new ByteArrayInputStream(entry), "secret".getBytes(), bits, entry.length, new KeyDeriver());
      ByteArrayOutputStream read = new ByteArrayOutputStream();
      byte[] buf = new byte[30];
      for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) read.write(buf, 0, n);
      assertArrayEquals(plain, read.toByteArray());
    }
    assertArrayEquals("x234567".getBytes(), decrypt(encrypt("x234567".getBytes(), 128, ""), 128, "")); // empty password, short entry
  }

  @Test
  void keysFollowPbkdf2AndCounterModeIsLittleEndian() throws Exception {
    KeyDeriver kd = new KeyDeriver();
    byte[] salt = "12345678".getBytes();
    kd.deriveKeys("pass word".getBytes(), salt, new IterationCount(128));
    byte[] dk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        .generateSecret(new PBEKeySpec("pass word".toCharArray(), salt, 1000, 34 * 8)).getEncoded();
    assertArrayEquals(java.util.Arrays.copyOfRange(dk, 0, 16), kd.getEncryptionKey());
    assertArrayEquals(java.util.Arrays.copyOfRange(dk, 16, 32), kd.getMacKey());
    assertArrayEquals(java.util.Arrays.copyOfRange(dk, 32, 34), kd.getPasswordVerifier());
    byte[] data = new byte[20], ctr = new byte[16];
    new AesCtrEngine(kd.getEncryptionKey()).crypt(data);
    javax.crypto.Cipher ecb = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
    ecb.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(kd.getEncryptionKey(), "AES"));
    ctr[0] = 2;
    assertArrayEquals(java.util.Arrays.copyOf(ecb.doFinal(ctr), 4), java.util.Arrays.copyOfRange(data, 16, 20));
  }

  @Test
  void wrongPasswordTamperingAndBadStrength() throws Exception {
    byte[] entry = encrypt("some text for the zip entry".getBytes(), 256, "right");
    CodedException e = assertThrows(CodedException.class, () -> decrypt(entry, 256, "wrong"));
    assertEquals(105, e.getCode());
    entry[20] ^= 1;
    IOException io = assertThrows(IOException.class, () -> decrypt(entry, 256, "right"));
    assertTrue(io.getMessage().contains("Authentication code mismatch"), io.getMessage());
    assertEquals(199, assertThrows(CodedException.class, () -> decrypt(entry, 100, "right")).getCode());
    assertThrows(IOException.class, () -> decrypt(java.util.Arrays.copyOf(entry, 30), 256, "right"));
  }
}
