package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IntOptionStepTest {
    @Test
    void encodesItsValueUnderTag3() {
        IntOptionStep step = new IntOptionStep();
        step.value = 0x1234;
        ByteWriter out = new ByteWriter();
        step.encode(out);
        assertEquals("03021234", Base64.toHex(out.toByteArray()));
    }
}
