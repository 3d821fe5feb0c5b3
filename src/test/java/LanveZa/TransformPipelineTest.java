package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TransformPipelineTest {
    static final String DOC = "<r xmlns:a=\"urn:a\" xmlns:b=\"urn:b\"><a:d z=\"1\" y='2'><!--c--><e/></a:d></r>";

    @Test
    void selectThenCanonicalize() {
        TransformPipeline p = new TransformPipeline();
        p.setTrace(new StringEditor());
        p.addProcessor("d", 0);
        p.addTransform("EXC_C14N", "");
        p.setInput(DOC);
        assertEquals("<a:d xmlns:a=\"urn:a\" y=\"2\" z=\"1\"><e></e></a:d>", p.getOutput());
        assertTrue(p.getTrace().getText().contains("The pipe contains 2 xml processors."));

        TransformPipeline q = new TransformPipeline();
        q.addProcessor("d", 1);
        q.addTransform("C14N_COMMENTS", "");
        q.setFirstInput(DOC.substring(0, 20), false);
        q.setFirstInput(DOC.substring(20), true);
        assertEquals("<!--c-->\n<e></e>", q.getOutput());
    }

    @Test
    void inclusiveCanonicalizationAndUnknownMethod() {
        TransformPipeline p = new TransformPipeline();
        p.addTransform("C14N", "");
        p.setInput("<r a='1'><!--c--><e/></r>");
        assertEquals("<r a=\"1\"><e></e></r>", p.getOutput());
        assertEquals(602, assertThrows(ArchiveException.class, () -> p.addTransform("XSLT", "")).getCode());
    }
}
