/*
 * Models a MIME attachment on top of MimePart, mapping file name, content ID and content stream
 * onto the part's own accessors. Every constructor funnels into the four-argument form. That form
 * sets each value only when it is non-empty or non-null, and always marks the disposition as
 * attachment. Setting a file name or a stream keeps the attached file name in step once content
 * exists.
 */
package LanveZa;

import java.io.InputStream;

public class Attachment extends MimePart {
    public String getFileName() {
        return getPartFileName();
    }

    public InputStream getContent() {
        return getPartStream();
    }

    @Override
    public void setFileName(String fileName) {
        super.setFileName(fileName);
        // The attached file name is updated only when a stream is already present. Otherwise
        // setContent assigns it later, which is what happens in the constructor because content is
        // set after the file name.
        if (getContent() != null) {
            setAttachedFileName(fileName);
        }
    }

    public void setContentId(String contentId) {
        setPartId(contentId);
    }

    public void setContent(InputStream inputStream) {
        if (inputStream != null) {
            setAttachedFileName(getFileNameParameter());
        }
        setPartStream(inputStream);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Attachment() {
        this("", "", null, "");
    }

    public Attachment(String contentId) {
        this(contentId, "", null, "");
    }

    public Attachment(String fileName, String contentId) {
        this(contentId, fileName, null, "");
    }

    public Attachment(String fileName, InputStream inputStream) {
        this("", fileName, inputStream, "");
    }

    public Attachment(String fileName, InputStream inputStream, String contentType) {
        this("", fileName, inputStream, contentType);
    }

    public Attachment(String contentId, String fileName, InputStream inputStream, String contentType) {
        // An empty string means "not given" and is skipped. A null string here would throw
        // NullPointerException on length().
        if (contentType.length() > 0) {
            setContentType(contentType);
        }
        if (contentId.length() > 0) {
            setContentId(contentId);
        }
        if (fileName.length() > 0) {
            setFileName(fileName);
        }
        if (inputStream != null) {
            setContent(inputStream);
        }
        setDisposition("attachment");
    }
}
