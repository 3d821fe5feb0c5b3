/*
 * Builds and sends a multipart/form-data request on top of SoapBase from lists of form and file
 * variables, and relays the base class's events to an optional FormListener under the listener's
 * own callback names. Submit, finish and cancel all go through dispatchOperation, which runs them
 * synchronously. Submit turns each variable into a part of the MultipartWriter, writes the body to
 * a temporary file, sets the content type with the writer's boundary and then hands operation 2 to
 * the base class. The state field, guarded by the inherited stateLock, lets only one action run at
 * a time and is reset to 0 when that action ends, even on failure.
 */
package LanveZa;

import java.io.File;
import java.util.Vector;

public class FormPostRequest extends SoapBase {

  // Action currently running, 0 when idle.
  private int state = 0;
  private Vector fileVars = new Vector();
  /**
   * May hold null slots after setFormVarCount grows the list; getFormVar creates the entry on
   * first access.
   */
  private Vector formVars = new Vector();
  protected MultipartWriter writer;
  private FormListener listener;

  /**
   * Initializes an instance of the class.
   */
public FormPostRequest(Object coreInstance, Object sessionInterface) {
    super(coreInstance, sessionInterface);
    // The core object serves as the listener only when it implements FormListener; otherwise
    // events are not relayed.
    if (coreInstance instanceof FormListener) {
      listener = (FormListener)coreInstance;
    }

    this.writer = new MultipartWriter(null, sessionInterface);
    // The writer starts with header folding off and a line length of -1; DontFoldHeaders is read
    // back from it through getProperty.
    writer.setFoldHeaders(false);
    writer.setLineLength(-1);

  }

  /**
   * Aborts the writer, then sets the aborted state.
   */
  @Override
  public void close(boolean value) {
    if (writer != null) {
      // Aborting the writer first stops any multipart write before the base class closes.
      writer.abortWrite();
    }
    super.close(value);
  }



  @Override
  protected String getProperty(ConfigProperty property)
      throws EncodingException {
	  int index;
    if (property.is("DontFoldHeaders")) {
      return writer.getVariable(property);
    }
    else if (property.is("FormVarContentType")) {
      // An indexed property: a get returns the indexed form var's value, a set stores the supplied
      // value there and returns an empty string; an out-of-range index raises EncodingException
      // 202.
      index = property.index();
      if (property.isGet()) {
        return getFormVar(index).getValue();
      }
      else {
        getFormVar(index).setValue(property.getValue());
        return "";
      }
    }
    else {
      return super.getProperty(property);
    }
    
  }


  /* Adds a file form variable.
   */
  public void addFileVar(String variable, String path)
      throws EncodingException {
    // Appended after existing entries, so its index is the count before the call; addFormVar works
    // the same way.
    fileVars.add(new FileVar(variable, path, null, null));
  }

  /* Adds a form variable.
   */
  public void addFormVar(String variable, String value)
      throws EncodingException {
    formVars.add(new FormVar(variable, value));
  }

  /**
   * Stops the current action.
   */
  @Override
  public void cancel()
      throws EncodingException {
    // Action 0 is handled before the busy check, so a cancel can be issued from another thread
    // while a submit is running.
    dispatchOperation(0);
  }

  /**
   * Clears form and file variables and finishes the request.
   */
  public void finish()
      throws EncodingException {
    dispatchOperation(2);
  }

  /**
   * Submits the form variables.
   */
  public void submit()
      throws EncodingException {
    dispatchOperation(1);
  }

  /**
   * Submits the form variables to the given URL.
   */
  public void submitTo(String url)
      throws EncodingException {
    setUrl(url);
    // The URL is set before the busy check, so it changes even if the submit is then refused as
    // busy.
    dispatchOperation(1);
  }

  /**
   * Returns the form var at the specified index.
   */
  public FormVar getFormVar(int index) throws EncodingException {
    ensureFormVar(index);
    return (FormVar)formVars.elementAt(index);
  }

  /**
   * Ensures a form var is initialized.
   */
  void ensureFormVar(int index) throws EncodingException {
    // Valid indexes are 0 to size-1; e.g. with 3 form vars, index 3 raises 202.
    if (index < 0 || index >= formVars.size()) {
      throw new EncodingException(202,
          "Invalid FormVarIndex.");
    }

    if (formVars.elementAt(index) == null) {
      formVars.setElementAt(new FormVar(), index);
    }

  }

  /**
   * Holds current form variables.
   */
  public Vector getFormVars() {
    return formVars;
  }

  /**
   * Gets number of form variables.
   */
  public int getFormVarCount() {
    return formVars.size();
  }

  /**
   * Sets number of form variables.
   */
  private void setFormVarCount(int value) throws EncodingException {
    if (value < 0) {
      throw new EncodingException(202,
          "Invalid FormVarCount.");
    }
    // Vector.setSize pads with nulls when growing and drops trailing entries when shrinking;
    // ensureFormVar fills the nulls later.
    formVars.setSize(value);
  }

  /**
   * Returns the file var at the specified index.
   */
  public FileVar getFileVar(int index) throws EncodingException {
    ensureFileVar(index);
    return (FileVar)fileVars.elementAt(index);
  }

  /**
   * Ensures a file var is initialized.
   */
  void ensureFileVar(int index) throws EncodingException {
    if (index < 0 || index >= fileVars.size()) {
      throw new EncodingException(202,
          "Invalid FileVarIndex.");
    }

    if (fileVars.elementAt(index) == null) {
      fileVars.setElementAt(new FileVar(), index);
    }

  }

  /**
   * Holds current file variables.
   */
  public Vector getFileVars() {
    return fileVars;
  }

  /**
   * Gets number of file variables.
   */
  public int getFileVarCount() {
    return fileVars.size();
  }

  /**
   * Sets number of file variables.
   */
  private void setFileVarCount(int value) throws EncodingException {
    if (value < 0) {
      throw new EncodingException(202,
          "Invalid FileVarCount.");
    }
    // Unlike form vars, growth adds FileVar objects at once; e.g. going from 1 to 3 appends two
    // new entries.
    if (value > fileVars.size()) {
      for (int i = fileVars.size(); i < value; i++) {
        fileVars.add(new FileVar());
      }
    }
    else {
      fileVars.setSize(value);
    }
  }
  /**
   * Performs 1 time action.
   */
  @Override
  public void dispatchOperation(int action)
        throws EncodingException {

    runAction(action);

  }

  /**
   * Starts or continues a multi-stage action (blocking).
   */
  private void runAction(int action)
        throws EncodingException {

    if (action == 0) {
      stopTransfer();
      return;
    }

    File tempFile = null;

    synchronized (stateLock) {
      // Any nonzero state means another action is running; code 532 reports it at once instead of
      // waiting.
      if (state != 0) {
        throw new EncodingException(
            532, "Busy performing current action.");
      }
      prepareState();

      // Set under the lock after prepareState, so any later caller sees the object as busy from
      // this point on.
      this.state = action;

    }

    try {
      switch (action) {

        case 2:
          // Both counts drop to zero before the base class runs its operation 4.
          setFormVarCount(0);
          setFileVarCount(0);
          super.dispatchOperation(4);
          break;

        case 1:
          writer.setStage(5);

          int formCount = getFormVarCount();
          int fileCount = getFileVarCount();

          // Initialize writer parts.
          Vector parts = writer.getParts();

          for (int i = 0; i < formCount; i++) {
            FormVar var = getFormVar(i);
            // Each form var becomes a plain part: name normalized, any file name cleared, type 0
            // and empty data.
            var.setName(Base64.normalize(var.getName()));
            if (var.hasFileName()) {
              var.setFileName("");
            }
            var.setType(0);
            var.setData("");
            parts.add(var);
          }

          for (int i = 0; i < fileCount; i++) {
            FileVar var = getFileVar(i);
            // File parts without a content type default to application/octet-stream, and all file
            // parts use type 4.
            if (var.getContentType().length() == 0) {
              var.setContentType("application/octet-stream");
            }
            var.setType(4);
            var.setData("");
            parts.add(var);
          }

          // With no variables at all, the temporary file and multipart content type are skipped
          // and control goes straight to the base class's operation 2.
          if (formCount + fileCount > 0) {
            // Create temporary file.
            tempFile = new DatagramSocketFactory().createTempFile();

            // Specify temporary storage for this request.
            writer.setOutputFile(Base64.normalize(tempFile.toString()));

            writer.setStage(3);
            // The boundary comes from the writer so the header matches the separators it writes
            // into the body file.
            setContentType("multipart/form-data; boundary=\"" +
                writer.getBoundary() + "\"");
            setBodyFile(tempFile.toString());
          }

          super.dispatchOperation(2);
          break;


        default:
          break;

      }

    }
    finally {
      // Remove temporary file (if any).
      if (tempFile != null) {
        try {
          // The body file is removed once the base operation returns or throws; a failure to
          // delete goes to handleException as code 304 instead of being thrown.
          tempFile.delete();
        }
        catch (Exception e) {
          handleException(new EncodingException(304,
              "Could not delete temporary file \"" + tempFile.getName() +
              "\"."));
        }
      }

      synchronized (stateLock) {
        try {
          if (lastError != null) {
            // Error code 201 also clears the session; any exception from that is ignored.
            if (lastError.getCode() == 201) {
              try {
                clearSession();
              }
              catch (EncodingException e) {
                ; // Default handler.
              }
            }
            finishStateChange();
          }
        }
        finally {
          // Resetting state in an inner finally frees the object for the next action even when the
          // error handling above throws.
          this.state = 0;
          finishStateChange();
        }
      }
    }
  }


  /* Connected to the Web server.
   */
  @Override
  public void onError(int status, String message) {
    if (listener != null) {
      // Base callbacks are relayed under the listener's names: onError becomes onConnect, and
      // onElement becomes onEntry without the content type.
      listener.onConnect(status, message);
    }
  }

  /* Received next directory entry.
   */
  @Override
  public void onElement(String lastModified, int size,
      String fileName, String contentType) {
    if (listener != null) {
      listener.onEntry(lastModified, size, fileName);
    }
  }

  /* Received next message flags.
   */
  @Override
  public void onBinaryData(String id, boolean[] flags) {
    if (listener != null) {
      listener.onFlags(id, flags);
    }
  }

   /* Sets text of the current overlapped operation.
    */
   @Override
   public void onStatus(int type, String message) {

     // The base class handles the status first and the listener then receives it as onMessage,
     // while onMessage below reaches the listener as onStatus.
     super.onStatus(type, message);

     if (listener != null) {
       listener.onMessage(type, message);
     }
   }

   @Override
   public void onMessage(int code, String message) {
     if (listener != null) {
       listener.onStatus(code, message);
     }
   }

  /* Received notice.
   */
  @Override
  public void onAttribute(String userId, String notice) {
    // Notices and records are passed on only while no error is recorded.
    if (listener != null && lastError == null) {
      listener.onNotice(userId, notice);
    }
  }

  /* Received record.
   */
  @Override
  public void onItem(String fileName, String replyTo, String subject,
      String from, String to, boolean binary) {

    if (listener != null && lastError == null) {
      listener.onRecord(fileName, replyTo, subject, from, to, binary);
    }

  }

  /* Transfer on a channel started.
   */
  @Override
  public void onState(int channelNumber) {
    if (listener != null) {
      // Channel 0 reports overall progress as 0 at start, the consumed value per block and 100 at
      // the end; other channels get phase and block events.
      if (channelNumber == 0) {
        listener.onProgress(0);
      }
      else {
        listener.onPhase(channelNumber);
      }
    }
  }

  /* Block received for processing.
   */
  @Override
  public void onData(int channelNumber, long blockSize, byte[] data) {
    if (listener != null) {
      // The channel's consumed method turns the block size into progress, and it is called only
      // when a listener is set.
      int progress = channels[channelNumber].consumed(blockSize);
      if (channelNumber == 0) {
        listener.onProgress(progress);
      }
      else {
        listener.onBlock(channelNumber, blockSize, progress, data);
      }
    }
  }

  /* Transfer on a channel completed.
   */
  @Override
  public void onFinish(int channelNumber) {
    if (listener != null) {
      if (channelNumber == 0) {
        listener.onProgress(100);
      }
      else {
        listener.onPhaseEnd(channelNumber);
      }
    }
  }
}
