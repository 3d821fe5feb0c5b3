package LanveZa;

import java.io.File;
import java.io.InputStream;

class ArchiveEntry {
    private String entryName = "";
    private String sourcePath = "";
    private InputStream stream;
    private int attributes;
    private int startPos = -1;
    private int endPos = -1;

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public InputStream getStream() {
        return stream;
    }

    public int getAttributes() {
        return attributes;
    }

    public void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    /** Size of the source file; 0 for directories, streams and missing files. */
    public long getSize() {
        File f = new File(sourcePath);
        return (sourcePath.length() > 0 && f.isFile()) ? f.length() : 0;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }
}
