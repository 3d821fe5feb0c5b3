/*
 * Wraps a CipherCore in a public facade that exposes its block-cipher settings and its text,
 * byte-array and stream transforms. The settings are mode, padding, password, key, IV, salt,
 * encoding and hash names, flag and active state. Each call is passed straight to the core, and
 * any checked AppException the core raises is rethrown as an unchecked CryptoRuntimeException, so
 * callers never catch the checked type. Mode and padding are int constants with name conversions
 * in both directions. Error and progress events arriving through fireError and fireProgress go to
 * an optional CipherListener that can be replaced at any time.
 */
package LanveZa;

import java.beans.Beans;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The CipherService  class provides functionality for encoding and decoding data.
 */
public class CipherService implements CipherEventSink {


    /** Block Cipher Mode using Cipher-Block-Chaining (CBC), it is the default type. */
    public static final int modeCbc = 0;

    /** Block Cipher Mode using Electronic Code Book (ECB). */
    public static final int modeEcb = 1;

    /** Block Cipher Mode using Output-Feedback (OFB). */
    public static final int modeOfb = 2;

    /** Block Cipher Mode using Cipher Feedback (CFB). */
    public static final int modeCfb = 3;

    /** Using PKCS7 padding, it is the default type. */
    public static final int paddingPkcs7 = 0;

    /** Using Zeros padding. */
    public static final int paddingZeros = 1;

    /** No Padding is applied. */
    public static final int paddingNone = 2;

    /** Using ANSIX923 padding. */
    public static final int paddingAnsiX923 = 3;

    /** Using ISO10126 padding. */
    public static final int paddingIso10126 = 4;


    /**
     * Every getter and setter delegates to this core; it is created once in the constructor and
     * never reassigned.
     */
    private CipherCore  core = null;
    /**
     * Optional receiver of forwarded events; while it is null, events are dropped.
     */
    private CipherListener listener = null;

    /**
     * Creates a new instance without a listener.
     * Using this constructor the fired events are not forwarded
     * as there is no listener reference.
     */
    public CipherService()
    {
        // Delegating with null gives the same defaults as the listener constructor; events stay
        // unforwarded until setListener supplies a listener.
        this(null);
    }

    /**
     * Creates a new instance.
     * @param listener the listener to be notified during transforms etc.
     */
    public CipherService(CipherListener listener)
    {
        this.listener = listener;
        try
        {
            // This service is passed in both constructor slots, so the core holds references back
            // to this instance.
            core = new CipherCore(this, this);
            // The initializing flag stays raised while the defaults below are applied. The line
            // that lowers it runs after the catch, so it is cleared even when one of the setters
            // throws.
            core.initializing = true;
            core.setGuiAvailable(Beans.isGuiAvailable());
            // Mode 0 is modeCbc and padding 0 is paddingPkcs7. Key, IV and salt start as empty
            // arrays, the password and names start as empty strings, and the service starts
            // inactive.
            core.setMode(0); // Mode
            core.setPassword(""); // Password
            core.setKey(new byte[0]); // Key
            core.setIv(new byte[0]); // IV
            core.setSalt(new byte[0]); // Salt
            core.setEncodingName(""); // EncodingName
            core.setHashName(""); // HashName
            core.setFlagged(false); // Flagged
            core.setPadding(0); // Padding
            core.setActive(false); // Active
        }
        catch (AppException e)
        {}
        core.initializing = false;
    }


    public void setListener(CipherListener cipherListener)
    {
        listener = cipherListener;
    }


    public int getMode()
    {
        return core.getMode();
    }


    public String getModeName()
    {
        try
        {
            // Maps the stored int back to its name; for example, mode 2 gives "OFB". Any value
            // other than 0 to 3 raises an AppException, which is rethrown as
            // CryptoRuntimeException.
            int mode = getMode();
            switch (mode)
            {
                case CipherService.modeCbc:
                    { return "CBC"; }
                case CipherService.modeCfb:
                    { return "CFB"; }
                case CipherService.modeEcb:
                    { return "ECB"; }
                case CipherService.modeOfb:
                    { return "OFB"; }
                default:
                    throw new AppException("The Enum value '" + mode + "' is invalid.");
            }
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void setMode(int cipherServiceMode)
    {
        try
        {
            // Any range check on the value is left to the core; a failure there comes back as
            // CryptoRuntimeException.
            core.setMode(cipherServiceMode);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void setModeName(String cipherServiceMode)
    {
        try
        {
            if (cipherServiceMode == null)
                throw new AppException("The Enum string value can't be null.");
            // Names match case-insensitively and go through setMode, so "cfb" stores modeCfb (3).
            // A null or unknown name fails before anything is stored.
            if (cipherServiceMode.equalsIgnoreCase("CBC"))
                setMode(modeCbc);
            else if (cipherServiceMode.equalsIgnoreCase("ECB"))
                setMode(modeEcb);
            else if (cipherServiceMode.equalsIgnoreCase("OFB"))
                setMode(modeOfb);
            else if (cipherServiceMode.equalsIgnoreCase("CFB"))
                setMode(modeCfb);
            else
                throw new AppException("The Enum string value '" + cipherServiceMode + "' is invalid.");
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public String getPassword()
    {
        return core.getPassword();
    }


    public void setPassword(String password)
    {
        try
        {
            core.setPassword(password);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public byte[] getKey()
    {
        return core.getKey();
    }


    public void setKey(byte[] key)
    {
        try
        {
            byte[] tmp = null;
            // Cloning means later changes to the caller's array do not alter the stored key; null
            // passes through to the core as null.
            if (key != null)
                tmp = key.clone();
            core.setKey(tmp);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void setKeyRange(byte[] key, int start, int length)
    {
        try
        {
            // Stores the slice that Base64.copyRange returns for start and length, not the whole
            // array.
            core.setKey(Base64.copyRange(key, start, length));
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void setKeyFromString(String key)
    {
        try
        {
            // getBytes uses the platform default charset, so the same string can yield different
            // key bytes on different platforms. A null string throws NullPointerException here
            // before the core is reached.
            core.setKey(key.getBytes());
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public byte[] getIv()
    {
        return core.getIv();
    }


    public void setIv(byte[] iv)
    {
        try
        {
            byte[] tmp = null;
            // Same copy rule as setKey: the stored IV is detached from the caller's array, and
            // null is passed through.
            if (iv != null)
                tmp = iv.clone();
            core.setIv(tmp);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void setIvRange(byte[] iv, int start, int length)
    {
        try
        {
            core.setIv(Base64.copyRange(iv, start, length));
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void setIvFromString(String iv)
    {
        try
        {
            // Same default-charset conversion and null behaviour as setKeyFromString.
            core.setIv(iv.getBytes());
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public byte[] getSalt()
    {
        return core.getSalt();
    }


    public void setSalt(byte[] salt)
    {
        try
        {
            byte[] tmp = null;
            // Same copy rule as setKey, applied to the salt.
            if (salt != null)
                tmp = salt.clone();
            core.setSalt(tmp);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void setSaltRange(byte[] salt, int start, int length)
    {
        try
        {
            core.setSalt(Base64.copyRange(salt, start, length));
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void setSaltFromString(String salt)
    {
        try
        {
            core.setSalt(salt.getBytes());
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public String getEncodingName()
    {
        return core.getEncodingName();
    }


    public void setEncodingName(String encName)
    {
        try
        {
            core.setEncodingName(encName);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public String getHashName()
    {
        return core.getHashName();
    }


    public void setHashName(String hashName)
    {
        try
        {
            core.setHashName(hashName);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public byte[] getPlainText()
    {
        return core.getPlainText();
    }


    public boolean isFlagged()
    {
        return core.isFlagged();
    }


    public void setFlagged(boolean flagged)
    {
        try
        {
            core.setFlagged(flagged);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public int getPadding()
    {
        return core.getPadding();
    }


    public String getPaddingName()
    {
        try
        {
            int padding = getPadding();
            // Five padding constants have names here; for example, 3 gives "ANSIX923". Any other
            // value is reported as an invalid enum and surfaces as CryptoRuntimeException.
            switch (padding)
            {
                case CipherService.paddingAnsiX923:
                    { return "ANSIX923"; }
                case CipherService.paddingIso10126:
                    { return "ISO10126"; }
                case CipherService.paddingNone:
                    { return "NONE"; }
                case CipherService.paddingPkcs7:
                    { return "PKCS7"; }
                case CipherService.paddingZeros:
                    { return "ZEROS"; }
                default:
                    throw new AppException("The Enum value '" + padding + "' is invalid.");
            }
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void setPadding(int cipherServicePadding)
    {
        try
        {
            core.setPadding(cipherServicePadding);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void setPaddingName(String cipherServicePadding)
    {
        try
        {
            if (cipherServicePadding == null)
                throw new AppException("The Enum string value can't be null.");
            // Case-insensitive like setModeName, so "none" selects paddingNone (2); null or an
            // unrecognised name is rejected without changing the padding.
            if (cipherServicePadding.equalsIgnoreCase("PKCS7"))
                setPadding(paddingPkcs7);
            else if (cipherServicePadding.equalsIgnoreCase("ZEROS"))
                setPadding(paddingZeros);
            else if (cipherServicePadding.equalsIgnoreCase("NONE"))
                setPadding(paddingNone);
            else if (cipherServicePadding.equalsIgnoreCase("ANSIX923"))
                setPadding(paddingAnsiX923);
            else if (cipherServicePadding.equalsIgnoreCase("ISO10126"))
                setPadding(paddingIso10126);
            else
                throw new AppException("The Enum string value '" + cipherServicePadding + "' is invalid.");
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public boolean isActive()
    {
        return core.isActive();
    }


    public void setActive(boolean active)
    {
        try
        {
            core.setActive(active);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public String transformText(String text)
    {
        try
        {
            return core.transformText(text);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void reset()
    {
        try
        {
            core.reset();
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public byte[] encrypt(byte[] data, boolean last)
    {
        try
        {
            return core.encrypt(data, last);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void finish()
    {
        try
        {
            core.finish();
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public byte[] decrypt(byte[] data, boolean last)
    {
        try
        {
            return core.decrypt(data, last);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void flush()
    {
        try
        {
            core.flush();
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void attachInput(InputStream inStream)
    {
        try
        {
            core.attachInput(inStream);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void attachOutput(OutputStream outStream)
    {
        try
        {
            core.attachOutput(outStream);
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void dispose()
    {
        try
        {
            // The null check lets dispose run even when core is null. Dispose does not clear the
            // field, so later calls still reach the disposed core.
            if (core != null)
                core.dispose();
        }
        catch (AppException e)
        {
            throw new CryptoRuntimeException(e);
        }
    }


    public void fireError(int status, String message)
    {
        // Events are forwarded only while a listener is set; with none, the status and message are
        // dropped without error.
        if (listener != null)
        {
            listener.onError(status, message);
        }
    }


    public void fireProgress(long processed, int percent)
    {
        // The listener field is read at each event, so a listener installed through setListener
        // receives the next progress report; with none, the report is dropped.
        if (listener != null)
        {
            listener.onProgress(processed, percent);
        }
    }


}
