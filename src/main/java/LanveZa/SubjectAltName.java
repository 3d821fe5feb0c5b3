package LanveZa;

class SubjectAltName extends Asn1Value {
    String value = "";

    public SubjectAltName() {
        this.tag = 0xa0;
    }

    @Override
    public void encode(ByteWriter output) throws ArchiveException {
        ByteWriter asn1Temp = new ByteWriter();
        asn1Temp.setTag(this.tag);
        switch (this.tag & 0x0f) {
            case 7:
                String[] ipList = value.split("\\.");
                if (ipList.length != 4) {
                    throw new ArchiveException(value + " not supported");
                }
                byte[] ipBytes = new byte[4];
                ipBytes[0] = (byte) (Integer.parseInt(ipList[0]) & 0xff);
                ipBytes[1] = (byte) (Integer.parseInt(ipList[1]) & 0xff);
                ipBytes[2] = (byte) (Integer.parseInt(ipList[2]) & 0xff);
                ipBytes[3] = (byte) (Integer.parseInt(ipList[3]) & 0xff);
                asn1Temp.write(ipBytes);
                break;
            case 6:
            case 2:
            case 1:
                asn1Temp.write(Base64.toBytes(value));
                break;
            default:
                throw new ArchiveException("SubjectAltName:" + this.tag + " not supported.");
        }
        output.write(asn1Temp.toByteArray());
    }

    @Override
    public int decode(byte[] encodedData, int offset) {
        if (offset >= encodedData.length) return offset;
        int startOffset = offset;
        Asn1Value asn1o = null;
        int tag = peekTag(encodedData, offset);
        int tagidx = tag & 0x0f;
        // 0: otherName, 1/2/6: string forms, 7: IP address
        switch (tagidx) {
            case 6:
                asn1o = new DefaultTag();
                break;
            case 7:
                asn1o = new DefaultTag();
                break;
            case 1:
                asn1o = new DefaultTag();
                break;
            case 2:
                asn1o = new DefaultTag();
                break;
            case 0:
                asn1o = new ContentTypeAttribute();
                break;
            default:
                // other forms (directoryName, registeredID, ...): consumed whole, value left empty
                asn1o = new DefaultTag();
                break;
        }
        this.tag = tagidx | 0x80;
        asn1o.setTag(peekTag(encodedData, offset));
        offset = asn1o.decode(encodedData, offset);
        if (!asn1o.decoded) return startOffset;
        // otherName carrying a user principal name; the value ends at the first zero byte
        if (tagidx == 0 && ((ContentTypeAttribute) asn1o).oid.oid.equals("1.3.6.1.4.1.311.20.2.3")) {
            byte[] utf8bytes = ((ContentTypeAttribute) asn1o).content.inner.data;
            int i = 0;
            for (; i < utf8bytes.length; i++) {
                if (utf8bytes[i] == 0)
                    break;
            }
            this.value = Base64.toText(utf8bytes, 0, i);
        } else if (tagidx == 7) {
            if (asn1o.data.length != 4) {
                throw new ArchiveException(446, "Error decoding.");
            }
            this.value = ((int) asn1o.data[0] & 0xff) + "." + ((int) asn1o.data[1] & 0xff) + "." + ((int) asn1o.data[2] & 0xff) + "." + ((int) asn1o.data[3] & 0xff);
        } else if (tagidx <= 2 || tagidx == 6) {
            this.value = Base64.toText(asn1o.data);
        }
        this.contentOffset = asn1o.contentOffset;
        this.contentLength = asn1o.contentLength;
        return this.finishDecode(encodedData, offset);
    }
}
