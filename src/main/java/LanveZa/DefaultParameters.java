/*
 * Configures the inherited digest with 384 output bits and a 104-byte rate, then initialises it;
 * clone copies state into a fresh instance.
 */
package LanveZa;

public class DefaultParameters extends DigestBase {
    public DefaultParameters() {
        outputBits = 384;
        rateBytes = 104;
        try {
            init();
        } catch (Exception ex) {
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DefaultParameters gen = new DefaultParameters();
        copyTo(gen);

        return gen;
    }
}
