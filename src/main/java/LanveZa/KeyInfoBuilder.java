/*
 * Reads the KeyInfo element of an XML signature into editable text fields and writes those fields
 * back out as a KeyInfo element. parseKeyInfo feeds the XML to an XmlParserFacade, copies the Id,
 * KeyName, RetrievalMethod, X509Data, KeyValue and transform parts into the fields, and can load
 * key material into a CertEntry. writeKeyInfo builds the element from the same fields, or emits
 * cachedKeyInfo verbatim when that is set. reset empties every field so one instance can be reused
 * between parse and write cycles.
 */
package LanveZa;

/**
 * Handles parsing and building of the KeyInfo element.
 */
class KeyInfoBuilder
	extends XmlSignatureBase
{
	/**
	 * Each editor holds one part of the element; an empty editor means the part is absent, and
	 * writeKeyInfo leaves it out.
	 */
	public StringEditor      keyInfoId        = new StringEditor(); 
	public StringEditor      keyName          = new StringEditor(); 
	public StringEditor      keyValue         = new StringEditor(); 
	/**
	 * After parsing this holds the whole X509Data element with its tags, so writeKeyInfo appends
	 * it as is, whereas keyValue holds only the inner content and is wrapped on output.
	 */
	public StringEditor      x509Data        = new StringEditor();
	public StringEditor      retrievalType    = new StringEditor();
	public StringEditor      retrievalUri     = new StringEditor();
	public StringEditor      transforms       = new StringEditor();
	/**
	 * When non-empty, writeKeyInfo writes this text instead of building the element from the other
	 * fields.
	 */
	public StringEditor      cachedKeyInfo    = new StringEditor();
	public StringEditor      extraContent     = new StringEditor();
	/**
	 * Set true only after certificate bytes were stored in a CertEntry; reset and both failure
	 * paths set it false.
	 */
	public boolean certificateParsed;
	/**
	 * Creates an empty KeyInfo.
	 */
	public KeyInfoBuilder(){
		reset();
	}
	/**
	 * Clears the current KeyInfo and prepares the object to be used again.
	 */
	@Override
	public void reset(){
		keyInfoId .clear();
		keyName  .clear();
		keyValue .clear();
		x509Data .clear();
		retrievalType  .clear();
		retrievalUri .clear();
		transforms .clear();
		cachedKeyInfo .clear();
		extraContent .clear();
		certificateParsed = false;
	}
	/**
	 * Parses a KeyInfo element.
	 */
	public void parseKeyInfo(ErrorReporter errorListener, XmlParserFacade xmlReader, String prefix, String basePath, CertEntry certStore, boolean certRequired)
	{
		log("Start parse KeyInfo element:");
		log(prefix);
		log("\r\n");
		// DOM building is switched on before the text is fed and finished, because every lookup
		// below queries the parsed document by path.
		xmlReader.setDomBuilding(true);
		xmlReader.input(prefix); xmlReader.finish();
		// Parse the KeyInfo element.
		if (xmlReader.hasFeature(formatPair("{0}{1}", basePath, "/KeyInfo/PGPData"))){
			throw new ArchiveException(602, "PGPData format is not supported.");
		}
		readAttribute(xmlReader, formatPair("{0}{1}", basePath, "/KeyInfo"), "Id", this.keyInfoId);
		readText(xmlReader, formatPair("{0}{1}", basePath, "/KeyInfo/KeyName"), this.keyName);
		readAttribute(xmlReader, formatPair("{0}{1}", basePath, "/KeyInfo/RetrievalMethod"), "URI", this.retrievalUri);
		readAttribute(xmlReader, formatPair("{0}{1}", basePath, "/KeyInfo/RetrievalMethod"), "Type", this.retrievalType);
		readXml(xmlReader, formatPair("{0}{1}", basePath, "/KeyInfo/X509Data"), this.x509Data);
		readXml(xmlReader, formatPair("{0}{1}", basePath, "/KeyInfo/KeyValue"), keyValue);
		// Wraps the gathered X509Data content in its own element so the field can be written back
		// unchanged later.
		if (this.x509Data.length() > 0){
			this.x509Data.setText(format("<X509Data>{0}</X509Data>", this.x509Data.getText()));
		}
		// Stays -1 when there is no Transforms element, which makes the loop below run zero times.
		int transformCount = -1;
		if (xmlReader.hasFeature(formatPair("{0}{1}", basePath, "/KeyInfo/RetrievalMethod/Transforms"))){
			xmlReader.setDocumentUri(formatPair("{0}{1}", basePath, "/KeyInfo/RetrievalMethod/Transforms"));
			transformCount = xmlReader.getNodeCount();
		}
		StringEditor xpath = new StringEditor();
		xpath.setText(formatPair("{0}{1}", basePath, "/KeyInfo/RetrievalMethod/Transforms"));
		// Remembered so each pass can cut the path back to the Transforms base before adding the
		// next index.
		int iPathLen = xpath.length();			
		for(int x = 0; x < transformCount; x++){
			xpath.setLength(iPathLen);
			// Indexes are one-based: with basePath "/Signature", the first pass addresses
			// "/Signature/KeyInfo/RetrievalMethod/Transforms/[1]".
			xpath.append(formatNumber("/[{0}]", x + 1));	
			xmlReader.setDocumentUri(xpath.getText());
			String xformName = xmlReader.resolveAttribute("Algorithm");
			StringEditor   xformUri = new StringEditor(); 
			// The Algorithm attribute is passed through mapTransform and the result joined to
			// transforms with commas, so two transforms mapped to a and b give "a,b".
			mapTransform(xformName, xformUri);
			if (transforms.length() > 0){
				transforms.append(",");
			}
			transforms.append(xformUri.getText());
		}
		// If a certificate object was provided, fill it.
		if (certStore != null){
			// If a certificate is to be parsed make sure X509Data and/or keyValue are available.
			if (this.x509Data.length() <= 0 && keyValue.length() <= 0){
				// No certificate found.
				if (certRequired){
					if (errorListener != null){
						errorListener.reportError(610, "Failed to parse certificate: KeyInfo does not contain X509Data or KeyValue.");
					}
					certificateParsed = false;
					return;
				}
			}
			else{
				StringEditor certString = new StringEditor();
				// Build the certificate.
				if (this.x509Data.length() > 0){
					certString.append(this.x509Data.getText());
				}
				else{
					certString.append(keyValue.getText());
				}
				try{
					// A failure while converting the text or filling certStore is reported as
					// error 610 through the optional listener instead of being thrown.
					byte[] certBytes = Base64.toBytes(certString.getText());
					certStore.setStoreBytes(certBytes);
					certStore.setStoreType(17);
					certStore.setSubject("*");
				}
				catch(Exception e){
					if (errorListener != null){
						errorListener.reportError(610, "Failed to parse certificate: " + ArchiveException.describe(e));
					}
					certificateParsed = false;
					return;
				}
				certificateParsed = true;
			}
		}
	}
	/**
	 * Writes KeyInfo to the given buffer.  If cachedKeyInfo is set, the cached
	 * KeyInfo is copied instead.  The clearKeyInfo parameter
	 * resets the cache afterwards.
	 */
	public void writeKeyInfo(StringEditor writeTarget, boolean clearKeyInfo){
		// Support the use of temp KeyInfo by returning it from the cache.
		if (cachedKeyInfo.length() > 0){
			writeTarget.append(cachedKeyInfo.getText());
			if (clearKeyInfo){
				cachedKeyInfo.clear();
			}
		}
		else{
			StringEditor beginTag   = new StringEditor();
			StringEditor endTag     = new StringEditor();
			StringEditor keyInfo    = new StringEditor();
			if (keyInfoId.length() > 0){
				keyInfo.append(formatPair("<KeyInfo xmlns=\"{0}\" Id=\"{1}\">", "http://www.w3.org/2000/09/xmldsig#", keyInfoId.getText()));
			}
			else{
				beginTag.append(format("<KeyInfo xmlns=\"{0}\">", "http://www.w3.org/2000/09/xmldsig#"));
			}
			if (keyName.length() > 0){
				keyInfo.append(format("<KeyName>{0}</KeyName>", keyName.getText()));
			}
			if (keyValue.length() > 0){
				keyInfo.append(format("<KeyValue>{0}</KeyValue>", keyValue.getText()));
			}
			// RetrievalMethod is written when any of its URI, Type or transforms is set, after
			// KeyName and KeyValue; without transforms it is closed as an empty element.
			if (retrievalUri.length() > 0 || retrievalType.length() > 0 || transforms.length() > 0){
				keyInfo.append("<RetrievalMethod");
				if (retrievalUri.length() > 0){
					keyInfo.append(format(" URI=\"{0}\"", retrievalUri.getText()));
				}
				if (retrievalType.length() > 0){
					keyInfo.append(format(" Type=\"{0}\"", retrievalType.getText()));
				}
				if (transforms.length() > 0){
					keyInfo.append(">");
					java.util.ArrayList<String> xforms = new java.util.ArrayList<String>();
					// Each stored name goes through mapTransform again on output; for transforms
					// "a,b" this yields two Transform elements inside one Transforms element.
					split(transforms.getText(), ",", xforms);
					if (xforms.size() > 0){
						keyInfo.append("<Transforms>");
						for(int x = 0; x < xforms.size(); x++){
							StringEditor xform = new StringEditor();
							mapTransform(xforms.get(x), xform);
							keyInfo.append(format("<Transform Algorithm=\"{0}\"></Transform>", xform.getText()));
						}
						keyInfo.append("</Transforms>");
					}
					keyInfo.append("</RetrievalMethod>");
				}
				else{
					keyInfo.append("/>");
				}
			}
			if (x509Data.length() > 0){
				keyInfo.append(x509Data.getText());
			}
			if (this.extraContent.length() > 0){
				keyInfo.append(this.extraContent.getText());
			}
			endTag.append("</KeyInfo>");
			// Nothing is written when no body text was collected, so a KeyInfo with every field
			// empty produces no output.
			if (keyInfo.length() > 0){
				writeTarget.append(beginTag.getText());
				writeTarget.append(keyInfo.getText());
				writeTarget.append(endTag.getText());
			}
		}
	}
}
