/*
 * Implements DSA with a 160-bit subprime and SHA-1 hashing. Parameters come either from
 * importParameters or from full generation, which the first exportParameters call triggers when
 * none are set. signHash and verifySignature do the modular arithmetic on the stored p, q, g, y
 * and x. The data, stream and range variants hash through the shared sha1 digest first, and the
 * algorithm-named variants accept only SHA-1 names. Signatures are 40 bytes: r then s, each
 * right-aligned in 20 bytes. All key state lives in instance fields, so parameters must be set
 * before signing or verifying, and importParameters replaces them.
 */
package LanveZa;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class DsaSignature extends AsymmetricKeyAlgorithm {
    /**
     * Q_BITS fixes the generated subprime size and the 20-byte width of each signature half.
     * Q_BOUND = 2^160 wraps the seed arithmetic.
     */
    private static final int Q_BITS = 160;
    private static BigInteger TWO = BigInteger.valueOf(2);
    private static BigInteger Q_BOUND = TWO.pow(Q_BITS);

    private int counter = 0;
    private Digest sha1 = new Digest("SHA-1");
    private BigInteger prime = null;
    private BigInteger subprime = null;
    private BigInteger generator = null;
    private BigInteger publicValue = null;
    private BigInteger privateValue = null;
    private BigInteger seedValue = null;
    /**
     * When true, importParameters also checks the bit length of p against legalKeySizes.
     */
    private boolean useFixedParams = false;

    public DsaSignature() {
        this(false);
    }

    public DsaSignature(boolean useFixedParams) {
        super();

        this.useFixedParams = useFixedParams;

        // Sizes from 512 to 1024 bits in steps of 64; generation uses keySize, which is 1024 by
        // default.
        legalKeySizes = new KeySizeRange[] { new KeySizeRange(512, 1024, 64) };

        keySize = 1024;
    }

    @Override
    public byte[] signHash(byte[] hash) throws CryptographicException {
        if (hash == null) {
            throw new IllegalArgumentException("rgbHash");
        }

        if (generator == null) {
            throw new CryptographicException("DSA parameters not set.");
        } else if (privateValue == null) {
            throw new CryptographicException("Cannot sign without a private key.");
        }

        SecureRandom random = new SecureRandom();
        BigInteger m = new BigInteger(1, hash);
        BigInteger r;
        BigInteger s;

        do {
            BigInteger k = randomNonce(random);
            r = generator.modPow(k, prime).mod(subprime);
            s = k.modInverse(subprime).multiply(m.add(privateValue.multiply(r))).mod(subprime);
        } while (r.signum() == 0 || s.signum() == 0);
        byte[] signedR = CryptoHelper.toUnsignedBytes(r);
        byte[] signedS = CryptoHelper.toUnsignedBytes(s);
        // The result is 40 bytes with r right-aligned in the first 20 and s in the last 20. A
        // 19-byte r starts at offset 1 and leaves byte 0 zero.
        byte[] result = new byte[2 * (Q_BITS / 8)];

        System.arraycopy(signedR, 0, result, Q_BITS / 8 - signedR.length, signedR.length);
        System.arraycopy(signedS, 0, result, result.length - signedS.length, signedS.length);

        return result;
    }

    /**
     * Draws numbers with q's bit length and rejects any outside 1 to q-1. This keeps k uniform
     * over that range.
     */
    private BigInteger randomNonce(SecureRandom random) {
        BigInteger k;

        do {
            k = new BigInteger(subprime.bitLength(), random);
        } while (k.signum() <= 0 || k.compareTo(subprime) >= 0);

        return k;
    }

    /**
     * Builds q from a random seed, searches for p with q dividing p-1, and derives g. It then
     * picks a private x and computes y.
     */
    private void generateParameters() throws CryptographicException {
        boolean generated = false;

        Random random = new SecureRandom();
        byte[] seedBytes = new byte[Q_BITS / 8];

        while (!generated) {
            do {
                random.nextBytes(seedBytes);

                seedValue = new BigInteger(1, seedBytes);

                // seed+1 wraps at 2^160. Its bytes are stripped of a leading zero before hashing,
                // while seedBytes is hashed at full 20-byte length.
                BigInteger plusOneValue = seedValue.add(BigInteger.ONE).mod(Q_BOUND);

                byte[] plusOneBytes = CryptoHelper.toUnsignedBytes(plusOneValue);
                byte[] seedHash = sha1.hash(seedBytes);
                byte[] plusOneHash = sha1.hash(plusOneBytes);
                byte[] xorResult = new byte[Q_BITS / 8];

                for (int i = 0; i < xorResult.length; i++) {
                    xorResult[i] = (byte) (seedHash[i] ^ plusOneHash[i]);
                }

                // Setting the top and bottom bits makes q a 160-bit odd number before the
                // primality test.
                xorResult[0] |= 0x80;
                xorResult[xorResult.length - 1] |= 0x01;

                subprime = new BigInteger(1, xorResult);
            } while (!subprime.isProbablePrime(20));

            // Set up variables that will be used to generate the prime.
            //
            int offset = 2;
            // With keySize 1024, n = 1023 / 160 = 6 and b = 1023 % 160 = 63. Each candidate
            // therefore uses 7 hashes, and the last one contributes only 63 bits.
            int n = (keySize - 1) / Q_BITS;
            int b = (keySize - 1) % Q_BITS;
            BigInteger wValue = null;

            // Loop through candidates until a prime is found.
            counter = 0;

            // After 4096 failed candidates the outer loop starts again with a new seed and a new
            // q.
            while (counter < 4096) {
                for (int j = 0; j <= n; j++) {
                    // offset starts at 2 and advances by n+1 per candidate, so each candidate
                    // hashes seed values not used before.
                    BigInteger offsetSeed = seedValue.add(BigInteger.valueOf(offset)).add(BigInteger.valueOf(j)).mod(Q_BOUND);
                    byte[] uvBytes = CryptoHelper.toUnsignedBytes(offsetSeed);
                    BigInteger encryptedSeed = new BigInteger(1, sha1.hash(uvBytes));

                    if (j == 0) {
                        wValue = encryptedSeed;
                    } else if (j == n) {
                        wValue = wValue.add(encryptedSeed.mod(TWO.pow(b)).multiply(TWO.pow(j * Q_BITS)));
                    } else {
                        wValue = wValue.add(encryptedSeed.multiply(TWO.pow(j * Q_BITS)));
                    }
                }

                // Calculate the candidate prime.
                BigInteger xValue = wValue.add(TWO.pow(keySize - 1));
                BigInteger c = (TWO.multiply(subprime));

                // p = X - (X mod 2q - 1) makes p ≡ 1 (mod 2q), so q divides p-1.
                prime = xValue.subtract(xValue.mod(c).subtract(BigInteger.ONE));

                // Check to see if the value is large enough. If it is, then
                // check that it is prime.
                //
                if (prime.compareTo(TWO.pow(keySize - 1)) >= 0 && prime.isProbablePrime(10)) {
                    generated = true;

                    break;
                }

                offset += (n + 1);
                counter++;
            }
        }

        BigInteger base = TWO;
        // With exp = (p-1)/q, g = h^exp mod p is tried for h = 2, 3, … until g > 1, which gives g
        // order q.
        BigInteger exp = (prime.subtract(BigInteger.ONE)).divide(subprime);

        // Calculate the generator.
        while (base.compareTo(prime.subtract(BigInteger.ONE)) < 0) {
            generator = base.modPow(exp, prime);
            if (generator.compareTo(BigInteger.ONE) > 0) {
                break;
            }

            base = base.add(BigInteger.ONE);
        }

        // x is redrawn until 1 <= x <= q-1.
        privateValue = new BigInteger(Q_BITS, random);

        // the private value must lie between 1 and subprime - 1
        while (privateValue.compareTo(BigInteger.ZERO) <= 0
                || privateValue.compareTo(subprime) >= 0) {
            privateValue = new BigInteger(Q_BITS, random);
        }

        publicValue = generator.modPow(privateValue, prime);
    }

    @Override
    public DsaParameters exportParameters(boolean includePrivate)
            throws CryptographicException {
        // Generate parameters if they have not been set up.
        if (generator == null) {
            // Generation is lazy: the first export with no parameters runs the full search, which
            // can take many primality tests.
            generateParameters();
        }

        DsaParameters dsaParams = new DsaParameters();
        dsaParams.p = CryptoHelper.toUnsignedBytes(prime);
        dsaParams.q = CryptoHelper.toUnsignedBytes(subprime);
        dsaParams.g = CryptoHelper.toUnsignedBytes(generator);
        dsaParams.y = CryptoHelper.toUnsignedBytes(publicValue);

        if (includePrivate)
            dsaParams.x = CryptoHelper.toUnsignedBytes(privateValue);

        return dsaParams;
    }

    @Override
    public void importParameters(DsaParameters params) throws CryptographicException {
        Object prime = null;
        Object subprime = null;
        BigInteger paramValue = null;
        BigInteger subprimeValue = null;

        // Rejects p or q that are missing or whose intValue is zero, a missing g, and a key with
        // neither y nor x.
        if (params.p == null || (paramValue = new BigInteger(1, params.p)).intValue() == 0
                || params.q == null || (subprimeValue = new BigInteger(1, params.q)).intValue() == 0
                || params.g == null || (params.y == null && params.x == null))
            throw new CryptographicException("Specified DSA parameters are invalid.");

        if (useFixedParams && !CryptoHelper.isValidKeySize(legalKeySizes, paramValue.bitLength()))
            CryptoHelper.throwInvalidKeySize(legalKeySizes);

        this.prime = paramValue;
        this.subprime = subprimeValue;
        this.generator = new BigInteger(1, params.g);

        if (params.x != null) {
            this.privateValue = new BigInteger(1, params.x);
        } else {
            this.privateValue = null;
        }

        if (params.y != null) {
            this.publicValue = new BigInteger(1, params.y);
        } else {
            // With only x supplied, y is derived as g^x mod p.
            this.publicValue = this.generator.modPow(this.privateValue, this.prime);
        }
    }

    public byte[] signStream(InputStream input) throws CryptographicException, IOException {
        return signHash(sha1.hashStream(input));
    }

    public byte[] signData(byte[] data) throws CryptographicException {
        return signRange(data, 0, data.length);
    }

    public byte[] signRange(byte[] data, int offset, int count) throws CryptographicException {
        return signHash(sha1.hashRange(data, offset, count));
    }

    public byte[] signWithAlgorithm(byte[] hash, String algorithm) throws CryptographicException {
        if (hash == null) {
            throw new IllegalArgumentException("rgbHash");
        }

        // Null, "SHA1" and the SHA-1 object identifier are accepted; every other name is refused.
        if (algorithm != null && !algorithm.equals("SHA1") && !algorithm.equals("1.3.14.3.2.26")) {
            throw new CryptographicException("DSA signatures require SHA1.");
        }

        return signHash(hash);
    }

    public boolean verifyData(byte[] data, byte[] signature) throws CryptographicException {
        return verifySignature(sha1.hash(data), signature);
    }

    public boolean verifyWithAlgorithm(byte[] hash, String algorithm, byte[] signature) throws CryptographicException {
        if (hash == null) {
            throw new IllegalArgumentException("rgbHash");
        }

        if (algorithm != null && !algorithm.equals("SHA1") && !algorithm.equals("1.3.14.3.2.26")) {
            throw new CryptographicException("DSA signatures require SHA1.");
        }

        return verifySignature(hash, signature);
    }

    @Override
    public boolean verifySignature(byte[] hash, byte[] signature) throws CryptographicException {
        if (hash == null) {
            throw new IllegalArgumentException("rgbHash");
        }

        if (signature == null) {
            throw new IllegalArgumentException("rgbSignature");
        }

        if (generator == null)
            throw new CryptographicException("DSA parameters not set.");

        // The first 20 bytes are r and the next 20 are s. A signature shorter than 40 bytes makes
        // arraycopy throw.
        byte[] r = new byte[Q_BITS / 8];
        System.arraycopy(signature, 0, r, 0, r.length);

        byte[] s = new byte[Q_BITS / 8];
        System.arraycopy(signature, r.length, s, 0, s.length);

        BigInteger bigR = new BigInteger(1, r);
        BigInteger bigS = new BigInteger(1, s);

        // An r or s outside 1 to q-1 returns false before any arithmetic, rather than throwing.
        if (bigR.signum() <= 0 || bigR.compareTo(subprime) >= 0
                || bigS.signum() <= 0 || bigS.compareTo(subprime) >= 0) {
            return false;
        }

        BigInteger hashInt = new BigInteger(1, hash);
        // Computes w = s^-1 mod q, u1 = m w mod q, u2 = r w mod q and v = (g^u1 y^u2 mod p) mod q.
        // The signature is valid exactly when v equals r.
        BigInteger mod_w = bigS.modInverse(subprime);

        BigInteger mod_u1 = hashInt.multiply(mod_w).mod(subprime);
        BigInteger mod_u2 = bigR.multiply(mod_w).mod(subprime);
        BigInteger result1 = generator.modPow(mod_u1, prime);
        BigInteger result2 = publicValue.modPow(mod_u2, prime);
        BigInteger result3 = result1.multiply(result2).mod(prime).mod(subprime);

        return result3.equals(bigR);
    }

    @Override
    public String getKeyExchangeAlgorithm() {
        // DSA provides no key exchange, so null is returned.
        return null;
    }

    @Override
    public String getSignatureAlgorithm() {
        return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
    }
}
