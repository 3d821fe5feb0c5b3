package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DnsRecordTest {
    // "mail.example.com" at 0 (so "example.com" at 5), then MX RDATA: preference 10, "mx" + pointer to 5
    private static final byte[] MESSAGE = {4, 'm', 'a', 'i', 'l', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0,
        0, 10, 2, 'm', 'x', (byte) 0xC0, 5};

    @Test
    void parsesMxWithCompressionPointerAndA() throws Exception {
        DnsRecord mx = new DnsRecord(MESSAGE, 18, 7, "example.com", 300, 15);
        assertEquals("MX", mx.getTypeName());
        assertEquals(2, mx.getFieldCount());
        mx.setFieldIndex(0);
        assertEquals("10", mx.getCurrentFieldText());
        mx.setFieldIndex(1);
        assertEquals("EXCHANGE", mx.getFieldName());
        assertEquals("mx.example.com", mx.getCurrentFieldText());
        assertEquals("mx.example.com", new String(new DnsRecord(MESSAGE, 18, 7, "example.com", 300, 15).getFieldBytes("exchange")));

        DnsRecord a = new DnsRecord(new byte[] {(byte) 192, 0, 2, 10}, 0, 4, "host.example.com", 60, 1);
        a.setFieldIndex(0);
        assertEquals("192.0.2.10", a.getCurrentFieldText());
    }

    @Test
    void rejectsTruncatedDataAndBadFieldIndex() {
        DnsRecord a = new DnsRecord(new byte[] {(byte) 192, 0, 2}, 0, 3, "host.example.com", 60, 1);
        assertEquals(223, assertThrows(DnsException.class, () -> a.getFieldBytes("ADDRESS")).getCode());
        DnsRecord mx = new DnsRecord(MESSAGE, 18, 7, "example.com", 300, 15);
        assertEquals(221, assertThrows(DnsException.class, () -> mx.setFieldIndex(2)).getCode());
        assertEquals(221, assertThrows(DnsException.class, () -> mx.getFieldBytes("TARGET")).getCode());
    }
}
