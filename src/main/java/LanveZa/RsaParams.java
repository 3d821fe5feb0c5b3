package LanveZa;

/** RSA key numbers (unsigned big-endian); null where not known. */
class RsaParams {
    byte[] modulus;
    byte[] publicExponent;
    byte[] privateExponent;
    byte[] primeP;
    byte[] primeQ;
    byte[] expDP;
    byte[] expDQ;
    byte[] crtCoeff;
}
