package LanveZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.Vector;

/** Writes its parts (FormVar) as a multipart/form-data body to the output file: stage 5 resets, stage 3 writes. */
public class MultipartWriter {
  private final Vector parts = new Vector();
  private String boundary, outputFile = "";
  private boolean foldHeaders = true;
  private int lineLength = 76;
  private volatile boolean aborted;

  public MultipartWriter(Object owner, Object provider) {
    setStage(5);
  }

  public Vector getParts() { return parts; }
  public String getBoundary() { return boundary; }
  public void setFoldHeaders(boolean value) { foldHeaders = value; }
  /** Line length of base64 content; -1 for none. */
  public void setLineLength(int value) { lineLength = value; }
  public void setOutputFile(String file) { outputFile = file; }
  public void abortWrite() { aborted = true; }

  public String getVariable(ConfigProperty prop) throws EncodingException {
    if (prop.isGet()) return String.valueOf(!foldHeaders);
    foldHeaders = !prop.getBoolean();
    return "";
  }

  public void setStage(int stage) throws EncodingException {
    if (stage == 5) {
      parts.clear();
      aborted = false;
      boundary = "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
    } else if (stage == 3) {
      write();
    }
  }

  private void write() throws EncodingException {
    try (OutputStream out = new FileOutputStream(outputFile)) {
      for (int i = 0; i < parts.size(); i++) {
        if (aborted) throw new EncodingException(301, "Interrupted.");
        FormVar part = (FormVar) parts.get(i);
        String head = "Content-Disposition: form-data; name=\"" + part.getName() + "\"";
        if (part.hasFileName()) head += "; filename=\"" + new File(part.getFileName()).getName() + "\"";
        if (foldHeaders && head.length() > 76) head = head.replace("; ", ";\r\n\t");
        if (part.getContentType().length() > 0) head += "\r\nContent-Type: " + part.getContentType();
        byte[] body = part.getData().length() > 0 ? Base64.toBytes(part.getData())
            : part.hasFileName() ? Files.readAllBytes(new File(part.getFileName()).toPath()) : Base64.toBytes(part.getValue());
        if (part.getType() == 2) {
          head += "\r\nContent-Transfer-Encoding: base64";
          body = Base64.toBytes(java.util.Base64.getMimeEncoder(lineLength, new byte[] { '\r', '\n' }).encodeToString(body));
        }
        out.write(Base64.toBytes("--" + boundary + "\r\n" + head + "\r\n\r\n"));
        out.write(body);
        out.write(Base64.toBytes("\r\n"));
      }
      out.write(Base64.toBytes("--" + boundary + "--\r\n"));
    } catch (IOException ex) {
      throw new EncodingException(302, "Cannot write the multipart body: " + ex.getMessage());
    }
  }
}
