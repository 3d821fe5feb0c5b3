package LanveZa;

import java.io.File;
import java.io.InputStream;

/**
 * One archive entry. Its content comes either from a file path or from an input stream.
 */
public class TarEntry  {

    public static final int FORMAT_NONE = 0;
    public static final int FORMAT_GNU = 1;
    public static final int FORMAT_POSIX = 2;
    public static final int FORMAT_STAR = 3;
    
    private boolean directory = false;
    private boolean extended = false;
    private int type = 0;
    private int userId = -1;
    private int format = 0;
    private String userName = "";
    private String name = "";
    private String file = "";
    private String groupName = "";
    private String linkName = "";
    private String version = "";
    /**
     * A declaredSize or actualSize of -1 means the size has not been set.
     */
    private long modTime = 0L, 
      declaredSize = -1L, 
      dataOffset = 0L,
      actualSize = -1L;
    private byte[] modeBytes = null;
    private byte[] extraData = null;
    private InputStream inputStream = null;

    /**
     * Builds the 8-byte mode field from three permission digits.
     *
     * @param value the three permission digits
     * @return the mode field bytes.
     */
    public static byte[] toOctalHeader(byte[] value) {
      // Example: the digits "644" give the bytes "0100644" followed by a zero byte.
      byte[] buffer = new byte[8];
      writeOctalHeader(value,buffer);
      return buffer;
    }

    /**
     * Writes the mode field into an already allocated buffer: "0100", the three
     * permission digits and a terminating zero. (See {@link #toOctalHeader(byte[] value)})
     *
     * @param value the three permission digits
     * @param buffer the target buffer of at least 8 bytes.
     */
    public static void writeOctalHeader(byte[] value,byte[] buffer) {
        buffer[0] = (byte)'0';
        buffer[1] = (byte)'1';
        buffer[2] = (byte)'0';
        buffer[3] = (byte)'0';
        buffer[4] = value[0];
        buffer[5] = value[1];
        buffer[6] = value[2];
        buffer[7] = (byte)'\0';
    }

/**
 * Constructor for a TarEntry with a name in the archive
 * and a source file path.
 *
 * @param name the name of the entry
 * @param file the source file that the entry will represent
 */
  public TarEntry(String name, String file){
	this.name = name;
	this.file = file;
	// Every constructor sets mode 644, so modeBytes holds a full mode field from the start.
	setPermissions("644");
  }

  public TarEntry(String name, InputStream inputStream){
	this.name = name;
	this.inputStream = inputStream;
	setPermissions("644");
  }

/**
 * Constructor for a TarEntry with a file.
 * The TarEntry's name will be the name of
 * the file itself, excluding path information.
 *
 * @param file The File that this entry represents.
 */
  public TarEntry(String file){
	this.file = file;
	// The base name is taken after the last '/' or '\'. For example, "dir/sub\a.txt" gives
	// "a.txt".
	this.name = getBaseName(file);
	setPermissions("644");
  }

/**
 * Creates an empty entry with permissions 644.
 */
  public TarEntry(){
	setPermissions("644");
  }

    public boolean isDirectory() {
      return directory;
    }
    
    public int getType() {
      return type;
    }

  /**
   * Get this entry's user.
   *
   * @return This entry's user.
   */
    public String getUserName() {
	return userName;
    }

  /**
   * Get this entry's modification time.
   *
   * @return This entry's modification time.
   */
    public long getModTime() {
	return modTime;
    }

  /**
   * Get this entry's name.
   *
   * @return This entry's name.
   */
    public String getName() {
	return name;
    }

  /**
   * Get this entry's declared size.
   *
   * @return This entry's declared size.
   */
    public long getDeclaredSize() {
	return declaredSize;
    }

    public int getUserId() {
	return userId;
    }

    public long getDataOffset() {
	return dataOffset;
    }


  /**
   * Get this entry's file.
   *
   * @return This entry's file.
   */
    public String getFile() {
	return file;
    }

    // With a declared size, the actual size is returned; otherwise the length
    // of the source file, or -1 if it does not exist.
    public long getSize() {
      // Once a declared size is set, the actual size is returned, and it stays -1 until
      // setActualSize is called.
      if (declaredSize != -1L) return actualSize;
      if (new File(file).exists())
        return new File(file).length();
      else
        return -1L;
    }

    public int getFormat() {
      return format;
    }

    public String getGroupName() {
      return groupName;
    }

    public InputStream getInputStream() {
      return inputStream;
    }

    public String getLinkName() {
      return linkName;
    }

    public boolean isExtended() {
      return extended;
    }

    public String getModeString() {
      // Offset 4 and length 3 match where writeOctalHeader places the three permission digits.
      return Base64.toText(modeBytes,4,3);
    }

    public byte[] getModeBytes() {
      return modeBytes;
    }

    public byte[] getExtraData() {
      return extraData;
    }

    public String getVersion() {
      return version;
    }

    public void setDirectory(boolean value) {
      directory = value;
    }

    public void setType(int value) {
      type = value;
    }
/**
 * Set this entry's user.
 * @param u the user.
 */

    public void setUserName(String u) {
      userName = u;
    }

  /**
   * Set this entry's modification time.
   *
   * @param t This entry's new modification time.
   */
    public void setModTime(long t) {
      modTime = t;
    }

  /**
   * Set this entry's name.
   *
   * @param newName This entry's new name.
   */
    public void setName(String newName) {
	this.name = newName;
    }

  /**
   * Set the declared size of this entry.
   *
   * @param size The new declaredSize value.
   */
    public void setDeclaredSize(long size) {
      declaredSize = size;
    }

   /**
    * Set the actual size of this entry.
    *
    * @param size The new actualSize value.
    */
    public void setActualSize(long size) {
      actualSize = size;
    }

    public void setUserId(int value) {
	userId = value;
    }

    public void setDataOffset(long value) {
	dataOffset = value;
    }


    public void setFile(String value) {
	file = value;
    }

    public void setFormat(int value) {
      format = value;
    }

    public void setGroupName(String value) {
      groupName = value;
    }

    public void setInputStream(InputStream value) {
      inputStream = value;
    }

    public void setLinkName(String value) {
      // A null link name is stored as "".
      linkName = (value == null) ? "" : value;
    }

    public void setExtended(boolean value) {
      extended = value;
    }

    public void setModeBytes(byte[] value) {
      modeBytes = value;
    }

    /**
     * Exactly three bytes, each '0' to '7', are accepted. "755" passes, while "0755" and "8" fail
     * with code 129.
     */
    public void setPermissions(String value) {
      byte[] b = Base64.toBytes(value);
      if (b.length != 3) throw new CodedException(129, "Invalid tar permissions format. Must be three digits from 0 to 7."); 
      for (int i = 0; i != 3; i++) {
        if (b[i] < (byte)'0' || b[i] > (byte)'7') throw new CodedException(129, "Invalid tar permissions format. Must be three digits from 0 to 7."); 
      }
      modeBytes = toOctalHeader(b);
    }
    
    public void setExtraData(byte[] value) {
      extraData = value;
    }

    public void setVersion(String value) {
      version = value;
    }
    
    public static String getBaseName(String path) {
        int p;

        if ((p = lastSeparatorIndex(path)) == -1) {
            return path;
        }
        // A path ending in a separator gives "".
        return path.substring(p + 1);
    }
    
    protected static int lastSeparatorIndex(String path) {
        int a, b;

        a = path.lastIndexOf('\\');
        b = path.lastIndexOf('/');
        // The later of the two separators wins, so mixed '/' and '\' paths work. The result is -1
        // if neither occurs.
        return a > b ? a: b;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      TarEntry te = new TarEntry();
      te.setType(type);
      te.setUserName(userName);
      te.setModTime(modTime);
      te.setName(name);
      te.setDeclaredSize(declaredSize);
      te.setFile(file);
      te.setActualSize(actualSize);
      // The input stream is shared with the clone, while mode bytes and extra data go through
      // Base64.copyOf.
      te.setInputStream(inputStream);
      te.setModeBytes(Base64.copyOf(modeBytes));
      te.setVersion(version);
      te.setFormat(format);
      te.setLinkName(linkName);
      te.setDirectory(directory);
      te.setUserId(userId);
      te.setGroupName(groupName);
      te.setExtraData(extraData == null ? null : Base64.copyOf(extraData));
      te.setExtended(extended);
      te.setDataOffset(dataOffset);
      return te;
    }

}
