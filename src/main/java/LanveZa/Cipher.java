package LanveZa;

public interface Cipher extends CipherTransform {
}
