package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TargetForwarderTest {
    @Test
    void forwardsDataEventsToTheCallback() {
        long[] got = new long[2];
        TransferListener l = new TargetForwarder((value, kind) -> { got[0] = value; got[1] = kind; });
        l.onData(new byte[3], "/f", 7L, 3);
        assertArrayEquals(new long[] {7, 3}, got);
        new TargetForwarder(null).onData(new byte[0], "", 1, 0);
    }
}
