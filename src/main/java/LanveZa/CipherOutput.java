package LanveZa;

import java.io.IOException;

/** A layered archive output: each layer transforms what it is given and writes it to the layer below. */
interface CipherOutput {
  void encryptAndWrite(byte[] data, int offset, int length) throws IOException;

  void writeByte(int b) throws IOException;

  void flush() throws IOException;

  void finish() throws IOException;

  int getByteCount();

  void setSync(boolean v);

  CipherOutput getOutput() throws IOException;

  void rejectString(String value) throws IOException;

  boolean rejectStringCheck(String value) throws IOException;

  void rejectClose() throws IOException;

  boolean isSeekable();
}
