/*
 * Maps case-insensitive algorithm names to new digest, random-generator and symmetric-cipher
 * objects for a BaseProvider. Each create method lower-cases the requested name and walks an
 * if/else chain of accepted spellings. It returns a fresh object, or throws CryptoException
 * quoting the name as the caller gave it. The constructor separately fills five name lists. The
 * create methods shown do not consult those lists, so editing a list does not change what can be
 * created.
 */
package LanveZa;

import java.util.List;
import java.util.Vector;

/**
 * A BaseProvider that holds all of the standard algorithms
 */
class AlgorithmRegistry extends BaseProvider
{
    /**
     * Lower-case names per algorithm family, filled once by the constructor; declared as raw List
     * over Vector, so elements come back typed as Object.
     */
    private List asymmetricAlgorithms = new Vector<>();
    private List hashAlgorithms = new Vector<>();
    private List macAlgorithms = new Vector<>();
    private List randomAlgorithms = new Vector<>();
    private List symmetricAlgorithms = new Vector<>();
    
    public AlgorithmRegistry()
    {
        // Fill the lists of supported algorithms
        asymmetricAlgorithms.add("rsa");
        asymmetricAlgorithms.add("dsa");
        
        // For the SHA-2 sizes, the hash names include both hyphenated and unhyphenated spellings,
        // e.g. sha256 and sha-256, matching the aliases createDigest accepts for one digest.
        hashAlgorithms.add("sha1");
        hashAlgorithms.add("sha256");
        hashAlgorithms.add("sha-256");
        hashAlgorithms.add("sha384");
        hashAlgorithms.add("sha-384");
        hashAlgorithms.add("sha512");
        hashAlgorithms.add("sha-512");
        hashAlgorithms.add("sha224");
        hashAlgorithms.add("sha-224");
        hashAlgorithms.add("md2");
        hashAlgorithms.add("md4");
        hashAlgorithms.add("md5");
        hashAlgorithms.add("md5sha1");
        
        // MAC names are only listed; this class overrides no factory method for MACs.
        macAlgorithms.add("hmacsha1");
        macAlgorithms.add("hmacsha256");
        macAlgorithms.add("hmacmd5");
        macAlgorithms.add("hmacsha224");
        macAlgorithms.add("hmacsha384");
        macAlgorithms.add("hmacsha512");
        macAlgorithms.add("hmacripemd160");
        
        randomAlgorithms.add("rng");
    
        // Eight symmetric names are listed, while createSymmetricCipher also accepts others such
        // as twofish and idea that are not in this list.
        symmetricAlgorithms.add("aes");
        symmetricAlgorithms.add("3des");
        symmetricAlgorithms.add("tripledes");
        symmetricAlgorithms.add("des");
        symmetricAlgorithms.add("cast5");
        symmetricAlgorithms.add("cast128");
        symmetricAlgorithms.add("blowfish");
        symmetricAlgorithms.add("arcfour");
    }
    
    @Override
    public String getProviderName()
    {
        return "Fabrikam Default Crypto Provider";
    }
    
    /**
     * Returns a new Digest on each call, and a null name throws NullPointerException from
     * toLowerCase before any match. For example, "SHA-256" lowers to "sha-256" and yields new
     * Digest("SHA-256"), while "md5sha1" builds one Digest from the two names MD5 and SHA-1.
     */
    @Override
    public Digest createDigest(String algorithmName) throws CryptoException
    {
        String nameLower = algorithmName.toLowerCase();
        
        if (nameLower.equals("sha1") || nameLower.equals("sha-1"))
            return new Digest("SHA-1");
        else if (nameLower.equals("md2"))
            return new Digest("MD2");
        else if (nameLower.equals("md4"))
            return new Digest("MD4");
        else if (nameLower.equals("md5"))
            return new Digest("MD5");
        else if (nameLower.equals("md5sha1"))
            return new Digest("MD5", "SHA-1");
        else if (nameLower.equals("sha224") || nameLower.equals("sha-224"))
            return new Digest("SHA-224");
        else if (nameLower.equals("sha256") || nameLower.equals("sha-256"))
            return new Digest("SHA-256");
        else if (nameLower.equals("sha384") || nameLower.equals("sha-384"))
            return new Digest("SHA-384");
        else if (nameLower.equals("sha512") || nameLower.equals("sha-512"))
            return new Digest("SHA-512");
        else if (nameLower.equals("ripemd160") || nameLower.equals("ripemd-160") || nameLower.equals("md160"))
            return new Digest("RIPEMD160");
        else if (nameLower.equals("sha3_224") || nameLower.equals("sha3-224"))
            return new Digest("SHA3-224");
        else if (nameLower.equals("sha3_256") || nameLower.equals("sha3-256"))
            return new Digest("SHA3-256");
        else if (nameLower.equals("sha3_384") || nameLower.equals("sha3-384"))
            return new Digest("SHA3-384");
        else if (nameLower.equals("sha3_512") || nameLower.equals("sha3-512"))
            return new Digest("SHA3-512");
        else
            throw new CryptoException("Could not create hash algorithm: \"" + algorithmName + "\" not supported.");
    }
    
    /**
     * Only "rng", in any case, is recognised, and each call returns a new RandomSource.
     */
    @Override
    public RandomGenerator createRandomGenerator(String generatorName) throws CryptoException
    {
        String nameLower = generatorName.toLowerCase();
        if(nameLower.equals("rng"))
            return new RandomSource();
        else
            throw new CryptoException("Could not create random number generator: \"" + generatorName + "\" not supported.");
    }
    
    /**
     * Uses the same lookup pattern as createDigest, with several aliases mapping to one class. For
     * example, "3DES" and "TripleDES" both give a new KeySizedCipher, and "rc4" and "arcfour" both
     * give ArcFourEngine. Any other name throws CryptoException.
     */
    @Override
    public SymmetricCipher createSymmetricCipher(String algorithmName) throws CryptoException
    {
        String nameLower = algorithmName.toLowerCase();
        
        if (nameLower.equals("aes"))
            return new AesEngineSpec();
        else if (nameLower.equals("3des") || nameLower.equals("tripledes"))
            return new KeySizedCipher();
        else if (nameLower.equals("des"))
            return new DesEngine();
        else if (nameLower.equals("rc2"))
            return new Rc2Engine();
        else if (nameLower.equals("cast5") || nameLower.equals("cast128"))
            return new KeyedCipherSpec();
        else if (nameLower.equals("blowfish"))
            return new TeaCipherSpec();
        else if (nameLower.equals("twofish"))
            return new TwofishEngine();
        else if (nameLower.equals("idea"))
            return new IdeaEngine();
        else if (nameLower.equals("rc4") || nameLower.equals("arcfour"))
            return new ArcFourEngine();
        else if (nameLower.equals("tea"))
            return new TeaEngine();
        else if (nameLower.equals("xtea") || nameLower.equals("blocktea"))
            return new XteaEngine();
        else if (nameLower.equals("xxtea") || nameLower.equals("correctedblocktea"))
            return new XxteaEngine();
        else
            throw new CryptoException("Could not create symmetric algorithm: \"" + algorithmName + "\" not supported.");
    }
}
