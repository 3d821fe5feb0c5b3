/*
 * Provides the remote file service for HTTP paths with read access only: open builds an
 * HttpRequester, passing this object for both constructor arguments, sets a user agent header,
 * option 1 and the URL, and returns the buffered bytes as an in-memory stream. Every write,
 * delete, move, listing and lookup method throws IOException, and the two- and three-argument
 * wrappers reach the same exception through the single-path methods. The event callbacks are empty
 * except onBlock, which appends received blocks, and onConfirm.
 */
package LanveZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import belvomex.dynamicscrm.RSBException;

class HttpFileAccess implements ProtocolListener, TransferCallbacks, RemoteFileService {

  private HttpRequester httpClient;
  /**
   * Non-null only during open, so onBlock drops blocks that arrive at any other time.
   */
  private ByteArrayOutputStream buffer;

  public void createDir(String path) throws IOException {
    throw new IOException("createDir() not supported for HTTP access");
  }

  public void delete(String path) throws IOException {
    throw new IOException("delete() not supported for HTTP access");
  }

  public String getFileName(String path) throws IOException {
    // Only the path part of the URI is returned; e.g. /dir/a.txt?x=1 gives /dir/a.txt. A malformed
    // path makes URI.create throw IllegalArgumentException, not IOException.
    URI uri = URI.create(path);
    return uri.getPath();
  }

  public long getLastModified(String path) throws IOException {
    throw new IOException("getLastModified() not supported for HTTP access");
  }

  public void move(String oldPath, String newPath) throws IOException {
    throw new IOException("move() not supported for HTTP access");
  }

  public void renameFile(String oldPath, String first, String second) throws IOException, RSBException {
    throw new IOException("copy() not supported for HTTP access");
  }

  public InputStream open(String path, String user, boolean safe) throws IOException {
    try {
      httpClient = new HttpRequester(this, this);
      httpClient.addHeader("useragent=Example Client");
      httpClient.setOption(1);
      buffer = new ByteArrayOutputStream();

      // Received blocks are collected in the buffer.
      httpClient.setUrl(path);

      // The buffer's current bytes are copied into the returned stream before the buffer is closed
      // and cleared.
      InputStream is = new ByteArrayInputStream(buffer.toByteArray());
      buffer.close();
      buffer = null;

      return is;
    }
    catch (EncodingException ex) {
      // EncodingException becomes an IOException that keeps only its message.
      throw new IOException(ex.getMessage());
    }
  }

  public OutputStream openWrite(String path, String user, boolean safe) throws IOException {
    throw new IOException("openWrite() not supported for HTTP access");
  }

  public void onText(String text) {

  }

  public void onConfirm(byte[] id, String remotePath, String localPath,
      String permissions, boolean[] cancel) {
      // Every confirmation request is declined by setting the first element of the caller's cancel
      // array.
      cancel[0] = true;
  }

  public void onStatus(int code, String statusText) {
  }

  public void onEntry(String userName, int fileCode, String fileName) {

  }

  public void onMessage(int type, String message) {

  }

  public void onCode(int messageIndex) {
  }

  public void onConnect(int statusCode, String statusText) {
  }

  public void onNotice(String sender, String notice) {
  }

  public void onFlags(String fileSize, boolean[] flags) {
  }

  public void onRecord(String date, String time, String PGPFilterMode,
      String replyTo, String recipient, boolean forwarded) {
  }

  public void onProgress(int progress) {
  }

  public void onNamedValue(String name, int handle, String contentType) {
  }

  public void onBlock(int stream, long offset, int blockSize, byte[] block) {
    if (buffer != null) {
      try {
        // Blocks are appended whole in arrival order; a write failure is ignored.
        buffer.write(block);
      } catch (IOException ex) {

      }
    }
  }

  public void writeFile(String s1, String s2, String s3) throws IOException, RSBException {
    // writeFile, deleteFile and createFolder call move, delete and createDir, so each always
    // throws that method's IOException.
    move(s1, s2);
  }

  public void deleteFile(String s1, String s2) throws IOException, RSBException {
    delete(s1);
  }

  public void createFolder(String s1, String s2) throws IOException, RSBException {
    createDir(s1);
  }

  public RemoteFileEntry[] listFiles(String s1, String s2, String s3) throws IOException, RSBException {
    throw new IOException("listDir() not supported for HTTP access");
  }

  public boolean fileExists(String s1, String s2) throws IOException, RSBException {
    throw new IOException("exists() not supported for HTTP access");
  }

  public String readFile(String s1, String s2) throws IOException, RSBException {
    throw new IOException("fileordir() not supported for HTTP access");
  }

  public String getFolder(String s1) throws IOException, RSBException {
    throw new IOException("getParentDirName() not supported for HTTP access");
  }

}
