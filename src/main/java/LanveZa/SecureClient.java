/*
 * Wraps a SecureEngine behind plain getters, setters and operations, and passes itself to the
 * engine twice at construction as its callback target. Each call that can raise EncodingException
 * rethrows it as ClientException, which is unchecked, so callers need no throws clauses. The
 * engine reports status, messages, errors and data through the notify methods. These forward each
 * report to the current listener only when one is set. The listener can be replaced at any time
 * through setListener, and later callbacks then reach the new one.
 */
package LanveZa;

import java.beans.Beans;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Client that delegates its settings and operations to a {@link SecureEngine}
* and forwards the engine's callbacks to an optional {@link SecureListener}.
* <p>
* Engine errors raised by the operations are rethrown as {@link ClientException}.
*/
public class SecureClient implements ClientCallbacks {

  /**
   * Created in the constructor and used by every accessor without a null check, except dispose.
   */
  private SecureEngine engine = null;

  private SecureListener listener = null;

  /**
  * Creates a client without a listener.
  */
  public SecureClient() {
    this(null);
  }

  /**
  * Creates a client that forwards callbacks to the given listener.
  */
  public SecureClient(SecureListener l) {
    listener = l;
    try {
      // initializing stays true while the defaults below are applied and is cleared afterwards.
      engine = new SecureEngine(this, this);
      engine.initializing = true;
      // The GUI flag is read from java.beans.Beans once, at construction time.
      engine.setGuiAvailable(Beans.isGuiAvailable());
      engine.setHostname("");
      engine.setPort(3);
      engine.setPassword("");
      engine.setTimeout(5);
      engine.setDirectory("");
      engine.setBufferSize(60);
    } catch (EncodingException ex) {
    }
    // Runs after the try block, so the flag is cleared even when a default setter threw
    // EncodingException, which is caught and ignored above.
    engine.initializing = false;
  }

  public void setListener(SecureListener l) {
    listener = l;
  }

/**
* Returns whether the underlying engine is enabled.
*/
  public boolean isEnabled() {
    return engine.isEnabled();
  }

  public String getHostname() {
    return engine.getHostname();
  }

  public void setHostname(String hostNameOrIp) {
   try {
    engine.setHostname(hostNameOrIp);
    } catch (EncodingException ex) {
      // ClientException must be unchecked, since setHostname declares no throws clause; the engine
      // exception is passed as its argument.
      throw new ClientException(ex);
    }
  }

  public String getUsername() {
    return engine.getUsername();
  }

  public void setUsername(String v) {
   try {
    engine.setUsername(v);
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public int getPort() {
    return engine.getPort();
  }

  public void setPort(int port) {
   try {
    engine.setPort(port);
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public String getPassword() {
    return engine.getPassword();
  }

  public void setPassword(String v) {
   try {
    engine.setPassword(v);
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public int getTimeout() {
    return engine.getTimeout();
  }

  public void setTimeout(int timeout) {
   try {
    engine.setTimeout(timeout);
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public int getRetries() {
    return engine.getRetries();
  }

  public void setRetries(int retries) {
   try {
    engine.setRetries(retries);
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public String getDirectory() {
    return engine.getDirectory();
  }

  public void setDirectory(String v) {
   try {
    engine.setDirectory(v);
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public int getBufferSize() {
    return engine.getBufferSize();
  }

  public void setBufferSize(int v) {
   try {
    engine.setBufferSize(v);
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public String translate(String errorString) {
   try {
    return engine.translate(errorString);
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public void open() {
   try {
    engine.open();
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public void close() {
   try {
    engine.close();
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public void flush() {
   try {
    engine.flush();
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public void reset() {
   try {
    engine.reset();
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public void setOutput(OutputStream v) {
   try {
    engine.setOutput(v);
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public void setInput(InputStream v) {
   try {
    engine.setInput(v);
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public void dispose() {
   try {
      // This is the only method that tolerates a null engine, and in that case it does nothing.
      if (engine != null)
        engine.dispose();
    } catch (EncodingException ex) {
      throw new ClientException(ex);
    }
  }

  public void notifyStatus(int code) {
    // When no listener is set, the callback is dropped without error.
    if (listener != null)
      listener.onStatus(code);
  }

  public void notifyMessage(int chunkCount, String correlId) {
    if (listener != null)
      listener.onMessage(chunkCount, correlId);
  }

  public void notifyError(int code) {
    if (listener != null)
      listener.onError(code);
  }

  /**
   * Forwards the split offset, the count and the data array unchanged to the listener.
   */
  public void notifyData(int offsetHi, long offsetLo, int count, byte[] data) {
    if (listener != null)
      listener.onData(offsetHi, offsetLo, count, data);
  }

}
