/*
 * Encodes and decodes a tagged sequence of two required elements and one optional element; on
 * decode, the tag that follows the body decides whether the optional element is present.
 */
package LanveZa;

class DataPacketBlock extends Asn1Value
{

    public DataPacketBlock()
    {
        headerSection = new DefaultTag();
        bodySection = new DefaultTag();
        optionalSection = new DefaultTag();
        versionChecked = false;
        // 48 is the tag of a constructed ASN.1 SEQUENCE.
        tag = 48;
    }

    @Override
    public void encode(ByteWriter writer)
        throws AppException
    {
        ByteWriter contents = new ByteWriter();
        headerSection.encode(contents);
        bodySection.encode(contents);
        if(optionalSection.isPresent())
            optionalSection.encode(contents);
        contents.setTag(tag);
        writer.write(contents.toByteArray());
    }

    @Override
    protected int decodeContent(byte data[], int i)
    {
        // If an element is not yet complete, the offset reached so far is returned and later
        // elements are left untouched.
        i = headerSection.decode(data, i);
        if(!headerSection.decoded)
            return i;
        i = bodySection.decode(data, i);
        if(!bodySection.decoded)
            return i;
        // With no byte left after the body, presence can't be decided, so it returns without
        // setting versionChecked and a later decodeContent call peeks again.
        if(!versionChecked)
        {
            if(i >= data.length)
                return i;
            checkVersion(data, i);
        }
        if(optionalSection.isPresent())
            i = optionalSection.decode(data, i);
        return finishDecode(data, i);
    }

    // The optional section is present when the next element is tagged INTEGER
    private void checkVersion(byte data[], int i)
    {
        optionalSection.setPresent(peekTag(data, i) == 2);
        versionChecked = true;
    }

    DefaultTag headerSection;
    DefaultTag bodySection;
    DefaultTag optionalSection;
    private boolean versionChecked;
}
