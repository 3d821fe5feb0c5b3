package LanveZa;

/** WinZip AES strength: key size in bits (128, 192 or 256); the salt is half the key. */
class IterationCount {
  final int bits;

  IterationCount(int bits) throws CryptoException {
    if (bits != 128 && bits != 192 && bits != 256)
      throw new CryptoException("Invalid AES key size: " + bits + ".");
    this.bits = bits;
  }

  int getSaltLength() {
    return bits / 16;
  }
}
