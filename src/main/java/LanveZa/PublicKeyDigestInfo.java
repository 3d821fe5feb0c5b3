/*
 * Holds a packet body made of a one-byte public-key algorithm id, a one-byte hash algorithm id and
 * the hash bytes. writeBody emits them in that order and readBody reads them back the same way,
 * and each getter calls ensureParsed before returning a field.
 */
package LanveZa;

class PublicKeyDigestInfo extends Packet
{

    public PublicKeyDigestInfo()
    {
        hashValue = new StringEditor();
        setTag(31, false);
        publicKeyAlgorithm = 0;
        hashAlgorithm = 0;
    }

    public int getPublicKeyAlgorithm()
    {
        ensureParsed();
        return publicKeyAlgorithm;
    }

    public int getHashAlgorithm()
    {
        ensureParsed();
        return hashAlgorithm;
    }

    public byte[] getHash()
    {
        ensureParsed();
        return hashValue.getBytes();
    }

    public int getHashLength()
    {
        ensureParsed();
        return hashValue.length();
    }

    @Override
    protected void writeBody(StringEditor out)
        throws AppException
    {
        writeInt(out, publicKeyAlgorithm, 1);
        writeInt(out, hashAlgorithm, 1);
        out.appendBytes(hashValue.getBytes(), hashValue.length());
    }

    @Override
    protected void readBody()
        throws AppException
    {
        publicKeyAlgorithm = readInt(1);
        hashAlgorithm = readInt(1);
        // Cleared first so bytes from an earlier read are not kept.
        hashValue.clear();
        readBytes(hashValue, -1);
    }

    @Override
    public String toString()
    {
        // Called only for its effect on summary, which the lines below extend; its return value is
        // dropped.
        super.toString();
        summary.append("\r\n\t\t\tPublic-key Algorithm: ");
        summary.append(ErrorMessages.publicKeyAlgorithmName(getPublicKeyAlgorithm()));
        summary.append("\r\n\t\t\tHash Algorithm: ");
        summary.append(ErrorMessages.hashAlgorithmName(getHashAlgorithm()));
        summary.append("\r\n\t\t\tHash: ");
        ErrorMessages.formatBytes(getHash(), getHashLength(), summary);
        return summary.getText();
    }

    private int publicKeyAlgorithm;
    private int hashAlgorithm;
    private StringEditor hashValue;
}
