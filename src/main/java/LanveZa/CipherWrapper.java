/*
 * Exposes a CryptoCore engine through a bean-style API: getters and setters for mode, padding,
 * key, IV and secondary key, plus encrypt, decrypt, flush, finish, reset and stream calls. Every
 * method delegates to the single engine created in the constructor. Outside the constructor, each
 * AppException from the engine is rethrown as the unchecked CryptoRuntimeException. Progress
 * callbacks arriving through notifyProgress and notifyProgressLong are forwarded to an optional
 * CipherListener, which setListener may replace at any time.
 */
package LanveZa;

import java.beans.Beans;
import java.io.InputStream;
import java.io.OutputStream;

public class CipherWrapper implements CipherInterface
{
	/**
	 * Mode codes whose numeric values must stay in line with the literals 0 to 3 used by
	 * setModeName and the switch in getModeName.
	 */
	public static final int MODE_CBC = 0;
	public static final int MODE_ECB = 1;
	public static final int MODE_OFB = 2;
	public static final int MODE_CFB = 3;

	/**
	 * Padding codes 0 to 4, which setPaddingName likewise repeats as literals.
	 */
	public static final int PADDING_PKCS7 = 0;
	public static final int PADDING_ZEROS = 1;
	public static final int PADDING_NONE = 2;
	public static final int PADDING_ANSIX923 = 3;
	public static final int PADDING_ISO10126 = 4;

	/**
	 * One engine serves the wrapper's whole lifetime, and all state such as key, IV, mode and
	 * output lives there rather than in this class.
	 */
	private CryptoCore engine = null;
	private CipherListener listener = null;


	public CipherWrapper() {
		this(null);
	}

	/**
	 * The engine receives this wrapper as both constructor arguments. Defaults are applied while
	 * engine.initializing is true: CBC mode, PKCS7 padding, empty key, IV and secondary key bytes
	 * and texts, and stream and buffered mode off. An AppException from any default is swallowed
	 * and skips the defaults after it. The flag is cleared after the block either way.
	 */
	public CipherWrapper(CipherListener listener) {
		this.listener = listener;
		try {
			engine = new CryptoCore(this,this);
			engine.initializing = true;
			// Beans.isGuiAvailable reports whether the bean runs in an environment with a GUI.
			engine.setGuiAvailable(Beans.isGuiAvailable());
			engine.setMode(MODE_CBC);
			engine.setKeyText("");
			engine.setKey(new byte[0]);
			engine.setIv(new byte[0]);
			engine.setSecondaryKey(new byte[0]);
			engine.setIvText("");
			engine.setSecondaryKeyText("");
			engine.setStreamMode(false);
			engine.setPadding(PADDING_PKCS7);
			engine.setBufferedMode(false);
		} catch (AppException e) {
		}
		engine.initializing = false;
	}

	public void setListener(CipherListener l){
		listener = l;
	}

	/**
	 * Operation mode of symmetric encryption
	 */
	public int getMode() {
		return engine.getMode();
	}
	/**
	 * Operation mode of symmetric encryption
	 */
	public String getModeName() {
		// Maps the engine's mode code back to its name; a code outside 0 to 3 raises an
		// AppException that is rethrown unchecked.
		try {
			int mode = getMode();
			switch (mode) {
				case MODE_CBC:
					return "CBC";
				case MODE_ECB:
					return "ECB";
				case MODE_OFB:
					return "OFB";
				case MODE_CFB:
					return "CFB";
				default:
					throw new AppException("The Enum value '"+mode+"' is invalid.");
			}
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}
	/**
	 * Operation mode of symmetric encryption
	 */
	public void setMode(int value) {
		try {
			engine.setMode(value);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}
	/**
	 * Operation mode of symmetric encryption
	 */
	public void setModeName(String value) {
		// Matching is case-insensitive, so "cbc" and "Cbc" both select MODE_CBC. Null or an
		// unknown name throws CryptoRuntimeException, and a CryptoRuntimeException from setMode
		// itself passes through the catch untouched.
		try {
			if (value==null) throw new AppException("The Enum string value can't be null.");
			else if (value.equalsIgnoreCase("CBC")) setMode(0);
			else if (value.equalsIgnoreCase("ECB")) setMode(1);
			else if (value.equalsIgnoreCase("OFB")) setMode(2);
			else if (value.equalsIgnoreCase("CFB")) setMode(3);
			else throw new AppException("The Enum string value '"+value+"' is invalid.");
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public String getKeyText() {
		return engine.getKeyText();
	}

	public void setKeyText(String value) {
		try {
			engine.setKeyText(value);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public byte[] getKey() {
		return engine.getKey();
	}

	public void setKey(byte[] value){
		try {
			// Clones a non-null array so later edits to the caller's array cannot change the
			// engine's key; null is passed on as null.
			engine.setKey(value!=null ? (byte[])value.clone() : null);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void setKeyRange(byte[] block, int offs, int size){
		try {
			// No clone is taken here: the array returned by Base64.copyRange for block, offs and
			// size goes straight to the engine.
			engine.setKey(Base64.copyRange(block,offs,size));
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void setKeyFromString(String value){
		try {
			// getBytes uses the platform default charset, so the key bytes for non-ASCII text
			// depend on the platform. A null value throws NullPointerException, which the catch
			// does not turn into CryptoRuntimeException.
			engine.setKey(value.getBytes());
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public byte[] getIv(){
		return engine.getIv();
	}

	/**
	 * setIv, setSecondaryKey and their Range and FromString variants follow the same copy and
	 * charset rules as the matching key setters.
	 */
	public void setIv(byte[] value) {
		try {
			engine.setIv(value!=null ? (byte[])value.clone() : null);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void setIvRange(byte[] block, int offs, int size) {
		try {
			engine.setIv(Base64.copyRange(block,offs,size));
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void setIvFromString(String value){
		try {
			engine.setIv(value.getBytes());
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public byte[] getSecondaryKey() {
		return engine.getSecondaryKey();
	}

	public void setSecondaryKey(byte[] value){
		try {
			engine.setSecondaryKey(value!=null ? (byte[])value.clone() : null);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void setSecondaryKeyRange(byte[] block, int offs, int size) {
		try {
			engine.setSecondaryKey(Base64.copyRange(block,offs,size));
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void setSecondaryKeyFromString(String value) {
		try {
			engine.setSecondaryKey(value.getBytes());
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public String getIvText() {
		return engine.getIvText();
	}

	public void setIvText(String value) {
		try {
			engine.setIvText(value);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public String getSecondaryKeyText() {
		return engine.getSecondaryKeyText();
	}

	public void setSecondaryKeyText(String value) {
		try {
			engine.setSecondaryKeyText(value);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public byte[] getOutput() {
		return engine.getOutput();
	}

	public boolean isInitialized(){
		return engine.isInitialized();
	}

	public void setStreamMode(boolean value){
		try {
			engine.setStreamMode(value);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}
	
	/**
	 * Padding schema
	 */
	public int getPadding() {
		return engine.getPadding();
	}
	/**
	 * Padding schema
	 */
	public String getPaddingName() {
		// Follows the same scheme as getModeName, for padding codes 0 to 4.
		try {
			int padding = getPadding();
			switch (padding) {
				case PADDING_PKCS7:
					return "PKCS7";
				case PADDING_ZEROS:
					return "ZEROS";
				case PADDING_NONE:
					return "NONE";
				case PADDING_ANSIX923:
					return "ANSIX923";
				case PADDING_ISO10126:
					return "ISO10126";
				default:
					throw new AppException("The Enum value '"+padding+"' is invalid.");
			}
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}
	/**
	 * Padding schema
	 */
	public void setPadding(int value) {
		try {
			engine.setPadding(value);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}
	/**
	 * Padding schema
	 */
	public void setPaddingName(String value) {
		// Case-insensitive like setModeName, so "zeros" selects PADDING_ZEROS (1).
		try {
			if (value==null) throw new AppException("The Enum string value can't be null.");
			else if (value.equalsIgnoreCase("PKCS7")) setPadding(0);
			else if (value.equalsIgnoreCase("ZEROS")) setPadding(1);
			else if (value.equalsIgnoreCase("NONE")) setPadding(2);
			else if (value.equalsIgnoreCase("ANSIX923")) setPadding(3);
			else if (value.equalsIgnoreCase("ISO10126")) setPadding(4);
			else throw new AppException("The Enum string value '"+value+"' is invalid.");
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public boolean isKeyLocked(){
		return engine.isKeyLocked();
	}

	public void setBufferedMode(boolean value){
		try {
			engine.setBufferedMode(value);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public String transformText(String input) {
		try {
			return engine.transformText(input);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void reset() {
		try {
			engine.reset();
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	/**
	 * isFinal is passed to the engine unchanged.
	 */
	public byte[] encrypt(byte[] value, boolean isFinal) {
		try {
			return engine.encrypt(value, isFinal);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void finish() {
		try {
			engine.finish();
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public byte[] decrypt(byte[] value, boolean isFinal) {
		try {
			return engine.decrypt(value, isFinal);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void flush() {
		try {
			engine.flush();
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void setInputStream(InputStream value) {
		try {
			engine.setInputStream(value);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void setOutputStream(OutputStream value) {
		try {
			engine.setOutputStream(value);
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	public void close() {
		try {
			// Checks for a null engine, which no other method here does.
			if (engine!=null) {
				engine.close();
			}
		} catch (AppException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	/**
	 * Forwarded only when a listener is set; otherwise the notification is dropped.
	 */
	public void notifyProgress(int k, String v) {
		if (listener!=null) {
			listener.fireNotification(k, v);
		}
	}

	public void notifyProgressLong(long k, int v) {
		if (listener!=null) {
			listener.fireProgress(k, v);
		}
	}
}
