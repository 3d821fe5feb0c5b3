package LanveZa;

import java.io.File;
import java.io.InputStream;

/**
 * One part of a MIME message: its Content-ID, Content-Type, disposition and content, which comes either from
 * a file (fileName) or from a stream (then the file name is only the advertised filename parameter).
 */
public class MimePart extends CloneableBase {
    private String partId = "";
    private String contentType = "";
    private String disposition = "";
    private String fileName = "";
    private String attachedFileName = "";
    private InputStream partStream = null;

    public void setFileName(String fileName) {
        this.fileName = Base64.normalize(fileName);
        attachedFileName = "";
    }

    public String getPartFileName() {
        return fileName;
    }

    /** The filename parameter of Content-Disposition: the attached name, else the file's own name. */
    public String getFileNameParameter() {
        return attachedFileName.length() > 0 ? attachedFileName : new File(fileName).getName();
    }

    public void setAttachedFileName(String name) {
        attachedFileName = Base64.normalize(name);
    }

    public InputStream getPartStream() {
        return partStream;
    }

    public void setPartStream(InputStream stream) {
        partStream = stream;
    }

    public void setPartId(String id) {
        partId = Base64.normalize(id);
    }

    public void setContentType(String type) {
        contentType = Base64.normalize(type);
    }

    public void setDisposition(String disposition) {
        this.disposition = Base64.normalize(disposition);
    }
}
