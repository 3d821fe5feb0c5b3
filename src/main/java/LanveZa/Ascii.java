package LanveZa;

class Ascii {
    static final byte[] CR = {13};
    static final byte[] LF = {10};
}
