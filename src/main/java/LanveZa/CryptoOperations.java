package LanveZa;

public interface CryptoOperations {
}
