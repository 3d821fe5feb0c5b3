/*
 * Wraps a CipherCore in an unchecked API: every setter and operation hands its call to the core
 * and rethrows the core's checked CipherException as a CipherRuntimeException, while getters pass
 * straight through. Integer codes for mode and padding are mapped to and from names that match
 * without regard to case. The adapter passes itself to the core as both constructor arguments and
 * relays the core's status and progress callbacks to an optional CipherListener, which can be
 * replaced at any time. Typical use sets key, IV, mode and padding, then calls encrypt or decrypt
 * with a final-block flag, or uses setInputStream and setOutputStream and releases them with
 * close.
 */
package LanveZa;

import java.beans.Beans;
import java.io.InputStream;
import java.io.OutputStream;

public class CipherAdapter implements CipherApi {
    /**
     * Mode codes returned by getMode; getModeName and setMode(String) translate them to and from
     * CBC, ECB, OFB and CFB.
     */
    public static final int MODE_CBC = 0;
    public static final int MODE_ECB = 1;
    public static final int MODE_OFB = 2;
    public static final int MODE_CFB = 3;
    /**
     * Padding codes used by getPadding, getPaddingName and setPaddingName; they overlap
     * numerically with the mode codes, so 0 is both CBC and PKCS7 and only the getter used gives
     * it meaning.
     */
    public static final int PADDING_PKCS7 = 0;
    public static final int PADDING_ZEROS = 1;
    public static final int PADDING_NONE = 2;
    public static final int PADDING_ANSIX923 = 3;
    public static final int PADDING_ISO10126 = 4;
    /**
     * Holds all cipher state; assigned only in the constructor, and every accessor below reads
     * through it.
     */
    private CipherCore impl = null;
    /**
     * Receiver of relayed status and progress events; while null, events are not passed on.
     */
    private CipherListener listener = null;

    public CipherAdapter() {
        // Builds an adapter with no listener; one can be attached later with setListener.
        this(null);
    }

    public CipherAdapter(CipherListener listener) {
        this.listener = listener;
        try {
            this.impl = new CipherCore(this, this);
            // The initializing flag brackets the default assignments below and is cleared
            // afterwards even when one of them throws, since the catch is empty; in that case the
            // remaining defaults are not applied.
            this.impl.initializing = true;
            this.impl.setGuiMode(Beans.isGuiAvailable());
            // Defaults: mode 0 is CBC and padding 0 is PKCS7; IV, key, input, salt and key text
            // start empty and the core starts disabled.
            this.impl.setMode(0);
            this.impl.setIvText("");
            this.impl.setIv(new byte[0]);
            this.impl.setKey(new byte[0]);
            this.impl.setInput(new byte[0]);
            this.impl.setSaltText("");
            this.impl.setKeyText("");
            this.impl.setFlag(false);
            this.impl.setPadding(0);
            this.impl.setEnabled(false);
        } catch (CipherException cipherException) {
        }
        this.impl.initializing = false;
    }

    public void setListener(CipherListener listener) {
        this.listener = listener;
    }

    public int getMode() {
        return this.impl.getMode();
    }

    public String getModeName() {
        try {
            // The CipherException thrown for an unknown code is caught by the enclosing catch, so
            // callers only ever see a CipherRuntimeException; e.g. a mode of 7 yields one wrapping
            // "The Enum value '7' is invalid."
            int value = this.getMode();
            switch (value) {
                case MODE_CBC: {
                    return "CBC";
                }
                case MODE_ECB: {
                    return "ECB";
                }
                case MODE_OFB: {
                    return "OFB";
                }
                case MODE_CFB: {
                    return "CFB";
                }
            }
            throw new CipherException("The Enum value '" + value + "' is invalid.");
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setMode(int value) {
        try {
            this.impl.setMode(value);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setMode(String value) {
        try {
            if (value == null) {
                throw new CipherException("The Enum string value can't be null.");
            }
            // Matching ignores case, so "cbc" and "CBC" both call setMode(0); any other text, and
            // null, end in a CipherRuntimeException.
            if (value.equalsIgnoreCase("CBC")) {
                this.setMode(0);
            } else if (value.equalsIgnoreCase("ECB")) {
                this.setMode(1);
            } else if (value.equalsIgnoreCase("OFB")) {
                this.setMode(2);
            } else if (value.equalsIgnoreCase("CFB")) {
                this.setMode(3);
            } else {
                throw new CipherException("The Enum string value '" + value + "' is invalid.");
            }
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public String getIvText() {
        return this.impl.getIvText();
    }

    public void setIvText(String value) {
        try {
            this.impl.setIvText(value);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public byte[] getIv() {
        return this.impl.getIv();
    }

    public void setIv(byte[] value) {
        try {
            // The array is cloned so that later changes the caller makes to it do not reach the
            // core's IV; null is forwarded as null.
            this.impl.setIv(value != null ? (byte[])value.clone() : null);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setIv(byte[] value, int start, int length) {
        try {
            // The range arguments go to Base64.copyRange, whose result becomes the IV; setKey and
            // setInputBuffer use the same pattern.
            this.impl.setIv(Base64.copyRange(value, start, length));
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setIv(String value) {
        try {
            // String.getBytes uses the platform default charset, so the same text can give
            // different bytes on different platforms; a null string throws NullPointerException,
            // which is not wrapped because only CipherException is caught.
            this.impl.setIv(value.getBytes());
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public byte[] getKey() {
        return this.impl.getKey();
    }

    public void setKey(byte[] value) {
        try {
            // Cloned for the same reason as in setIv(byte[]).
            this.impl.setKey(value != null ? (byte[])value.clone() : null);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setKey(byte[] value, int start, int length) {
        try {
            this.impl.setKey(Base64.copyRange(value, start, length));
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setKey(String value) {
        try {
            this.impl.setKey(value.getBytes());
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public byte[] getInputBuffer() {
        return this.impl.getInput();
    }

    public void setInputBuffer(byte[] value) {
        try {
            this.impl.setInput(value != null ? (byte[])value.clone() : null);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setInputBuffer(byte[] value, int start, int length) {
        try {
            this.impl.setInput(Base64.copyRange(value, start, length));
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setInputBuffer(String value) {
        try {
            this.impl.setInput(value.getBytes());
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public String getKeyText() {
        return this.impl.getKeyText();
    }

    public void setKeyText(String value) {
        try {
            this.impl.setKeyText(value);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public String getSaltText() {
        return this.impl.getSaltText();
    }

    public void setSaltText(String value) {
        try {
            this.impl.setSaltText(value);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public byte[] getOutput() {
        return this.impl.getOutput();
    }

    public boolean isActive() {
        // Reports the core's flag, the same one written through setFlag.
        return this.impl.isFlagSet();
    }

    public void setFlag(boolean value) {
        try {
            this.impl.setFlag(value);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public int getPadding() {
        return this.impl.getPadding();
    }

    public String getPaddingName() {
        try {
            int value = this.getPadding();
            // Unknown padding codes are reported the same way as in getModeName; e.g. 9 yields a
            // CipherRuntimeException wrapping "The Enum value '9' is invalid."
            switch (value) {
                case PADDING_PKCS7: {
                    return "PKCS7";
                }
                case PADDING_ZEROS: {
                    return "ZEROS";
                }
                case PADDING_NONE: {
                    return "NONE";
                }
                case PADDING_ANSIX923: {
                    return "ANSIX923";
                }
                case PADDING_ISO10126: {
                    return "ISO10126";
                }
            }
            throw new CipherException("The Enum value '" + value + "' is invalid.");
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setPadding(int value) {
        try {
            this.impl.setPadding(value);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setPaddingName(String value) {
        try {
            if (value == null) {
                throw new CipherException("The Enum string value can't be null.");
            }
            // Names match without regard to case and map to the PADDING_ constants: PKCS7 0, ZEROS
            // 1, NONE 2, ANSIX923 3, ISO10126 4.
            if (value.equalsIgnoreCase("PKCS7")) {
                this.setPadding(0);
            } else if (value.equalsIgnoreCase("ZEROS")) {
                this.setPadding(1);
            } else if (value.equalsIgnoreCase("NONE")) {
                this.setPadding(2);
            } else if (value.equalsIgnoreCase("ANSIX923")) {
                this.setPadding(3);
            } else if (value.equalsIgnoreCase("ISO10126")) {
                this.setPadding(4);
            } else {
                throw new CipherException("The Enum string value '" + value + "' is invalid.");
            }
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public boolean isEnabled() {
        return this.impl.isEnabled();
    }

    public void setEnabled(boolean value) {
        try {
            this.impl.setEnabled(value);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public String encodeText(String text) {
        try {
            return this.impl.encodeText(text);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void reset() {
        try {
            this.impl.reset();
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public byte[] encrypt(byte[] data, boolean finalBlock) {
        try {
            // The data and finalBlock flag go to the core unchanged, and the core's returned bytes
            // are handed back as they are; decrypt works the same way.
            return this.impl.encrypt(data, finalBlock);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void finish() {
        try {
            this.impl.finish();
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public byte[] decrypt(byte[] data, boolean finalBlock) {
        try {
            return this.impl.decrypt(data, finalBlock);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void flush() {
        try {
            this.impl.flush();
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setInputStream(InputStream input) {
        try {
            this.impl.setInputStream(input);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void setOutputStream(OutputStream output) {
        try {
            this.impl.setOutputStream(output);
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    public void close() {
        try {
            // Asks the core to close the streams set through setInputStream and setOutputStream;
            // does nothing while impl is null.
            if (this.impl != null) {
                this.impl.closeStreams();
            }
        } catch (CipherException ex) {
            throw new CipherRuntimeException(ex);
        }
    }

    /**
     * Called back by the core, which received this adapter in its constructor; the event is
     * relayed only when a listener is set.
     */
    public void onStatus(int statusType, String message) {
        if (this.listener != null) {
            this.listener.onStatus(statusType, message);
        }
    }

    /**
     * Relayed under the same rule as onStatus.
     */
    public void onProgress(long bytesProcessed, int phase) {
        if (this.listener != null) {
            this.listener.onProgress(bytesProcessed, phase);
        }
    }
}
