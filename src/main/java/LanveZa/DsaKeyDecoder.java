/*
 * Decodes DER-encoded DSA key bytes into prime, subprime, generator and the value stored in
 * publicKey, then calls buildKeys. An outer sequence is read; when its first element is
 * constructed, the parameters are unwrapped from a nested structure, otherwise they are read
 * directly from the outer sequence.
 */
package LanveZa;

import java.math.BigInteger;

class DsaKeyDecoder extends DsaKeyData {
	DsaKeyDecoder(byte[] keyData, String password) {
		try {
            Asn1Input keySeq = new Asn1Input(keyData);
            Asn1Input keyDataSeq = keySeq;

            byte[] keyPrime = null;
			
			
            try {
                keySeq.readSequence();
                keyPrime = keySeq.readBytes();
            } catch (Exception e) {
                throw new Asn1Exception(280, "Error decoding key: password was incorrect.");
			}

            // Tag bit 0x10 marks a constructed element; its first inner element is skipped and the
            // next one's bytes become the parameter sequence.
            if ((keySeq.getTag() & 0x10) == 0x10) {
                Asn1Input subKeySeq = new Asn1Input(keyPrime);

                subKeySeq.skip();
                keyPrime = subKeySeq.readBytes();
                keyDataSeq = new Asn1Input(keyPrime);
                
                // Read modulus
                keyPrime = keyDataSeq.readBytes();
            }

            // Make sure we read an integer
            if ((keyDataSeq.getTag() & 2) != 2)
				throw new Asn1Exception(280, "Unknown ASN.1 format for DSA key.");

            // Read key contents
            prime = new BigInteger(1, keyPrime);
            // In both branches the parameters are consecutive integers in keyDataSeq.
            subprime = new BigInteger(1, keyDataSeq.readBytes());
            generator = new BigInteger(1, keyDataSeq.readBytes());
            
            // Read private		
            byte[] keyPrivate = keySeq.readBytes();		
		    
            // Tag 3 is a BIT STRING; its leading unused-bits byte is dropped before parsing the
            // wrapped sequence.
            if ((keySeq.getTag() & 3) == 3) {            
				byte b = keyPrivate[0];
				keySeq = new Asn1Input(java.util.Arrays.copyOfRange(keyPrivate, 1, keyPrivate.length));				
				keySeq.readSequence();				
				keyPrivate = keySeq.readBytes();
    		}

            // Make sure we read an integer
            if ((keySeq.getTag() & 2) != 2)
				throw new Asn1Exception(280, "Unknown ASN.1 format for DSA key.");            

			publicKey = new BigInteger(1, keyPrivate);
		} catch (Exception e) {
			throw new Asn1Exception(280, "Error decoding key: password was incorrect.");
		}

		buildKeys(null);
	}
}
