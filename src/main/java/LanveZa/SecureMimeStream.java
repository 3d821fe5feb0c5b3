/*
 * Unwraps an incoming S/MIME body layer by layer, decrypting, decompressing and verifying as each
 * layer's header calls for, and writes the remaining content to an output stream. processStream
 * reads the input and pushes each chunk down a chain of handlers, decryptChunk, decompressChunk,
 * verifyChunk and writeOutput, where a MimeDecrypter, MimeDecompressor or MimeVerifier, once
 * created, sits between two steps and hands its output back to the next handler. Compression is
 * handled either before the signature layer or inside it, depending on where the compressed header
 * is found, and signFirst records which. All handlers share currentContentType, which holds the
 * header of the layer being read, and the done flags that mark which layer headers have been
 * stripped.
 */
package LanveZa;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * General use class to decrypt, decompress and verify MIME attachments.
 */
class SecureMimeStream
	extends CallbackBase
	implements MimeLayerHandler
{
	private boolean       detectLayers          = false;
	private int           digestType            = 0;
	private boolean       compress              = false;
	private boolean       signFirst             = false;
	private boolean       attachmentOption      = true;
	private boolean       encrypt               = false;
	/**
	 * Each done flag turns true once stripMimeHeaders has found the end of the matching layer's
	 * header; until then that layer's data is gathered as header text.
	 */
	private boolean       decompressDone        = false;
	private boolean       decryptDone           = false;
	private boolean       signatureDone        = false;
	private boolean       headerDone           = false;
	private boolean       layerCheck            = true;
	private boolean       needOutputSetup     = false;
	private boolean       encryptionExpected      = false;
	private boolean       signatureExpected          = false;
	/**
	 * True once a signature layer is known or assumed; it makes decompressChunk create a verifier
	 * and turns off the unsigned digest in writeOutput.
	 */
	private boolean       headerSaved        = false;
	private byte[]        digest                = new byte[0];
	private String        savedContentType      = "";
	/**
	 * Holds the header text of the layer being read; while a header spans several chunks, the
	 * partial text collects here.
	 */
	private String        currentContentType     = "";
	private String        mimeFileName        = "";
	private String        encryptedContentType    = "";
	private String        mimeHash                   = "";
	private String        fileName      = "";
	private String        privateKeyAlias           = "";
	private String        keyPassword        = "";
	private String        mimeDigestValue     = "";
	private String        signedContentType    = "";
	private String        mimeSignatureType = "";
	private boolean       dumpFiles             = false;
	private OutputStream  outputStream                  = null;
	private CertEntry     keyStore               = null;
	private Vector        keyStores                  = null;
	private CertEntry     signerStore              = null;
	private Vector         signerStores            = null;
	private HashAlgorithm         hashAlgorithm                    = null;
	private MimeDecrypter          decrypter                   = null;
	private MimeDecompressor          decompressor                   = null;
	private MimeVerifier        verifier                    = null;
	/**
	 * The base64 choice is made once, from the header seen on the first writeOutput call.
	 */
	private boolean       base64FirstRead       = true;
	private Base64Encoder obase64Decoder           = null;
	private boolean       verifyOption          = false;
	private ContentListener   m_context = null;
	SecureMimeStream(ContentListener context, Object controlCallbackInstance, OutputStream os){
		this(context, controlCallbackInstance, os, false, false, false);
	}
	SecureMimeStream(ContentListener context, Object controlCallbackInstance, OutputStream os, boolean detectLayersParam, boolean encryptionExpectedParam, boolean signatureExpectedParam){
		super(controlCallbackInstance);
		m_context = context;
		outputStream   = os;
		detectLayers        = detectLayersParam;
		encryptionExpected  = encryptionExpectedParam;
		signatureExpected   = signatureExpectedParam;
	}
	/**
	 * Specify the KeyStore used to decrypt MIME documents.
	 */
	public void setDecryptKeyStore(CertEntry value){
		keyStore = value;
	}
	/**
	 * Specify the certificate that is passed to the decrypter.
	 */
	public void setVerifyKeyStore(CertEntry value){
		signerStore = value;
	}
	/**
	 * Used to force the on the fly decryptor to be used.
	 */
	public void setEncrypted(boolean value){
		this.encrypt = value;
	}
	public String getHashResult(){
		return mimeHash;
	}
	public String getContentType(){
		return currentContentType;
	}
	public void setLayerCheck(boolean value){
		this.layerCheck = value;
	}
	public void setPrivateKeyAlias(String value){
		this.privateKeyAlias = value;
	}
	public void setKeyPassword(String value){
		this.keyPassword = value;
	}
	public String getSignatureInfo(){
		return this.mimeSignatureType;
	}
	/**
	 * If setSignatureFound(true) is called before processStream(), processStream()
	 * will not attempt to find an S/MIME signature.  It will act as if it had been 
	 * found. 
	 */
	public void setSignatureFound(boolean value){
		// Setting this true makes decompressChunk create a verifier whatever the content type, and
		// makes verifyChunk strip a MIME header first.
		this.headerSaved = value;
	}
	public CertEntry getSignerKeyStore(){
		return verifier != null ? verifier.getSignerCertificate() : null;
	}
	public void setCertificates(Vector value){
		// Also passed to a verifier that already exists; a verifier created later receives
		// keyStores in its constructor.
		keyStores = value;
		if (verifier != null){
			verifier.setCertificates(value);
		}
	}
	/**
	 * This will be null if a signature has not be found.
	 */
	public Vector getSigners(){
		return signerStores;
	}
	public void processStream(String contentType, InputStream inputStream){
		currentContentType = contentType;
		// Detect the used MIME encryption based on the original MIME header.
		if (encrypt || (detectLayers && currentContentType.toLowerCase().indexOf("application/pkcs7-mime") != -1 && currentContentType.toLowerCase().indexOf("enveloped-data") != -1)){
			encryptedContentType = currentContentType;
			encrypt = true;
			decrypter = new MimeDecrypter(m_context, this, keyStore, privateKeyAlias, keyPassword);
			if (signerStore != null) decrypter.setCertificate(signerStore);
			currentContentType = "";
			initDigest();
		}
		else if (encryptionExpected){
			// With encryptionExpected set, an unencrypted body fails with error 773 before any
			// data is read.
			throw new ArchiveException(773, "Encryption was expected, and an unencrypted message was received.");
		}
		int bytesRead = 0;
		byte[] buffer = new byte[262144];
		try{
			debugDump(".input", "Input Headers:\r\n" + currentContentType + "\r\n\r\nInput Content:\r\n");
			// Input is read in 256 KiB chunks, and a read returning 0 ends the loop as well; each
			// chunk goes to the decrypter if one exists, otherwise straight into decryptChunk.
			while((bytesRead = inputStream.read(buffer)) > 0){
				appendDebugFile(".input", buffer, 0, bytesRead);
				if (decrypter != null){
					decrypter.write(buffer, 0, bytesRead);
				}
				else decryptChunk(buffer, 0, bytesRead);
				processEvents(0);
			}
			// Wrap-up runs in pipeline order because each finish or flush can push remaining data
			// into the next layer: decrypter, then a decompressor that runs before verification,
			// then the verifier, then a decompressor inside the signature.
			if (decrypter != null){
				decrypter.finish();
				mimeHash = decrypter.getResult();
			}
			// Flush the decompressor when it runs before verification.
			if (!signFirst && decompressor != null){
				decompressor.flush();
			}
			//Passing control to Verify object to wrap up.
			if (verifier != null){
				verifier.finish();
				mimeDigestValue = verifier.getDigestValue();
				signerStores = verifier.getSigners();
				digest = verifier.getDigest();
				mimeSignatureType = verifier.getSignatureType();
			}
			if (signFirst && decompressor != null){
				decompressor.flush();
			}
			// The local digest is finished only when no signature layer was found; otherwise
			// digest holds the value taken from the verifier.
			if (headerSaved == false){
				finishDigest();
			}
			endProcessing();
			// Flush the output.
			if (outputStream != null){
				try{
					outputStream.flush();
				}
				catch(IOException ioe){
					throw new ArchiveException(304, "Error writing data (" + ArchiveException.describeDetailed(ioe, true) + ").");
				}
			}
		}
		catch(IOException ioe){
			throw new ArchiveException(ioe);
		}
	}
	/**
	 * Accepts the decrypted content from the MimeDecrypter class and passes
	 * it to the next level (decompress).
	 */
	public void decryptChunk(byte[] buffer, int offset, int size){
		if (decrypter != null){
			appendDebugFile(".decrypt", buffer, offset, size);
		}
		// On the first decrypted data the inner MIME header is split off; while that header is
		// still incomplete the chunk yields nothing and the method returns.
		if (encrypt && !decryptDone && layerCheck){
			buffer = stripMimeHeaders(buffer, offset, size);
			offset = 0;
			size = buffer.length;
			if (!decryptDone){
				return;
			}
		}
		// Check if the data to follow is compressed.
		if (decompressor == null && verifier == null){
			if (currentContentType.toLowerCase().indexOf("application/pkcs7-mime") != -1 && currentContentType.toLowerCase().indexOf("compressed-data") != -1){
				savedContentType = currentContentType;
				compress = true;
				signFirst = false;
				decompressor = new MimeDecompressor(this, currentContentType, signFirst);
				currentContentType = "";
				initDigest();
			}
		}
		if (!signFirst && decompressor != null){
			decompressor.write(buffer, offset, size);
		}
		else{
			decompressChunk(buffer, offset, size);
		}
	}
	
	/**
	 * Accepts the decompressed content from the MimeDecompressor class and passes
	 * it to the next level (verify or save).
	 */
	public void decompressChunk(byte[] buffer, int offset, int size){
		if (!signFirst && decompressor != null){
			appendDebugFile(".decompress", buffer, offset, size);
		}
		// Same header split as in decryptChunk, for the first data out of a decompressor that runs
		// before verification.
		if (compress && !signFirst && !decompressDone && layerCheck){
			buffer = stripMimeHeaders(buffer, offset, size);
			offset = 0;
			size = buffer.length;
			if (!decompressDone){
				return;
			}
		}
		// A verifier is created once, when a signature was flagged or, with layer detection on,
		// when the header shows multipart/signed or signed-data; if neither holds and
		// signatureExpected is set, error 773 is thrown.
		if (verifier == null){
			// Check if the data is signed.
			if (headerSaved || (detectLayers && (currentContentType.toLowerCase().indexOf("multipart/signed") != -1 || currentContentType.toLowerCase().indexOf("signed-data") != -1))){
				signedContentType = currentContentType;
				headerSaved = true;
				verifier = new MimeVerifier(m_context, this, keyStores, currentContentType);
				verifier.setVerifyOption(verifyOption);
				currentContentType = "";
			}
			else if (signatureExpected){
				throw new ArchiveException(773, "A signature was expected and not provided.");
			}
		}
		if(verifier != null){
			verifier.write(buffer, offset, size);
		}
		else{
			verifyChunk(buffer, offset, size);
		}
	}

	/**
	 * Accepts the verified content from the MimeVerifier class and passes
	 * it to the next level (decompress or output stream).
	 */
	public void verifyChunk(byte[] buffer, int offset, int size){
		if (verifier != null){
			appendDebugFile(".verify", buffer, offset, size);
		}
		// Splits off the header of the signed content so the check below can see whether it is
		// compressed.
		if (headerSaved && !signatureDone && layerCheck){
			buffer = stripMimeHeaders(buffer, offset, size);
			offset = 0;
			size = buffer.length;
			// Return if this was just a MIME header
			if (!signatureDone){
				return;
			}
		}
		// Check if the verified data is compressed.
		if(decompressor == null && verifier != null){
			if(currentContentType.toLowerCase().indexOf("application/pkcs7-mime") != -1 && currentContentType.toLowerCase().indexOf("compressed-data") != -1){
				savedContentType = currentContentType;
				compress = true;
				signFirst = true;
				decompressor = new MimeDecompressor(this, currentContentType, signFirst);
				currentContentType = "";
				initDigest();
			}
		}
		if (signFirst && decompressor != null){
			decompressor.write(buffer, offset, size);
		}
		else{
			writeOutput(buffer, offset, size);
		}
	}

	/**
	 * Accepts the final content, updates the digest, decodes base64 content
	 * if needed and writes it to the output stream.
	 */
	public void writeOutput(byte[] buffer, int offset, int size){
		if (signFirst && decompressor != null){
			appendDebugFile(".decompress", buffer, offset, size);
		}
		// Strips the header of content coming out of a decompressor inside the signature; the flag
		// checked is decompressDone, which stripMimeHeaders sets in its last branch.
		if (signFirst && !decompressDone && layerCheck){
			buffer = stripMimeHeaders(buffer, offset, size);
			offset = 0;
			size = buffer.length;
			if (!decompressDone){
				return;
			}
		}
		// If a signature was not found and a digest specified, write the header and then the content out.
		if (headerSaved == false && digestType != 0){
			if (headerDone == false){
				updateDigest(Base64.toBytes(currentContentType + "\r\n" + "\r\n", "ISO-8859-1"));
				headerDone = true;
			}
			buffer = Base64.copyRange(buffer, offset, size);
			offset = 0;
			size = buffer.length;
			updateDigestRange(buffer, offset, size);
		}
		// Decode base64 content if the header says so.
		if (base64FirstRead == true){
			if (currentContentType.toLowerCase().indexOf("content-transfer-encoding") != -1 && currentContentType.toLowerCase().indexOf("base64") != -1){
				obase64Decoder = new Base64Encoder();
			}
			base64FirstRead = false;
		}
		if (obase64Decoder != null){
			buffer = obase64Decoder.decode(buffer, offset, size);
			offset = 0;
			size = buffer.length;
		}
		if (needOutputSetup){
			// Wrap the output object with an attachment stream.
			needOutputSetup = false;
			outputStream = new AttachmentOutputStream(fileName, currentContentType, attachmentOption, mimeFileName, outputStream, m_context);
		}
		try{
			outputStream.write(buffer, offset, size);
		}
		catch(IOException ioe){
			throw new ArchiveException(304, "Error writing data (" + ArchiveException.describeDetailed(ioe, true) + ").");
		}
	}
	/**
	 * Initialized the hash algorithm used in the last layer.
	 */
	private void initDigest()
		throws ArchiveException{
		try{
			// digestType picks the algorithm: 1 sha1, 2 md5 unless disabled, 3 sha-224, 4 sha-256,
			// 5 sha-384, 6 sha-512; any other value leaves hashAlgorithm as it was, and a null
			// algorithm turns every digest step into a no-op.
			if (digestType == 2 && !Ascii.md5Disabled){
				hashAlgorithm = HashAlgorithm.create("md5");
			}
			if (digestType == 1){
				hashAlgorithm = HashAlgorithm.create("sha1");
			}

			if (digestType == 4){
				hashAlgorithm = HashAlgorithm.create("sha-256");
			}

			if (digestType == 5){
				hashAlgorithm = HashAlgorithm.create("sha-384");
			}

			if (digestType == 6){
				hashAlgorithm = HashAlgorithm.create("sha-512");
			}

			if (digestType == 3){
				hashAlgorithm = HashAlgorithm.create("sha-224");
			}

			if (hashAlgorithm != null){
				hashAlgorithm.init();
			}
		}
		catch(Exception e){
			throw new ArchiveException(220, "Unknown crypto error: " + ArchiveException.describe(e));
		}
	}
	private void updateDigest(byte[] buffer)
		throws ArchiveException{
			if (hashAlgorithm != null){
				hashAlgorithm.update(buffer, 0, buffer.length);
			}
	}
	private void updateDigestRange(byte[] buffer, int offset, int size)
		throws ArchiveException{
			if (hashAlgorithm != null){
				hashAlgorithm.update(buffer, offset, size);
			}
	}
	private void finishDigest()
		throws ArchiveException{
			if (hashAlgorithm != null){
				digest = hashAlgorithm.digest();
			}
	}
	/**
	 * Bytes all below 0x80 are read as ISO-8859-1; otherwise the single-argument toText result is
	 * kept only if converting it back gives the same bytes, with ISO-8859-1 as the fallback since
	 * it maps every byte to one character.
	 */
	private String decodeHeaderText(byte[] fileNameBuffer){
		// If it looks like UTF-8 it probably is (US-Ascii has very few rules).
		boolean ascii = true;
		for(int x = 0; x < fileNameBuffer.length; x++){
			if ((fileNameBuffer[x] & 0x80) != 0){
				ascii = false;
				break;
			}
		}
		if (ascii == false){
			String temp = Base64.toText(fileNameBuffer);
			if (java.util.Arrays.equals(fileNameBuffer, Base64.toBytes(temp))){
				return temp;
			}
		}
		return Base64.toText(fileNameBuffer, "ISO-8859-1");
	}
	/**
	 * Prepends the header text gathered so far to the new bytes and looks for the blank line
	 * ending the header; if found, the header becomes currentContentType, the bytes after it are
	 * returned and the next open layer flag is set, otherwise everything is kept as header text
	 * and an empty array is returned.
	 */
	private byte[] stripMimeHeaders(byte[] buffer, int offset, int size){
		ByteQueue tempStream = new ByteQueue();
		tempStream.append(Base64.toBytes(currentContentType, "ISO-8859-1"));
		tempStream.append(buffer, offset, offset + size);
		int mimeHeaderEnd = tempStream.indexOf(Ascii.blankLine);
		byte[] returnData = new byte[0];
		// A blank line at offset 0 is not taken as the header end.
		if (mimeHeaderEnd > 0){
			currentContentType = decodeHeaderText(tempStream.copyRange(0, mimeHeaderEnd));
			// The +4 skips the separator itself, which the code counts as four bytes.
			returnData = tempStream.copyRange(mimeHeaderEnd + 4, tempStream.size());
			// Flags are tried in pipeline order, so each call completes the outermost layer whose
			// header is still open; the last branch serves the decompressor inside a signature.
			if (encrypt && !decryptDone){
				decryptDone = true;
			}
			else if (compress && !signFirst && !decompressDone){
				decompressDone = true;
			}
			else if (headerSaved && !signatureDone){
				signatureDone = true;
			}
			else{
				decompressDone = true;
			}
		}
		else{
			currentContentType = Base64.toText(tempStream.toByteArray(), "ISO-8859-1");
		}
		return returnData;
	}
	private void debugDump(String fileExtension, String temp){
		if (dumpFiles == true && mimeFileName.length() > 0){
			byte[] dumpData = Base64.toBytes(temp);
			appendDebugFile(fileExtension, dumpData, 0, dumpData.length);
		}
	}
	/**
	 * Appends to a file named after mimeFileName plus the layer extension, only when dumping is on
	 * and a name is set; any exception while writing is swallowed so dumping does not interrupt
	 * processing.
	 */
	private void appendDebugFile(String fileExtension, byte[] buffer, int offset, int size){
		if (dumpFiles == true && mimeFileName.length() > 0){
			FileOutputStream fs = null;
			try{
				fs = new FileOutputStream(mimeFileName + fileExtension, true);
				fs.write(buffer, offset, size);
				fs.flush();
				fs.close();
				fs = null;
			}
			catch(Exception e){
			}
			finally{
				if (fs != null){
					try{
						fs.close();
					}
					catch(Exception e){
					}
					fs = null;
				}
			}
		}
	}
	/**
	 * Checks at most the first 5000 bytes from offset; a byte passes if it is space, CR, LF, tab
	 * or between '+' and 'z'. Java bytes are signed, so any byte of 0x80 or more is negative and
	 * fails, as do '!' and '~'; for example "a=b\r\n" passes.
	 */
	public static boolean isTextContent(byte[] buffer, int offset, int size)
		throws ArchiveException{
		int firstBytes = 5000;
		if (size < 5000){
			firstBytes = size;
		}
		// Only look at the first 5000 bytes.
		for(int x = offset; x < offset + firstBytes; x++){
			if (((buffer[x] < '+' && buffer[x] != ' ' && buffer[x] != '\r' && buffer[x] != '\n' && buffer[x] != '\t') || buffer[x] > 'z')){
				return false;
			}
		}
		return true;
	}
}
