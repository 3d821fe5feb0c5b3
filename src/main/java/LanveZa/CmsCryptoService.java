package LanveZa;

/**
 * Union of {@link CryptoOperations} and {@link StreamOperations}.
 */

public interface CmsCryptoService extends CryptoOperations, StreamOperations
{

}
