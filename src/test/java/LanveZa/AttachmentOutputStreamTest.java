package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AttachmentOutputStreamTest {
    @Test
    void writesEncodedAttachmentFilesUnderSanitizedUniqueNames(@TempDir Path dir) throws Exception {
        List<String> created = new ArrayList<>();
        MimeListener listener = (name, type) -> created.add(name + " " + type);
        AttachmentOutputStream b64 = new AttachmentOutputStream(dir.toString(),
            "Content-Type: application/edi-x12\r\nContent-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment;\r\n filename=\"..\\\\in/order<1>.x12\"", false, "", null, listener);
        b64.write("ISA*00*".getBytes(StandardCharsets.US_ASCII));
        b64.close();
        assertEquals(List.of("order1.x12 application/edi-x12"), created);
        assertEquals("SVNBKjAwKg==", Files.readString(dir.resolve("order1.x12")));

        AttachmentOutputStream qp = new AttachmentOutputStream(dir.toString(),
            "Content-Type: application/edi-x12\r\nContent-Transfer-Encoding: quoted-printable\r\n"
                + "Content-Disposition: attachment; filename=order1.x12", true, "", null, null);
        qp.write("a=b \r\nc".getBytes(StandardCharsets.US_ASCII));
        qp.close();
        assertEquals("a=3Db=20\r\nc", Files.readString(dir.resolve("order1-duplicate-1.x12")));
    }
}
