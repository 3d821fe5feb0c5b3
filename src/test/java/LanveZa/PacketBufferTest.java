package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PacketBufferTest {
    @Test
    void packetBuffer2WritesAndReadsBack() {
        PacketBuffer2 out = new PacketBuffer2();
        out.appendInt(0x01020304);
        out.appendShort((short) -2);
        out.appendTriByte(0x0a0b0c);
        out.appendLong(-5L);
        out.appendCString("id");
        out.appendString("héllo");
        out.appendEncoded("zß", "UTF-16BE");
        out.appendLengthPrefixed(new byte[] {7, 8});
        out.appendBoolean(true);
        out.appendZeros(2);
        byte[] bytes = out.toArray();
        assertArrayEquals(new byte[] {1, 2, 3, 4, -1, -2}, java.util.Arrays.copyOf(bytes, 6));

        PacketBuffer2 in = new PacketBuffer2(bytes);
        assertEquals(0x01020304, in.readInt());
        assertEquals(-2, in.readShort());
        assertEquals(0x0a0b0c, in.readTriByte());
        assertEquals(-5L, in.readLong());
        assertEquals("id", in.readCString());
        assertEquals("héllo", in.readString());
        assertEquals("zß", in.readStringWithCharset("UTF-16BE"));
        assertArrayEquals(new byte[] {7, 8}, in.readLengthPrefixedBytes());
        assertTrue(in.readBoolean());
        assertArrayEquals(new byte[2], in.readRemaining());
        CodedException e = assertThrows(CodedException.class, in::readByte);
        assertEquals("Packet too short.", e.getMessage());
    }

    @Test
    void packetBufferWritesAndReadsBack() {
        PacketBuffer out = new PacketBuffer();
        out.writeInt(-7);
        out.writeShort(0x0102);
        out.writeLong(1L << 40);
        out.writeString("name");
        out.writeLengthPrefixed(Base64.toBytes("ünï"));
        out.writeBoolean(false);
        out.writeByte((byte) 9);
        byte[] bytes = out.toByteArray();
        assertEquals(4 + 2 + 8 + 5 + 4 + 5 + 1 + 1, bytes.length);

        PacketBuffer in = new PacketBuffer(bytes);
        assertEquals(-7, in.readInt());
        assertEquals(0x0102, in.readShort());
        assertEquals(1L << 40, in.readLittleEndian(8));
        assertEquals("name", in.readString());
        assertEquals("ünï", in.readCountedString());
        assertFalse(in.readBoolean());
        assertEquals(9, in.readByte());
        EncodingException e = assertThrows(EncodingException.class, () -> in.readBytes(1));
        assertEquals("Packet too short.", e.getMessage());
    }
}
