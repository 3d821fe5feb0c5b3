package LanveZa;

public interface CipherTransform extends CryptoTransform {
}
