package LanveZa;

class Rc5Cipher extends BlockCipher {

    private int[] keySchedule = new int[32];

    Rc5Cipher(byte[] key, byte[] iv, int mode, int padding) {
        super(iv, 8, 8, mode, padding);
        Rc5Key.expandKey(key, 0, this.keySchedule);
        this.keyLoaded = true;
        this.initialized = true;
    }

    @Override
    protected void transform() throws Exception {
        Rc5Key.processBlock(this.block, this.keySchedule);
    }
}
