/*
 * Holds DSA domain parameters (prime, subprime, generator) and key values, and turns them into
 * Java key objects. buildKeys requires all three domain parameters and at least one of the public
 * or private values. It fills in the public value from the private one when needed, then builds
 * the key objects through a KeyFactory for the given provider. Every failure surfaces as
 * CodedException 280.
 */
package LanveZa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

abstract class DsaKeyData extends KeyHolder {

    protected BigInteger generator;

    protected BigInteger privateKey;

    protected BigInteger prime;

    protected BigInteger publicKey;

    protected BigInteger subprime;

    protected DsaKeyData() {
        this.privateKey = null;
        this.prime = null;
        this.subprime = null;
        this.generator = null;
        this.publicKey = null;
        this.keyType = 2;
    }

    protected void buildKeys(String provider) {
        if (this.prime == null || this.subprime == null || this.generator == null) {
            throw new CodedException(280, "DSA key data is missing one or more parameters.");
        } else if (this.publicKey != null || this.privateKey != null) {
            // derive the public value from the private one when only the latter is known
            if (this.publicKey == null) {
                // The public value is y = g^x mod p. For example, g = 2, x = 3 and p = 11 give 8.
                this.publicKey = this.generator.modPow(this.privateKey, this.prime);
            }
            try {
                KeyFactory factory = getKeyFactory("DSA", provider);
                // After the derivation above, publicKey is non-null whenever this branch runs, so
                // a public key object is always built.
                if (this.publicKey != null) {
                    this.publicKeyObject = factory.generatePublic(new DSAPublicKeySpec(this.publicKey, this.prime, this.subprime, this.generator));
                }
                if (this.privateKey != null) {
                    this.privateKeyObject = factory.generatePrivate(new DSAPrivateKeySpec(this.privateKey, this.prime, this.subprime, this.generator));
                }
            } catch (Exception e) {
                throw new CodedException(280, "Could not validate DSA key data.");
            }
        } else {
            throw new CodedException(280, "DSA key data contained no public or private values.");
        }
    }
}
