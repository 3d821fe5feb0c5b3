package LanveZa;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

/** A canonicalization stage (JDK): 0 C14N, 1 with comments, 2 exclusive, 3 with comments, 4 C14N 1.1, 5 with comments. */
class XmlTransform extends XmlProcessor {
    private static final String[] METHODS = {CanonicalizationMethod.INCLUSIVE, CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
        CanonicalizationMethod.EXCLUSIVE, CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS,
        "http://www.w3.org/2006/12/xml-c14n11", "http://www.w3.org/2006/12/xml-c14n11#WithComments"};
    private int transformType;
    /** Exclusive C14N: the inclusive namespace prefixes, space separated. */
    private String data = "";

    XmlTransform(XmlPipe pipe, Object lock) {
        super(pipe, lock);
    }

    void setTransformType(int value) { transformType = value; }

    void setData(String value) { data = value == null ? "" : value; }

    @Override
    protected String transform(String input) {
        try {
            TransformService ts = TransformService.getInstance(METHODS[transformType], "DOM");
            ts.init((transformType == 2 || transformType == 3) && data.trim().length() > 0
                    ? new ExcC14NParameterSpec(java.util.Arrays.asList(data.trim().split("\\s+"))) : null);
            OctetStreamData out = (OctetStreamData) ts.transform(
                    new OctetStreamData(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8))), null);
            return new String(out.getOctetStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ArchiveException(602, "Transform failed: " + CodedException.messageOf(e));
        }
    }
}
