package LanveZa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Used for creating attachment files only.
 */

public class AttachmentOutputStream
    extends OutputStream {
    /**
     * Private data
     */
    private FileOutputStream  fileStream = null;
    /**
     * Receives the encoded bytes: the caller's stream when one is given, otherwise a new
     * attachment file or an in-memory buffer.
     */
    private OutputStream      target     = null;
    private int               bufferCount = 0;
    /**
     * Bytes are collected here and sent on in chunks of up to 65536; the encoding is applied to
     * each chunk as it is flushed.
     */
    private byte[]            buffer     = new byte[1024 * 64];
    private String            contentType = "";
    private String            filePath = "";
    private String            filename = "";
    private Base64Encoder     base64Encoder    = null;
    private QuotedPrintableEncoder qpEncoder        = null;
    /**
     * Filled in close() only when target is a ByteArrayOutputStream; it stays empty otherwise.
     */
    private byte[]            content    = new byte[0];

    /**
     * Constructor for creating an attachment file
     */
    public AttachmentOutputStream(String  sBaseDirectory,
                                  String  sAttachmentHeaders,
                                  boolean useQPEncoding,
                                  String  sFilePath,
                                  OutputStream target,
                                  ContentListener listener) {
        // Initialize internal data
        Vector headers  = new Vector();
        HeaderParser.parse(headers, sAttachmentHeaders);
        // Lower-cased so the encoding name matches in any letter case.
        String contentEncoding = HeaderUtils.getHeader(headers,
            "Content-Transfer-Encoding").toLowerCase();
        // Base64 takes precedence, and quoted-printable is used only when useQPEncoding is set;
        // any other encoding passes the bytes through unchanged.
        if (contentEncoding.equals("base64")) {
            base64Encoder = new Base64Encoder();
        } else if (useQPEncoding &&
                   contentEncoding.equals("quoted-printable")) {
            qpEncoder = new QuotedPrintableEncoder();
        }
        contentType    = HeaderUtils.getHeader(headers, "Content-Type");
        String disposition = HeaderUtils.getHeader(headers, "Content-Disposition");
        // Any directory part of the header's filename is stripped before it is used to build a
        // path.
        String filename    = sanitizeFilename(extractFilename(disposition));
        String fileBasename;
        String fileExt;

        // Ensure the base directory exists
        File fBaseDirectory = new File(sBaseDirectory);
        // An empty base directory skips mkdirs, and unless a target is passed, no file is created
        // below.
        if (sBaseDirectory.length() > 0) {
            fBaseDirectory.mkdirs();
        }

        // Pick the extension from the content type
        fileBasename = "";
        fileExt = "";
        // Matching is case-sensitive and runs in this order, so a type containing both "x12" and
        // "xml" gets ".x12"; anything unmatched gets ".edi".
        if (contentType.indexOf("x12") > -1) {
            fileExt = ".x12";
        } else if (contentType.indexOf("edifact") > -1) {
            fileExt = ".edifact";
        } else if (contentType.indexOf("xml") > -1) {
            fileExt = ".xml";
        } else {
            fileExt = ".edi";
        }

        // Determine the best filename to use for this file.
        // If none was specified in the headers we generate one.
        if (filename == null || filename.equals("")) {
            fileBasename = FilePathUtils.joinPaths(sBaseDirectory,
                DateFormats.formatNow("yyyy-MM-dd-HH-mm-ss-SSS"));
        } else {
            // Split at the first dot, so "a.b.x12" gives basename "a" and extension ".b.x12"; the
            // header's extension replaces the content-type one, and a name without a dot gets
            // none.
            int pos = filename.indexOf(".");
            if (pos != -1) {
                fileBasename = FilePathUtils.joinPaths(sBaseDirectory,
                    filename.substring(0, pos));
                fileExt      = filename.substring(pos);
            } else {
                fileBasename = FilePathUtils.joinPaths(sBaseDirectory, filename);
                fileExt      = "";
            }
        }
        this.filename = filename;

        // Don't create an attachment file or notify the listener for an EDIINT certificate exchange
        if (contentType.toLowerCase().indexOf("application/ediint-cert-exchange+xml") > -1) {
          this.filename   = "";
          sBaseDirectory  = "";
          listener        = null;
        }

        // Create the output stream
        if (target != null) {
            this.target = target;
        } else {
            if (!sBaseDirectory.equals("")) {
                try {
                    // uniqueFile has already created the file, so this opens that empty file.
                    filePath = uniqueFile(fileBasename, fileExt);
                    this.target = new FileOutputStream(filePath);
                } catch (Exception e) {
                    throw new AppException(304,
                        AppException.describe(e));
                }
            } else {
                // Data kept in memory is copied into content when the stream is closed.
                this.target = new ByteArrayOutputStream();
            }
        }

        // Create the file for the content being read from the stream
        if (sFilePath.length() > 0) {
            try {
                fileStream = new FileOutputStream(sFilePath, false);
            } catch (Exception e) {
                throw new AppException(304,
                    AppException.describe(e));
            }
        }

        // Notify the listener of the attachment file creation
        if (listener != null && listener instanceof MimeListener) {
            ((MimeListener)listener).attachmentCreated(filename, contentType);
        }
    }

    /**
     * Writes the specified byte to this output stream.
     *
     * @param      b   the <code>byte</code>.
     */
    public void write(int b)
        throws IOException {
        // Flushing only when the buffer is full means a stored byte never overflows the 65536-byte
        // buffer.
        if (bufferCount >= buffer.length) {
            flushBuffer();
        }
        buffer[bufferCount++] = (byte)b;
    }

    /**
     * Writes <code>b.length</code> bytes from the specified byte array
     * to this output stream.
     *
     * @param      b   the data to be written.
     */
    public void write(byte[] b)
        throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this output stream.
     *
     * @param      b     the data.
     * @param      off   the start offset in the data.
     * @param      len   the number of bytes to write.
     */
    public void write(byte b[], int off, int len)
        throws IOException {
        // Copies in chunks that fit the remaining buffer room; len 0 writes nothing.
        int i = 0;
        while (i < len) {
            if (bufferCount >= buffer.length) {
                flushBuffer();
            }
            int fillCount = Math.min(buffer.length - bufferCount, len - i);
            System.arraycopy(b, off, buffer, bufferCount, fillCount);
            bufferCount += fillCount;
            i           += fillCount;
            off         += fillCount;
        }
    }

    /**
     * Flushes the buffer to the data stream
     */
    private void flushBuffer()
        throws IOException {
        // Log file
        if (fileStream != null) {
            // The raw copy is written before encoding.
            fileStream.write(buffer, 0, bufferCount);
        }

        // Write out the buffer
        if (base64Encoder != null) {
            target.write(base64Encoder.encode(buffer, 0, bufferCount));
        } else if (qpEncoder != null) {
            target.write(qpEncoder.encode(buffer, 0, bufferCount));
        } else {
            target.write(buffer, 0, bufferCount);
        }
        // Reset only after both writes succeed; if either throws, the buffered bytes are kept.
        bufferCount = 0;
    }

    /**
     * Flushes this output stream and forces any buffered output bytes
     * to be written out to the stream.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public void flush()
        throws IOException {
        // Flush the buffer stream
        flushBuffer();
        if (fileStream != null) {
            fileStream.flush();
        }
        target.flush();
    }

    /**
     * Closes this output stream and releases any system resources
     * associated with the stream.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public void close()
        throws IOException {
        // Ensure all data has been written
        Exception flushError = null;
        // A failed flush must not leave the streams open, so its exception is held and rethrown
        // after both closes.
        try {
            flush();
        } catch (Exception e) {
            // Report it once the streams have been closed
            flushError = e;
        }

        // Cache data if nessesary
        if (target instanceof ByteArrayOutputStream) {
            // The snapshot is taken before close so the in-memory data stays available through
            // content.
            content = ((ByteArrayOutputStream)target).toByteArray();
        }

        // Close the file
        if (fileStream != null) {
            fileStream.close();
        }
        target.close();
        if (flushError instanceof IOException) {
            throw (IOException)flushError;
        }
        // flush() can only throw IOException as a checked exception, so anything else here is
        // unchecked.
        if (flushError != null) {
            throw (RuntimeException)flushError;
        }
    }

    /**
     * Gets filename from disposition headers
     */
    private String extractFilename(String dispositionHeaders) {
        String params = dispositionHeaders;
        // Text before the first ';' is the disposition type and is dropped: "attachment;
        // filename=a.x12" leaves " filename=a.x12". A ';' at position 0 keeps the whole string.
        int pos = params.indexOf(";");
        if (pos > 0) {
            params = params.substring(pos + 1);
        }
        return HeaderUtils.getHeader(
            ParameterUtils.parse(params), "filename");
    }

    /**
     * Gets a unique filename with the specified base and extension
     */
    private String uniqueFile(String basename, String ext)
        throws IOException {
        String filename = basename + ext;
        File attachmentFile = new File(filename);
        // createNewFile succeeds only for a name that did not exist, so the name is claimed at
        // once. A taken name moves to "-duplicate-1" up to "-duplicate-1000", e.g. "a.x12" becomes
        // "a-duplicate-1.x12".
        if (attachmentFile.exists() || !attachmentFile.createNewFile()) {
            String  name = null;
            boolean done = false;
            for (int i = 1; !done && i <= 1000; i++) {
                name    = basename + "-duplicate-" + i + ext;
                filename = name;
                attachmentFile = new File(filename);
                if (!attachmentFile.exists() && attachmentFile.createNewFile()) {
                    done = true;
                }
            }
        }
        return filename;
    }

    /**
     * Sanitizes a filename
     */
    private String sanitizeFilename(String filename) {
        StringEditor se = new StringEditor();
        se.setText(filename);
        // Whichever separator comes last wins, so "dir\\sub/name.x12" keeps "name.x12".
        int slashpos = se.lastIndexOf('\\');
        int slashpos2 = se.lastIndexOf('/');
        if (slashpos2 > slashpos) {
            slashpos = slashpos2;
        }
        if (slashpos >= 0) {
            se.deleteBefore(slashpos + 1);
        }
        // Characters rejected in Windows file names are removed, not replaced.
        se.replace("?", "");
        se.replace("<", "");
        se.replace(">", "");
        se.replace(":", "");
        se.replace("*", "");
        se.replace("|", "");
        se.replace("\"", "");
        return se.getText();
    }
}
