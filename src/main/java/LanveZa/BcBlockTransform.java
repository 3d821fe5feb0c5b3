package LanveZa;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/** Transform over a Bouncy Castle block engine (for the algorithms the project has no primitives of). */
class BcBlockTransform extends CipherBase {
  private final BlockCipher engine;

  BcBlockTransform(BlockCipher engine, boolean encrypt, byte[] key, byte[] iv, int mode, int padding) {
    super(iv, engine.getBlockSize(), key.length, mode, padding);
    this.engine = engine;
    encrypting = encrypt;
    engine.init(encrypt || mode == 3 || mode == 4, new KeyParameter(key));
  }

  @Override
  protected void transform() throws Exception {
    engine.processBlock(block, 0, block, 0);
  }
}
