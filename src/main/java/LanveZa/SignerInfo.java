/*
 * Encodes and decodes a signer record: version, issuer and serial, digest algorithm, optional
 * authenticated attributes under tag 160, encryption algorithm, encrypted digest, and optional
 * unauthenticated attributes under tag 161. During decoding, the presence of each optional set is
 * found by peeking at the next tag. Each mandatory field must decode before the next one is read.
 */
package LanveZa;

class SignerInfo
        extends Asn1Value
{
    VersionPacket version = new VersionPacket();
    SequenceCodec issuerAndSerial = new SequenceCodec();
    DefaultTag digestAlgorithm = new DefaultTag();
    RelativeDistinguishedName authenticatedAttributes = new RelativeDistinguishedName();
    DefaultTag encryptionAlgorithm = new DefaultTag();
    DefaultTag encryptedDigest = new DefaultTag();
    RelativeDistinguishedName unauthenticatedAttributes = new RelativeDistinguishedName();

    /**
     * Once a flag is set, later decodes of this instance keep the presence found the first time
     * and do not peek again.
     */
    private boolean segment160Detected = false;
    private boolean segment161Detected = false;

    public SignerInfo()
    {
        tag = 48;

        // Segment160 and Segment161 are optional, set as not present by default.
        authenticatedAttributes.setPresent(false);
        unauthenticatedAttributes.setPresent(false);

        authenticatedAttributes.tag = 160;
        unauthenticatedAttributes.tag = 161;
    }

    @Override
    public void encode(ByteWriter inBytes)
            throws DecodeException
    {
        ByteWriter outbuf = new ByteWriter();

        version.encode(outbuf);
        issuerAndSerial.encode(outbuf);
        digestAlgorithm.encode(outbuf);

        if(authenticatedAttributes.isPresent()) {
            // The tag is set again before each write, so the set is always encoded under its own
            // optional tag.
            authenticatedAttributes.setTag(160);
            authenticatedAttributes.encode(outbuf);
        }

        encryptionAlgorithm.encode(outbuf);
        encryptedDigest.encode(outbuf);

        if(unauthenticatedAttributes.isPresent()) {
            unauthenticatedAttributes.setTag(161);
            unauthenticatedAttributes.encode(outbuf);
        }

        outbuf.setTag(tag);
        inBytes.write(outbuf.toByteArray());
    }


    @Override
    protected int decodeContent(byte[] sh1Bytes, int i)
    {
        // When a mandatory field fails to decode, the index where it stopped is returned at once
        // and the later fields are left untouched.
        int index = version.decode(sh1Bytes, i);
        if (!version.decoded) {
            return index;
        }
        index = issuerAndSerial.decode(sh1Bytes, index);
        if (!issuerAndSerial.decoded) {
            return index;
        }
        index = digestAlgorithm.decode(sh1Bytes, index);
        if (!digestAlgorithm.decoded)  {
            return index;
        }

        if(!segment160Detected) {
            // Input that ends right after the digest algorithm returns before any tag is peeked,
            // so peekTag never reads past the end.
            if(index >= sh1Bytes.length) {
                return index;
            }
            detectSegment160(sh1Bytes, index);
        }

        if(authenticatedAttributes.isPresent()) {
            index = authenticatedAttributes.decode(sh1Bytes, index);
        }

        index = encryptionAlgorithm.decode(sh1Bytes, index);
        if (!encryptionAlgorithm.decoded) {
            return index;
        }

        index = encryptedDigest.decode(sh1Bytes, index);
        if (!encryptedDigest.decoded) {
            return index;
        }

        // The unauthenticated set is only looked for when bytes remain after the encrypted digest.
        if(index < sh1Bytes.length) {
            if(!segment161Detected) {
                detectSegment161(sh1Bytes, index);
            }

            if(unauthenticatedAttributes.isPresent()) {
                index = unauthenticatedAttributes.decode(sh1Bytes, index);
            }
        }

        return finishDecode(sh1Bytes, index);
    }


    protected void detectSegment160(byte[] sh1Bytes, int i)
    {
        // Only the next tag is inspected. The index is not advanced, so the decode that follows
        // reads the set from the same position.
        int nextId = peekTag(sh1Bytes, i);
        if( nextId == 160 ) {
            authenticatedAttributes.setPresent(true);
        } else {
            authenticatedAttributes.setPresent(false);
        }
        segment160Detected = true;
    }

    protected void detectSegment161(byte[] sh1Bytes, int i)
    {
        int nextId = peekTag(sh1Bytes, i);
        if( nextId == 161 ) {
            unauthenticatedAttributes.setPresent(true);
        } else {
            unauthenticatedAttributes.setPresent(false);
        }
        segment161Detected = true;
    }
}
