/*
 * Encrypts a byte stream in 16-byte blocks with an AES counter-mode engine, feeds the ciphertext
 * to an HMAC engine and hands both on to another CipherOutput. The constructor derives keys
 * through the KeyDeriver and writes two derived values as a header. encryptAndWrite holds back any
 * partial block in blockBuffer, so the engines see only whole blocks until the end. writeTrailer
 * encrypts the held tail and appends the first 10 bytes of the MAC. finish or getOutput must run
 * once to emit that trailer, after which every write is refused.
 */
package LanveZa;

import java.io.IOException;

class AesZipOutputStream implements CipherOutput {

  CipherOutput out = null;
  byte[] authKey = null;
  byte[] salt = null;
  byte[] passwordVerifier = null;
  byte[] ivBuffer = null;
  AesCtrEngine encryptor = null;
  HmacEngine macEngine = null;
  int byteCount = 0;
  boolean finished = false;
  byte[] blockBuffer = new byte[encKey];
  int bufferedLength = 0;
  public static final int encKey = 16;

  /**
   * The deriver's outputs land by position, not by field name: the salt goes into
   * passwordVerifier, the encryption key into authKey, the MAC key into salt and the password
   * verifier into ivBuffer.
   */
  private void initKeys(int bits, byte[] password, KeyDeriver km) throws Exception {
    km.derive(password, new IterationCount(bits));
    passwordVerifier = km.getSalt();
    authKey = km.getEncryptionKey();
    this.salt = km.getMacKey();
    ivBuffer = km.getPasswordVerifier();

    try {
      encryptor = new AesCtrEngine(authKey);
      macEngine = new HmacEngine(salt);
      macEngine.init();
    } catch (Exception ex) {
      throw new IOException(CodedException.messageOf(ex));
    }
  }

  public AesZipOutputStream(CipherOutput out, int bits, byte[] password, KeyDeriver km)
      throws IOException {
    this.out = out;

    try {
      initKeys(bits, password, km);
    } catch (Exception ex) {
      throw new IOException(CodedException.messageOf(ex));
    }

    // The header is passwordVerifier (the deriver's salt) followed by ivBuffer (its verifier), and
    // byteCount starts at their combined length.
    out.encryptAndWrite(passwordVerifier, 0, passwordVerifier.length);
    out.encryptAndWrite(ivBuffer, 0, ivBuffer.length);
    byteCount += passwordVerifier.length + ivBuffer.length;
  }

  public int getByteCount() {
    return byteCount;
  }

  public void setSync(boolean v) {
    // No effect for this stream.
  }

  public CipherOutput getOutput() throws IOException {
    if (!finished) {
      writeTrailer();
    }

    return out;
  }

  public void encryptAndWrite(byte[] data, int offset, int length) throws IOException {
    if (finished) {
      throw new IOException("Zip AES output was already finished.");
    }

    try {
      // First top up a partly filled blockBuffer. Example: with 10 bytes held and 20 arriving, 6
      // complete the block, which is encrypted and sent, and 14 are left for the code below. If
      // fewer bytes arrive than the block needs, length drops to 0, the code below is skipped and
      // bufferedLength keeps the partial count.
      if (bufferedLength > 0) {
        int neededBytes = 0;
        neededBytes = encKey - bufferedLength;

        if (length < neededBytes) {
          neededBytes = length;
        }

        System.arraycopy(data, offset, blockBuffer, bufferedLength, neededBytes);
        bufferedLength += neededBytes;

        if (bufferedLength == encKey) {
          encryptor.crypt(blockBuffer);

          // The ciphertext is also fed to the MAC.
          //
          byte[] tmp = new byte[blockBuffer.length];
          // process writes into tmp, which is then dropped, so blockBuffer still holds the
          // ciphertext sent on the next line.
          macEngine.process(blockBuffer, 0, blockBuffer.length, tmp, 0);

          out.encryptAndWrite(blockBuffer, 0, encKey);
          bufferedLength = 0;
        }

        offset += neededBytes;
        length -= neededBytes;
      }

      // We have enough data to start encrypting some more blocks directly.
      //
      if (length > 0) {
        // This is reached only with an empty blockBuffer. length is rounded down to whole blocks:
        // 14 gives 0 with all 14 stashed, and 40 gives 32 encrypted at once with 8 stashed.
        int encryptSize = length - (length % encKey);

        if (encryptSize > 0) {
          byte[] encrypted = Base64.copyRange(data, offset, encryptSize);
          encryptor.crypt(encrypted);
          macEngine.process(encrypted, 0, encrypted.length, encrypted, 0);
          out.encryptAndWrite(encrypted, 0, encrypted.length);
        }

        // Stash the remaining bytes that remain in our buffer.
        //
        System.arraycopy(data, offset + encryptSize, blockBuffer, 0, length % encKey);
        bufferedLength = length % encKey;
      }
    } catch (Exception ex) {
      throw new IOException(CodedException.messageOf(ex));
    }
  }

  public void writeByte(int theByte) throws IOException {
    byte[] data = new byte[1];
    data[0] = (byte)theByte;
    encryptAndWrite(data, 0, 1);
  }

  public void flush() throws IOException {
    out.flush();
  }

  public void finish() throws IOException {
    if (!finished) {
      writeTrailer();
    } else {
      throw new IOException("Zip AES output was already finished.");
    }
  }

  private void writeTrailer() throws IOException {
    try {
      // Once we are finished, we have to flush out any remaining partial
      // block as a final block that is not entirely in the typical block size.
      //
      if (bufferedLength > 0) {
        // The whole 16-byte buffer goes through the cipher, but only the first bufferedLength
        // bytes go to the MAC and the output.
        encryptor.crypt(blockBuffer);
        macEngine.process(blockBuffer, 0, bufferedLength, blockBuffer, 0);
        out.encryptAndWrite(blockBuffer, 0, bufferedLength);
      }

      // Write the first 10 bytes of the completed MAC as the trailer.
      //
      macEngine.finalUpdate(Base64.EMPTY, 0, 0);
      byte[] signature = macEngine.getMac();
      out.encryptAndWrite(signature, 0, 10);
      byteCount += 10;
      // finished is set only after the trailer write succeeds. byteCount grows only here and in
      // the constructor.
      finished = true;
    }
    catch (Exception ex) {
      throw new IOException(CodedException.messageOf(ex));
    }
  }

  /**
   * String, string-check and close requests are not supported by this stream and always throw.
   */
  public void rejectString(String value) throws IOException {
      throw new IOException("Not supported.");
  }

  public boolean rejectStringCheck(String value) throws IOException {
    throw new IOException("Not supported.");
  }

  public void rejectClose() throws IOException {
    throw new IOException("Not supported.");
  }

  public boolean isSeekable() {
    return false;
  }
}
