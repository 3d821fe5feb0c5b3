/*
 * Performs RSA encryption, decryption, signing and signature verification, reading input from a
 * caller stream, a named file or a byte buffer and writing to a caller stream, a named file or an
 * in-memory buffer that is copied into outputBytes when streams are closed. Each operation loads a
 * key into keyGenerator from a key blob, or from a certificate when that blob is empty, then opens
 * streams, processes the whole input and closes the streams in a finally block. Signing and
 * verifying work on a digest that is either computed from the input or supplied directly through
 * setHashData. Signatures are written to and read from plainData. The hashing flag switches inputs
 * and outputs to the text form produced by CryptoHelper.encode and read by CryptoHelper.decode.
 */
package LanveZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * RSA encryption, decryption, signing and verification over streams, files or byte buffers.
 */
public class CmsProcessor extends Ascii
{
	/**
	 * RSA engine shared by every operation; each operation loads its key into it before use, and
	 * it is replaced when the FIPS setting changes.
	 */
	private RsaKeyGenerator keyGenerator;

	// Public properties - Binary data
	private RsaKeyBlob keyInfo = new RsaKeyBlob();
	/**
	 * Key used by encrypt, through prepareKey(true); generateKeyPair fills it with the public part
	 * of keyInfo.
	 */
	private RsaKeyBlob recipientInfo = new RsaKeyBlob();
	/**
	 * Key used by verify, through prepareKey(false); generateKeyPair also gives it the public part
	 * of keyInfo.
	 */
	private RsaKeyBlob signerInfo = new RsaKeyBlob();

	// Additional buffers required by the processor.
	protected StringEditor scratch = new StringEditor();
	/**
	 * Receives the signature from sign and supplies the signature that verify checks.
	 */
	private StringEditor plainData = new StringEditor();
	/**
	 * Digest for sign and verify; every input setter clears it, so a digest supplied earlier does
	 * not outlive a newly chosen input.
	 */
	private StringEditor hashData = new StringEditor();

	// private properties
	private int hashAlgorithm;

	/**
	 * Each certificate is read only when the matching key blob is empty; a non-empty blob takes
	 * precedence.
	 */
	private CertEntry decryptCert = null;
	private CertEntry signerCert = null;
	private CertEntry recipientCert = null;
	private ProgressListener listener = null;

	/**
	 * When null, openStreams opens the input from inputFileName or, if no name is set, from
	 * inputBuffer.
	 */
	protected InputStream inputStream = null;
	private OutputStream outputStream = null;

	private StringEditor inputFileName = new StringEditor();
	private StringEditor outputFileName = new StringEditor();

	private StringEditor inputBuffer = new StringEditor();
	private StringEditor outputBytes = new StringEditor();

	/**
	 * Set from available() when streams open, or -1 if that call fails; a value of zero or less
	 * turns off percentage reporting.
	 */
	private long bytesTotal;
	private long bytesDone;
	private boolean overwrite;
	private boolean hashing;
	private int keySize;
	private boolean useOaep = false;
	/**
	 * These decide whether closeStreams closes and clears each stream; they are recomputed in
	 * every openStreams call.
	 */
	private boolean ownsInputStream = false;
	private boolean ownsOutputStream = false;
	private boolean closeInputAfterProcessing = true;
	private boolean closeOutputAfterProcessing = true;

	/**
	 * Progress and status go to apiSettings only when it implements ProgressListener; otherwise
	 * they are dropped.
	 */
	public CmsProcessor(Object apiSettings, Object cryptoServiceProvider)
	{
		super(cryptoServiceProvider);

		if( apiSettings instanceof ProgressListener )
		{
			listener = (ProgressListener)apiSettings;
		}

		keySize = 1024;
		keyGenerator = new RsaKeyGenerator(CryptoHelper.providerFor("rsa"), keySize);
		// Runs after keyGenerator is assigned because initState resets it.
		initState();
	}

	public byte[] getHashData()
	{
		return hashData.getBytes();
	}

	public void setHashData(byte[] b)
	{
		// Discards every input source so that prepareHashing uses this digest instead of computing
		// a new one.
		inputStream = null;
		inputBuffer.clear();
		inputFileName.clear();
		hashData.setBytes(b);
	}

	public byte[] getPlainData()
	{
		return plainData.getBytes();
	}

	public void setPlainData(byte[] data)
	{
		plainData.setBytes(data);
	}

	public int getHashAlgorithm()
	{
		return hashAlgorithm;
	}

	public void setHashAlgorithm(int value)
	{
		hashAlgorithm = value;
	}

	public void setUseOaep(boolean value)
	{
		useOaep = value;
	}

	public byte[] getInputBuffer()
	{
		return inputBuffer.getBytes();
	}

	public void setInputBuffer(byte[] b)
	{
		hashData.clear();
		inputBuffer.setBytes(b);
	}

	public byte[] getOutputBytes()
	{
		return outputBytes.getBytes();
	}

	public String getInputFileName()
	{
		return inputFileName.getText();
	}

	public void setInputFileName(String s)
	{
		hashData.clear();
		inputFileName.setText(s);
	}

	public String getOutputFileName()
	{
		return outputFileName.getText();
	}

	public void setOutputFileName(String s)
	{
		outputFileName.setText(s);
	}

	public boolean isOverwrite()
	{
		return overwrite;
	}

	public void setOverwrite(boolean value)
	{
		overwrite = value;
	}

	public boolean isHashing()
	{
		return hashing;
	}

	public void setHashing(boolean value)
	{
		hashing = value;
	}

	public void setDecryptCert(CertEntry value)
	{
		decryptCert = value;
	}

	public CertEntry getDecryptCert()
	{
		return decryptCert;
	}

	public void setSignerCert(CertEntry value)
	{
		signerCert = value;
	}

	public CertEntry getSignerCert()
	{
		return signerCert;
	}

	public void setRecipientCert(CertEntry value)
	{
		recipientCert = value;
	}

	public CertEntry getRecipientCert()
	{
		return recipientCert;
	}

	public RsaKeyBlob getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(RsaKeyBlob blob)
	{
		keyInfo = blob;
	}

	public RsaKeyBlob getSignerInfo()
	{
		return signerInfo;
	}

	public void setSignerInfo(RsaKeyBlob blob)
	{
		signerInfo = blob;
	}

	public RsaKeyBlob getRecipientInfo()
	{
		return recipientInfo;
	}

	public void setRecipientInfo(RsaKeyBlob blob)
	{
		recipientInfo = blob;
	}

	@Override
	protected String getOrSetProperty(ConfigProperty pr) throws AppException
	{
		if( pr.is("UseOAEP"))
		{
			if( pr.isGet() )
			{
				// Returns "true" or "false".
				return "" + useOaep;
			}

			useOaep = pr.getBoolean();
		}
		else if( pr.is("KeySize") )
		{
			if( pr.isGet() )
			{
				// Reports the engine's size, which takes a new KeySize value only when
				// generateKeyPair calls applyKeySize.
				return "" + getKeySize();
			}

			keySize = pr.getInt();
		}
		else if( pr.is("ExchangeAlgorithm") && pr.isGet() )
		{
			// Always RSA-PKCS1-KeyEx
			return "RSA-PKCS1-KeyEx";
		}
		else if( pr.is("SignatureAlgorithm") && pr.isGet() )
		{
			// Always http://www.w3.org/2000/09/xmldsig#rsa-sha1
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}
		else if( pr.is("CloseInputStreamAfterProcessing"))
		{
			if( pr.isGet() )
			{
				return "" + closeInputAfterProcessing;
			}

			closeInputAfterProcessing = pr.getBoolean();
		}
		else if( pr.is("CloseOutputStreamAfterProcessing"))
		{
			if( pr.isGet() )
			{
				return "" + closeOutputAfterProcessing;
			}

			closeOutputAfterProcessing = pr.getBoolean();
		}
		else if( pr.is("KeyFormat"))
		{
			if( pr.isGet() )
			{
				return "" + keyInfo.getFormat();
			}

			// One format is applied to all three key blobs; a get reports only the format of
			// keyInfo.
			keyInfo.setFormat(pr.getInt());
			signerInfo.setFormat(pr.getInt());
			recipientInfo.setFormat(pr.getInt());
		}
		else if( pr.is("UseFIPSCompliantAPI") )
		{
			if( pr.isGet() )
			{
				return super.getOrSetProperty(pr);
			}

			// Short circuit if same as current value
			if( useFips == pr.getBoolean() )
			{
				return "";
			}

			// Changing FIPS setting - the RSA engine is recreated
			super.getOrSetProperty(pr);

			// The new engine uses the current keySize field; operations reload their key, so a key
			// loaded earlier does not need to be carried over.
			keyGenerator = new RsaKeyGenerator(CryptoHelper.providerFor("rsa"), keySize );
		}
		else
		{
			return super.getOrSetProperty(pr);
		}

		// Every set that is handled here returns an empty string.
		return "";
	}

	public void generateKeyPair()
	{
		try
		{
			// Pushes keySize to both the blob and the engine before generating.
			applyKeySize(keySize);
			RsaParams prm;
			keyGenerator.reset();
			prm = keyGenerator.generate(true);
			keyInfo.copyFrom(prm);
			// Copies the public half into the recipient and signer blobs so this instance can
			// encrypt and verify with the new pair straight away.
			recipientInfo.copyPublicFrom(keyInfo);
			signerInfo.copyPublicFrom(keyInfo);
		}
		catch ( CryptoException ce )
		{
			throw new AppException(ce);
		}
	}

	public void reset()
	{
		initState();
	}

	public void decrypt()
	{
		StringEditor buffer = new StringEditor();
		StringEditor result = new StringEditor();

		// The key is loaded before streams open, so a missing key fails without touching files.
		loadDecryptionKey();
		openStreams();
		try
		{
			readInputStream(buffer);
			// With hashing on, the input is decoded from text before RSA decryption.
			if( hashing)
			{
				CryptoHelper.decode(buffer.getText(), result);
				buffer.copyFrom(result.getBytes(), result.length());
				result.clear();
			}
			// Encrypt and decrypt read the whole input into memory and pass it to the engine as a
			// single call.
			result.append(keyGenerator.decrypt(buffer.getBytes(), useOaep) );
			outputStream.write(result.getBytes());
		}
		catch (IOException ioe)
		{
			throw new AppException(104, "An I/O exception has occurred: " + AppException.messageOf(ioe));
		}
		catch ( CryptoException ce )
		{
			throw new AppException(ce);
		}
		finally
		{
			closeStreams();
		}
	}

	public void encrypt()
	{
		StringEditor buffer = new StringEditor();
		StringEditor result = new StringEditor();

		// Uses the recipient key or certificate.
		prepareKey(true);
		openStreams();
		try
		{
			readInputStream(buffer);
			result.append(keyGenerator.encrypt(buffer.getBytes(), useOaep));

			// Encodes after encryption, mirroring the decode step in decrypt.
			if( hashing )
			{
				buffer.copyFrom(result.getBytes(), result.length());
				result.clear();
				CryptoHelper.encode(buffer.getBytes(), buffer.length(), result);
			}
			outputStream.write(result.getBytes());
		}
		catch (IOException ioe)
		{
			throw new AppException(104, "An I/O exception has occurred: " + AppException.messageOf(ioe));
		}
		catch ( CryptoException ce )
		{
			throw new AppException(ce);
		}
		finally
		{
			closeStreams();
		}
	}

	public void sign()
	{
		// Computes or validates the digest first, then signs it with the key chosen by
		// loadDecryptionKey.
		prepareHashing();
		decryptHash();
	}

	public boolean verify()
	{
		// Verification uses the signer key and the signature held in plainData.
		prepareHashing();
		return verifySignature();
	}

	public void setInputStream(InputStream value)
	{
		hashData.clear();
		inputStream = value;
	}

	public void setOutputStream(OutputStream value)
	{
		outputStream = value;
	}

	// Protected methods
	protected void initState() throws AppException
	{
		// Certificates, keySize and the stream-closing options are not reset here. closeStreams
		// still follows the ownership flags from the last openStreams call.
		keyGenerator.reset();
		scratch.clear();

		keyInfo.reset();
		recipientInfo.reset();
		signerInfo.reset();
		hashData.clear();
		plainData.clear();
		inputBuffer.clear();
		outputBytes.clear();
		inputFileName.clear();
		outputFileName.clear();
		closeStreams();

		hashAlgorithm = 0;
		useOaep = false;
		overwrite = false;
		hashing = false;

		bytesTotal = 0;
		bytesDone = 0;
	}

	// Private methods
	private void loadDecryptionKey()
	{
		// keyInfo wins over decryptCert when both are present.
		boolean hasDecryptCert = (decryptCert != null);

		if( keyInfo.isEmpty() && !hasDecryptCert )
		{
			throw new AppException(102, "No Key specified.");
		}

		// If we have cert to load use it otherwise look to the binary data
		RsaParams kp = new RsaParams();

		if( hasDecryptCert && keyInfo.isEmpty())
		{
			kp = extractKey(decryptCert);
		}
		else
		{
			keyInfo.copyTo(kp);
		}

		try
		{
			keyGenerator.loadKey(kp);
		}
		catch (CryptoException ce)
		{
			throw new AppException(ce);
		}
	}

	/**
	 * true selects the recipient key and false selects the signer key; a certificate is used only
	 * when the matching blob is empty.
	 */
	private void prepareKey(boolean isDecrypting)
	{
		boolean hasSignerCert = (signerCert != null);
		boolean hasRecipientCert = (recipientCert != null);

		if( isDecrypting && recipientInfo.isEmpty() && !hasRecipientCert )
		{
			throw new AppException(102, "No RecipientKey specified.");
		}

		if( !isDecrypting && signerInfo.isEmpty() && !hasSignerCert )
		{
			throw new AppException(102, "No SignerKey specified.");
		}

		RsaParams kp = new RsaParams();

		if( isDecrypting )
		{
			if( hasRecipientCert && recipientInfo.isEmpty())
			{
				kp = extractKey(recipientCert);
			}
			else
			{
				recipientInfo.copyTo(kp);
			}
		}
		else
		{
			if( hasSignerCert && signerInfo.isEmpty())
			{
				kp = extractKey(signerCert);
			}
			else
			{
				signerInfo.copyTo(kp);
			}
		}

		try
		{
			keyGenerator.loadKey(kp);
		}
		catch (CryptoException ce)
		{
			throw new AppException(ce);
		}
	}

	private void prepareHashing()
	{
		// Any input source causes a fresh digest that overwrites hashData; only with no input does
		// a supplied hashData get used.
		if( inputFileName.length() > 0 || inputBuffer.length() > 0 || inputStream != null )
		{
			hashInputStream(hashData);

			// Replaces the raw digest with its encoded text form.
			if( hashing )
			{
				StringEditor t = new StringEditor();
				CryptoHelper.encode(hashData.getBytes(), hashData.length(), t );
				hashData.copyFrom(t.getBytes(), t.length());
			}
		}
		else if( hashData.length() <= 0 )
		{
			throw new AppException(113, "Input data or HashValue must be specified.");
		}
	}

	private RsaParams extractKey(CertEntry cert)
	{
		try
		{
			// Any failure while decoding or padding is reported as error 121.
			RsaParams kp = (RsaParams)KeyBlobCodec.decode(cert);
			encodeKeyParams(kp);
			return kp;
		}
		catch( Exception e )
		{
			throw new AppException(121, "The specified certificate is not suitable for this operation.");
		}
	}

	// Digest the whole input into the given buffer.
	private void hashInputStream(StringEditor hash)
	{
		// The digest is built from the whole input in chunks of 0x40000 bytes (262144 bytes),
		// updating progress after each read.
		String v = CryptoHelper.hashAlgorithmName(hashAlgorithm);
		int bytesRead = 0;
		byte[] data = new byte[0x40000];

		// Hashing writes nothing, so no output file is opened here.
		String outName = outputFileName.getText();
		// Clearing the name makes openStreams skip the overwrite check and the file creation. When
		// no caller output stream is set, an in-memory stream is opened instead and closeStreams
		// copies its empty contents into outputBytes. A caller output stream is still closed here
		// when CloseOutputStreamAfterProcessing is true.
		outputFileName.clear();
		try
		{
			openStreams();
		}
		finally
		{
			// The name is restored even if openStreams throws.
			outputFileName.setText(outName);
		}

		try
		{
			Digest kv = CryptoHelper.createDigest(v);

			do
			{
				// read returns -1 at end of stream; the loop also stops on a zero-length read.
				bytesRead = inputStream.read(data);

				if( bytesRead > 0 )
				{
					CryptoHelper.updateDigest(kv, data, bytesRead, false, hash);
				}

				updateProgress(bytesRead);
			}
			while( bytesRead > 0 );

			// Final update completes the digest.
			CryptoHelper.updateDigest(kv, Base64.EMPTY, 0, true, hash);
		}
		catch (IOException ioe)
		{
			throw new AppException(104, "An I/O exception has occurred: " + AppException.messageOf(ioe));
		}
		catch ( CryptoException ce )
		{
			// Digest failures map to code 106 here, while the other operations wrap
			// CryptoException directly.
			throw new AppException(106, AppException.messageOf(ce));
		}
		finally
		{
			closeStreams();
		}
	}

	private void decryptHash()
	{
		String v = CryptoHelper.hashAlgorithmName(hashAlgorithm);

		loadDecryptionKey();
		plainData.clear();

		try
		{
			// With hashing on, the digest is decoded, signed, and the signature is encoded into
			// plainData.
			if( hashing )
			{
				StringEditor encodedHash = new StringEditor();
				StringEditor hashed = new StringEditor();
				CryptoHelper.decode(hashData.getText(), encodedHash);
				hashed.setBytes(keyGenerator.sign(encodedHash.getBytes(), v));
				CryptoHelper.encode(hashed.getBytes(), hashed.length(), plainData);
			}
			else
			{
				plainData.setBytes(keyGenerator.sign(hashData.getBytes(), v));
			}
		}
		catch ( CryptoException ce )
		{
			throw new AppException(ce);
		}
	}

	private boolean verifySignature()
	{
		String v = CryptoHelper.hashAlgorithmName(hashAlgorithm);
		StringEditor hash = new StringEditor();
		StringEditor val = new StringEditor();

		prepareKey(false);

		// With hashing on, both the signature and the digest are decoded from text before
		// comparison.
		if( hashing )
		{
			CryptoHelper.decode(plainData.getText(), val);
			CryptoHelper.decode(hashData.getText(), hash);
		}
		else
		{
			hash.copyFrom(hashData.getBytes(), hashData.length());
			val.copyFrom(plainData.getBytes(), plainData.length());
		}

		try
		{
			return keyGenerator.verify(hash.getBytes(), v, val.getBytes());
		}
		catch ( CryptoException ce )
		{
			throw new AppException(ce);
		}
	}

	// Input
	private void openStreams()
	{
		// Progress counters restart for each operation.
		bytesDone = 0;
		bytesTotal = 0;

		// The overwrite check applies only when output will go to a named file.
		if( outputStream == null && outputFileName.length() > 0 )
		{
			if( !overwrite && CryptoHelper.fileExists(outputFileName.getText()) )
			{
				throw new AppException(111, "OutputFile already exists and Overwrite is False.");
			}
		}

		ownsOutputStream = false;
		ownsInputStream = false;

		// Input priority is the caller stream, then the named file, then inputBuffer; an empty
		// buffer yields zero bytes.
		if( inputStream == null )
		{
			ownsInputStream = true;
			if( inputFileName.length() > 0 )
			{
				try
				{
					inputStream = new FileInputStream( inputFileName.getText() );
				}
				catch( FileNotFoundException fnf )
				{
					throw new AppException(305, "An I/O exception has occurred: " + AppException.messageOf(fnf) );
				}
			}
			else
			{
				inputStream = new ByteArrayInputStream(inputBuffer.getBytes());
			}
		}
		else
		{
			// A caller stream is closed afterwards only when CloseInputStreamAfterProcessing is
			// true.
			ownsInputStream = closeInputAfterProcessing;
		}

		try
		{
			// For ByteArrayInputStream this is the exact remaining length; for other streams it is
			// only an estimate.
			bytesTotal = inputStream.available();
		}
		catch( IOException ioe )
		{
			bytesTotal = -1;
		}

		// Output priority is the caller stream, then the named file, then an in-memory stream.
		if( outputStream == null )
		{
			ownsOutputStream = true;

			if( outputFileName.length() > 0 )
			{
				try
				{
					outputStream = new FileOutputStream( outputFileName.getText());
				}
				catch( java.io.FileNotFoundException fnf )
				{
					throw new AppException(306, "An I/O exception has occurred: " + AppException.messageOf(fnf) );
				}
			}
			else
			{
				outputStream = new ByteArrayOutputStream();
			}
		}
		else
		{
			ownsOutputStream = closeOutputAfterProcessing;
		}
	}

	private void closeStreams()
	{
		try
		{
			// Nulling an owned stream makes the next openStreams reopen from the file or buffer; a
			// stream not owned stays set for later calls.
			if( ownsInputStream && inputStream != null )
			{
				inputStream.close();
				inputStream = null;
			}

			if( ownsOutputStream && outputStream != null )
			{
				if( outputStream instanceof ByteArrayOutputStream )
				{
					outputBytes.setBytes(((ByteArrayOutputStream)outputStream).toByteArray());
				}

				outputStream.close();
				outputStream = null;
			}
		}
		catch( IOException ioe )
		{
			// Any close or write-back failure is reported as error 304.
			throw new AppException(304, "Error writing data." );
		}
	}

	/**
	 * Reads until a read returns zero or -1, appending each chunk to the given buffer.
	 */
	private void readInputStream(StringEditor btsRead) throws IOException
	{
		int numBytesRead = 0;
		byte[] data = new byte[0x40000];

		do
		{
			numBytesRead = inputStream.read(data);
			if( numBytesRead > 0 )
			{
				btsRead.appendBytes(data, numBytesRead);
			}
		}
		while(numBytesRead > 0);
	}

	// Key pair
	private int getKeySize()
	{
		return keyGenerator.getKeySize();
	}

	// Set the size of the key pair to be generated
	private void applyKeySize(int size)
	{
		keyInfo.setBlockSize(size);
		keyGenerator.setKeySize(size);
	}

	/**
	 * Pads every non-null key component to keySize through CryptoHelper.padToKeySize and stores a
	 * copy.
	 */
	private void encodeKeyParams(RsaParams k)
	{
		if( k.primeQ != null )
			k.primeQ = Base64.copyOf(CryptoHelper.padToKeySize(k.primeQ, keySize));
		if( k.crtCoeff != null )
			k.crtCoeff = Base64.copyOf(CryptoHelper.padToKeySize(k.crtCoeff, keySize));
		if( k.expDQ != null )
			k.expDQ = Base64.copyOf(CryptoHelper.padToKeySize(k.expDQ, keySize));
		if( k.publicExponent != null )
			k.publicExponent = Base64.copyOf(CryptoHelper.padToKeySize(k.publicExponent, keySize));
		if( k.modulus != null )
			k.modulus = Base64.copyOf(CryptoHelper.padToKeySize(k.modulus, keySize));
		if( k.privateExponent != null )
			k.privateExponent = Base64.copyOf(CryptoHelper.padToKeySize(k.privateExponent, keySize));
		if( k.primeP != null )
			k.primeP = Base64.copyOf(CryptoHelper.padToKeySize(k.primeP, keySize));
		if( k.expDP != null )
			k.expDP = Base64.copyOf(CryptoHelper.padToKeySize(k.expDP, keySize));
	}

	/**
	 * Example: bytesTotal 1000 and a running bytesDone of 250 give 25; with an unknown total the
	 * percentage is -1, and values over 100 are capped.
	 */
	public void updateProgress(long btsRead)
	{
		if( btsRead <= 0 )
			return;

		bytesDone += btsRead;

		int percentProgress = -1;

		if( bytesTotal > 0 )
		{
			// The multiplication is done in long arithmetic before the division, so large byte
			// counts keep their precision.
			percentProgress = (int)(bytesDone * 100 / bytesTotal);
			if( percentProgress > 100 )
				percentProgress = 100;
		}

		notifyProgress( bytesDone, percentProgress );
	}

	/**
	 * Release status notifications to the client application
	 */
	@Override
	public void onStatus(int code, String description)
	{
		// Status messages are dropped when there is no listener.
		if( listener != null )
		{
			listener.onMessage(code, description);
		}
	}

	public void notifyProgress( long totalBytesProcessed, int percentProgress )
	{
		if( listener != null )
		{
			// Receives the running byte count and either a percentage or -1.
			listener.onProgress(totalBytesProcessed, percentProgress);
		}
	}
}
