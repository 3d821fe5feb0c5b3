package LanveZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** State, settings and file helpers shared by the archive components (state 0 unopened, 1 idle, 3 busy). */
abstract class ArchiveBase {
    protected static char separator = File.separatorChar;

    protected Object owner;
    protected int state = 0;
    protected boolean cancelled;
    protected boolean overwrite;
    protected boolean useBasePath = true;
    protected boolean preserveTimestamps = true;
    protected boolean caseSensitive = File.separatorChar == '/';
    protected String archivePath = "";
    protected long totalBytes;
    protected long completedBytes;
    protected int progress;
    private boolean includeDirs;
    private boolean skipErrors;
    private boolean guiAvailable;

    ArchiveBase(Object owner) {
        this.owner = owner;
    }

    /** Selects the archive file; it is read again before the next operation. */
    public void process(String archive) throws ArchiveException {
        archivePath = (archive == null) ? "" : archive;
        state = 0;
    }

    protected boolean prepare() throws IOException, ArchiveException {
        cancelled = false;
        return !archivePath.equals("");
    }

    public boolean isBusy() {
        return state == 3;
    }

    protected boolean supportsCancel() {
        return false;
    }

    public boolean isGuiAvailable() {
        return guiAvailable;
    }

    public void setGuiAvailable(String v) {
        guiAvailable = "true".equalsIgnoreCase(v.trim());
    }

    public void setIncludeDirs(boolean v) {
        includeDirs = v;
    }

    public void setSkipErrors(boolean v) {
        skipErrors = v;
    }

    protected String getProperty(ConfigProperty p) throws ArchiveException {
        if (p.is("IncludeDirs")) {
            if (p.isGet()) {
                return "" + includeDirs;
            }
            includeDirs = p.getBoolean();
        } else if (p.is("SkipErrors")) {
            if (p.isGet()) {
                return "" + skipErrors;
            }
            skipErrors = p.getBoolean();
        } else if (p.is("CaseSensitive")) {
            if (p.isGet()) {
                return "" + caseSensitive;
            }
            caseSensitive = p.getBoolean();
        } else {
            throw new ArchiveException(101, "Unknown configuration setting.");
        }
        return "";
    }

    protected void reportError(int code, String message) throws ArchiveException {
        throw new ArchiveException(code, message);
    }

    /** With SkipErrors set the entry is skipped, otherwise the error is raised. */
    protected void reportEntryError(String message, int code, int index, String path) throws ArchiveException {
        if (!skipErrors) {
            throw new ArchiveException(code, message);
        }
    }

    protected void handleError(Exception e) throws ArchiveException {
        if (e instanceof ArchiveException) {
            throw (ArchiveException) e;
        }
        throw new ArchiveException(e);
    }

    protected void resetProgress() {
        progress = 0;
    }

    protected void reportProgress(int bytes) {
        completedBytes += bytes;
        progress = (totalBytes > 0) ? (int) (completedBytes * 100 / totalBytes) : 0;
    }

    /** Event hook before an entry: set skip[0] to leave it out. */
    protected void checkEntry(int index, boolean[] skip) {
    }

    /** Event hook after an entry. */
    protected void onEntryEnd(int index) {
    }

    protected String normalizePath(String path) {
        return path.replace('/', separator).replace('\\', separator);
    }

    protected String getNamePart(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    protected String getDirPart(String path) {
        return path.substring(0, Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    protected int getFileAttributes(File f, boolean isDir) {
        int attrs = isDir ? 16 : 32;
        if (!f.canWrite()) {
            attrs |= 1;
        }
        if (f.isHidden()) {
            attrs |= 2;
        }
        return attrs;
    }

    protected void prepareTarget(String path) throws ArchiveException {
        File f = new File(path);
        if (f.isFile() && !overwrite) {
            throw new ArchiveException(112, "Can't write file " + path + ": the file exists and overwrite is off.");
        }
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new ArchiveException(112, "Can't create directory " + parent + ".");
        }
    }

    protected boolean writeEntryData(String path, String entryName, InputStream in, long mtime, int index)
        throws IOException {
        File f = new File(path);
        if (entryName.endsWith("/")) {
            f.mkdirs();
        } else {
            try (OutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    reportProgress(n);
                }
            }
        }
        if (preserveTimestamps) {
            f.setLastModified(mtime);
        }
        return true;
    }
}
