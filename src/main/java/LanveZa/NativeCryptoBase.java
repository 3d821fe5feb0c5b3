package LanveZa;

public class NativeCryptoBase {
}
