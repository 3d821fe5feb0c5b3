package LanveZa;

import java.util.Vector;

/** Component that builds SOAP requests, sends them and parses the replies. */

public class SoapRequest extends HttpComponent
{
    public SoapRequest (Object oOwner, Object oJCEProvider)
    {
        super (oOwner, oJCEProvider);
        if (oOwner instanceof SoapListener)
        {
            listener = (SoapListener) oOwner;
        }

        setTimeout(0L);

        // Create document component.
        document = new SoapDocument (null, oJCEProvider);

        try
        {
            // Auto trim and remove empty whitespace.
            document.setAutoTrim(true);
            document.setRemoveWhitespace(true);

            // Default to no parameters.
            setParamCount (0);
        }
        catch (DecodeException e)
        {

        }

        // Default to false.
        setKeepAlive(false);
    }

    //  See HttpComponent.dispose.
    @Override
    public void dispose (boolean bDestroying)
    {
        if (document != null)
        {
            document.dispose();
        }

        super.dispose (bDestroying);
    }

    /**
     * Gets the request packet that was last built.
     */
    public String getRequestXml()
    {
        return requestXml;
    }

    //  See HttpComponent.configure.
    @Override
    protected String configure (ConnectionProperty vIndex)
            throws DecodeException
    {
        if (vIndex.matches("IgnoreBadAttributePrefixes") ||
                vIndex.matches("IgnoreBadElementPrefixes") ||
                vIndex.matches("CacheContent") ||
                vIndex.matches("PreserveWhitespace"))
        {
            return document.configure (vIndex);
        }
        else if (vIndex.matches ("MethodNamespacePrefix"))
        {
            if (vIndex.isQuery()) return methodPrefix;
            methodPrefix = vIndex.getValue();
        }
        else if (vIndex.matches ("EncodingStyleNamespacePrefix"))
        {
            if (vIndex.isQuery()) return encodingStylePrefix;
            encodingStylePrefix = vIndex.getValue();
        }
        else if (vIndex.matches ("XSubTree") && vIndex.isQuery())
        {
            return getRootName();
        }
        else if (vIndex.matches ("RequestPacket") && vIndex.isQuery())
        {
            return getRequestXml();
        }
        else if (vIndex.matches ("MethodAttributes"))
        {
            if (vIndex.isQuery()) return methodAttributes;
            methodAttributes = vIndex.getValue();
        }

        else
        {
            return super.configure (vIndex);
        }

        return "";
    }



    /** Builds the request envelope. */
    public void buildRequest() throws DecodeException
    {
        performOperation(3);
    }

    /** Parses the reply that was received. */
    public void parseResponse() throws DecodeException
    {
        performOperation(5);
    }

    /** Resets all properties to their default state. */
    @Override
    public void reset()
            throws DecodeException
    {
        performOperation(0);
    }

    /** Clears the post data and the document, then sends. */
    public void sendRequest() throws DecodeException
    {
        performOperation(2);
    }

    /** Runs the base send operation, then clears the post data. */
    public void prepareRequest() throws DecodeException
    {
        performOperation(4);
    }

    /** Builds, sends, and parses the request. */
    public void execute()
            throws DecodeException
    {
        performOperation(1);
    }

    /**
     * Gets the specified param value.
     */
    public String getParamValue(String s)
            throws DecodeException
    {
        for (int i = 0; i < params.size(); i++)
        {
            SoapParameter soap = (SoapParameter) params.elementAt(i);

            if (soap.getName()
                    .equals (s))
            {
                return soap.getValue();
            }
        }
        throw new DecodeException (174, "The requested parameter was not found.");
    }

    /** Adds a namespace with a name and URI. */
    public void addNamespace (String name, String uri)
            throws DecodeException
    {
        document.getNamespaces()
                .add (new NamespaceEntry (uri, name));
    }

    /** Adds a parameter to the list of SOAP parameters. */
    public void addParam (String name, String value)
            throws DecodeException
    {
        params.add (new SoapParameter (name, value));
    }


    public String getSoapAction()
    {
        return this.soapAction;
    }

    public void setSoapAction (String s)
            throws DecodeException
    {
        this.soapAction = (s != null ? s : "");
    }

    public String getMethodName()
    {
        return this.methodName;
    }

    public void setMethodName (String s)
            throws DecodeException
    {
        this.methodName = (s != null ? s : "");

        if (methodUri.length() > 0 || methodName.length() > 0) this.soapAction = methodUri + "#" + methodName;
    }

    /** Gets the method URI. */
    public String getMethodUri()
    {
        return this.methodUri;
    }

    public void setMethodUri (String s)
            throws DecodeException
    {
        this.methodUri = (s != null ? s : "");

        if (methodUri.length() > 0 || methodName.length() > 0) this.soapAction = methodUri + "#" + methodName;
    }

    public int getSoapVersion()
    {
        return this.soapVersion;
    }

    /** Gets the current subtree of the document. */
    public String getRootName()
    {
        return document.getSubTree();
    }

    /** Gets the list of namespaces for the document. */
    public Vector getNamespaces()
    {
        return document.getNamespaces();
    }

    public Vector getParams()
    {
        return params;
    }


    /** Sets the current number of parameters in the list of SOAP parameters. */
    private void setParamCount (int i)
            throws DecodeException
    {

        if (i < 0) throw new DecodeException (202, "SOAPParamCount must be greater than or equal to 0.");

        params.setSize(i);
    }

    /** Gets the specified document attribute value. */
    public String getAttributeValue (String name)
    {
        return document.getAttribute (name);
    }

    public boolean hasFeature (String featureURI)
    {
        return document.hasAttribute (featureURI);
    }


    public String getFirstParamValue()
    {
        if (params.size() == 0) return "";

        SoapParameter soap = (SoapParameter) params.elementAt(0);

        return (soap != null ? soap.getValue() : "");
    }

    /**
     * Gets the encoding style URI.
     */
    public String getEncodingStyleUri()
    {
        return this.encodingStyleUri;
    }

    /**
     * Sets the encoding style URI.
     */
    public void setEncodingStyleUri (String s)
            throws DecodeException
    {
        this.encodingStyleUri = (s != null ? s : "");
    }

    /**
     * Gets the current full header node set XML.
     */
    public String getHeaderXml()
    {
        return this.headerXml;
    }

    /**
     *  Sets the full header node set XML.
     */
    public void setHeaderXml (String s)
            throws DecodeException
    {
        this.headerXml = (s != null ? s : "");
    }


    public String getEncodedBody()
    {
        byte [] bEncodedBody;

        bEncodedBody = getBufferedContent();

        // If content was not previously bufferred, return
        // the contents of the temp file.

        if (bEncodedBody.length == 0 ) bEncodedBody = getTempFileContent();

        return Base64.toText (bEncodedBody);
    }

    public void setEncodedBody(String sEncodedBody)
            throws DecodeException
    {
        byte [] bEncodedBody;

        bEncodedBody = (sEncodedBody != null ? Base64.toBytes (sEncodedBody) : EMPTY_BYTES);

        setPostData(bEncodedBody);
    }

    public int getBodyFormat()
    {
        return this.bodyFormat;
    }

    public void setBodyFormat(int param)
            throws DecodeException
    {
        this.bodyFormat = param;
    }

    public Vector getDocumentItems()
    {
        return document.getItems();
    }

    public int getChildCount()
    {
        return document.getChildElements().size();
    }

    public String getElementName()
    {
        return document.getElementName();
    }

    public String getNodeText()
    {
        return document.getNodeText();
    }

    public String getValueText()
    {
        return document.getValueText();
    }

    public String getNodeKind()
    {
        return document.getNodeKind();
    }

    public void selectNode(String sPath)
            throws DecodeException
    {
        document.setXPath(sPath);
    }

    public String getNodeNamespace()
    {
        return document.getNodeNamespace();
    }


    /** Gets the content of the current node, formatted according to the body format. */
    public String getBodyContent()
    {
        String r = "";

        switch (bodyFormat)
        {
            case 0:
                r = escapeXml(document.getInnerXml(), false);
                break;

            case 1:
                r = document.getInnerXml();
                break;

            case 2:
                r = buildElementXml();
                break;
        }

        return r;
    }

    /** Gets the XML of the current node and all its children. */
    public String buildElementXml()
    {
        if (document.getInnerXml().length() > 0)
        {
            return ("<" + document.getElementName() + ">" + document.getInnerXml() + "</" + document.getElementName() + ">");
        }
        else
        {
            return ("<" + document.getElementName() + "/>");
        }
    }


    /** Gets the SOAP envelope namespace, determined by the current SOAPVersion. */
    public String getEnvelopeNamespace()
    {
        switch (getSoapVersion())
        {
            case 1:
                return "http://www.w3.org/2003/05/soap-envelope";

            default:
                return "http://schemas.xmlsoap.org/soap/envelope/";
        }
    }

    /** Gets the SOAP content type, determined by the current SOAPVersion. */
    public String getContentType()
    {
        switch (getSoapVersion())
        {
            case 1:
                return "application/soap+xml; action=\"" + soapAction + "\";charset=UTF-8";

            default:
                return "text/xml;charset=UTF-8";
        }
    }

    /**
     * Runs the operation with the given code.
     */
    @Override
    public void performOperation (int i)
            throws DecodeException
    {
        runOperation(i);
    }

    private static String escapeXml (String s, boolean inAttr)
    {
        StringBuffer sb = new StringBuffer();
        char c;

        for (int i = 0; i < s.length(); i++)
        {
            c = s.charAt(i);

            switch (c)
            {
                case 38: // Ampersand
                    sb.append("&amp;");
                    break;

                case 60: // Less-than
                    sb.append("&lt;");
                    break;

                case 62: // Greater-than
                    sb.append("&gt;");
                    break;

                case 34: // Double-quote
                    if (inAttr)
                    {
                        sb.append("&quot;");
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;

                case 9:    // Tab
                case 10:   // New Line
                case 13:   // Return
                case 32:  // Space
                    sb.append(c);
                    break;

                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }


    private void runOperation (int eOperation)
            throws DecodeException
    {
        if (eOperation == 0)
        {
            doReset();
        }
        else
        {
            synchronized (lock)
            {
                if (state != 0)
                {
                    throw new DecodeException (168, "Busy performing current operation.");
                }

                beginOperation(); // Happens outside of the try block so we can throw the exceptions back.

                state = eOperation;
            }

            try
            {
                switch (eOperation)
                {
                    case 1:
                        buildEnvelope();
                        super.performOperation(2);
                        parseEnvelope();
                        break;

                    case 3:
                        buildEnvelope();
                        break;

                    case 2:
                        setPostData (EMPTY_BYTES);
                        document.clear();
                        setParamCount (0);
                        super.performOperation(4);
                        break;

                    case 4:
                        super.performOperation(2);
                        setPostData (EMPTY_BYTES);
                        break;

                    case 5:
                        parseEnvelope();
                        break;
                }
            }
            catch (DecodeException e)
            {
                setPostData (EMPTY_BYTES);

                // Try to handle a SOAP Fault reply.
                if (getResponseContentType().indexOf("xml") > -1)
                {
                    parseEnvelope();
                }

                reportError (e);
            }
            finally
            {
                synchronized (lock)
                {
                    state = 0;
                    if (pendingError != null)
                    {
                        if (pendingError.getCode() == 201) abortConnection();
                        handlePendingError();
                    }
                }
            }
        }
    }

    /**
     * Write the specific request headers for the type of request.
     */
    @Override
    protected void writeRequestHeaders (StringBuffer sb)
    {
        if (getSoapVersion() == 0)
        {
            sb.append("SOAPAction: " + soapAction + "\r\n");
        }
    }

    private String getEnvelopePrefix()
    {
        String envNs = getEnvelopeNamespace();
        NamespaceEntry ns;

        for (int i = 0; i < getNamespaces().size(); i++)
        {
            ns = (NamespaceEntry) getNamespaces().get(i);

            if (envNs.equalsIgnoreCase(ns.getUri()))
            {
                return ns.getPrefix();
            }
        }

        return "SOAP-ENV";
    }

    /** Builds the SOAP request envelope and stores it as the post data. */
    protected void buildEnvelope()
            throws DecodeException
    {
        if (methodName.length() == 0)
        {
            throw new DecodeException (171, "No method name. Please specify a valid MethodName.");
        }
        if (methodUri.length() == 0)
        {
            throw new DecodeException (172, "No method URI. Please specify a valid MethodURI.");
        }

        setContentType (getContentType());

        String envPrefix = getEnvelopePrefix();
        String envNs = getEnvelopeNamespace();

        SoapParameter soap;
        String paramName;
        String paramValue;
        String paramAttrs;
        NamespaceEntry ns;

        StringBuffer buf = new StringBuffer();

        buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buf.append("<" + envPrefix + ":Envelope xmlns:" + envPrefix + "=\"" + envNs + "\"");

        if (encodingStyleUri.length() > 0)
        {
            buf.append(" " + envPrefix + ":" + encodingStylePrefix + "=\"" + encodingStyleUri + "\"");
        }

        for (int i = 0; i < document.getNamespaceCount(); i++)
        {
            ns = document.getNamespace(i);

            if (ns.hasUri (envNs) == false)
            {
                buf.append(" xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\"");
            }
        }
        buf.append(">");

        if (headerXml.length() > 0)
        {
            buf.append("<" + envPrefix + ":Header>" + headerXml + "</" + envPrefix + ":Header>");
        }

        buf.append("<" + envPrefix + ":Body>" + "<");

        if (methodPrefix.length() > 0)
        {
            buf.append (methodPrefix + ":");
        }
        buf.append (methodName);

        if (methodUri.length() > 0)
        {
            buf.append (" xmlns");

            if (methodPrefix.length() > 0)
            {
                buf.append (":" + methodPrefix);
            }

            buf.append ("=\"" + methodUri + "\"");
        }

        if (methodAttributes != null && methodAttributes.length() > 0)
        {
            if (methodAttributes.startsWith(" ") == false) buf.append(" ");
            buf.append (methodAttributes);
        }

        buf.append(">");

        for (int i = 0; i < params.size(); i++)
        {
            soap = (SoapParameter) params.elementAt(i);

            if (soap != null)
            {
                paramName = soap.getName();
                if (paramName == null)
                {
                    paramName = "";
                }

                paramValue = soap.getValue();

                if (paramValue == null)
                {
                    paramValue = "";
                }
                else
                {
                    if (bodyFormat == 0) paramValue = escapeXml (paramValue, false);
                }

                paramAttrs = soap.getAttributes();

                if (paramAttrs == null)
                {
                    paramAttrs = "";
                }
                else if (paramAttrs.length() > 0)
                {
                    if (bodyFormat == 1) paramAttrs = escapeXml(paramAttrs, true);

                    paramAttrs = " " + paramAttrs;
                }


                buf.append("<" + paramName + paramAttrs + ">" + paramValue);
                buf.append("</" + paramName + ">");
            }
        }

        if (methodPrefix.length() > 0)
        {
            buf.append("</" + methodPrefix + ":");
        }
        else
        {
            buf.append("</");
        }

        buf.append(methodName + ">" + "</" + envPrefix + ":Body>");
        buf.append("</" + envPrefix + ":Envelope>");

        requestXml = buf.toString();

        setPostData (Base64.toBytes(requestXml));
    }

    protected void loadEncodedBody()
            throws DecodeException
    {
        document.parse (getEncodedBody(), false);
    }

    /** Parses the SOAP reply into the parameter list. */
    protected void parseEnvelope()
            throws DecodeException
    {
        loadEncodedBody();
        if (document.hasXPath ("/Envelope/Body/Fault"))
        {
            document.setXPath ("/Envelope/Body/Fault");
            throw new DecodeException (173, "SOAP Fault. See the FaultCode or FaultString property for details.");
        }

        setParamCount(0);

        document.setXPath ("/Envelope/Body/[1]");
        int nodeCount = document.getChildElements().size();

        StringBuffer attrs;
        XmlAttribute attr;


        for (int i = 1; i <= nodeCount; i++)
        {
            document.setXPath("/Envelope/Body/[1]/[" + i + "]");
            attrs = new StringBuffer();
            boolean firstAttr = true;

            for (int j = 0; j < document.attributes.size(); j++)
            {
                attr = (XmlAttribute) document.attributes.elementAt(j);

                if (firstAttr == false) attrs.append(' ');
                attrs.append(attr.getName()).append("=\"").append(attr.getValue()).append("\"");
                firstAttr = false;
            }

            params.add(new SoapParameter (document.getElementName(), document.getInnerXml(), attrs.toString()));
        }
    }

    /** Gets the SOAP fault code from the current SOAP reply. */
    public String getFaultCode()
    {
        String s, tmp;

        s = "";

        switch (getSoapVersion())
        {
            case 1:
                if (document.hasXPath("/Envelope/Body/Fault/Code/Value"))
                {
                    document.setXPath("/Envelope/Body/Fault/Code/Value");
                    tmp = document.getInnerXml();
                    s = tmp;

                    if (document.hasXPath("../Subcode/Value"))
                    {
                        document.setXPath("../Subcode/Value");
                        s = s + " " + document.getInnerXml();
                    }
                }
                break;

            default:
                if (document.hasXPath("/Envelope/Body/Fault/faultcode"))
                {
                    document.setXPath("/Envelope/Body/Fault/faultcode");
                    tmp = document.getInnerXml();
                    s = tmp;
                }
        }

        return s;
    }

    /** Gets the SOAP fault string from the current SOAP reply. */
    public String getFaultString()
    {
        switch (getSoapVersion())
        {
            case 1:
                if (document.hasXPath("/Envelope/Body/Fault/Reason/Text"))
                {
                    document.setXPath("/Envelope/Body/Fault/Reason/Text");
                    return document.getInnerXml();
                }
                break;

            default:
                if (document.hasXPath("/Envelope/Body/Fault/faultstring"))
                {
                    document.setXPath("/Envelope/Body/Fault/faultstring");
                    return document.getInnerXml();
                }
                break;
        }

        return "";
    }

    /** Gets the SOAP fault actor from the current SOAP reply. */
    public String getFaultActor()
    {
        switch (getSoapVersion())
        {
            case 1:
                if (document.hasXPath("/Envelope/Body/Fault/Role"))
                {
                    document.setXPath("/Envelope/Body/Fault/Role");
                    return document.getInnerXml();
                }
                break;

            default:
                if (document.hasXPath("/Envelope/Body/Fault/faultactor"))
                {
                    document.setXPath("/Envelope/Body/Fault/faultactor");
                    return document.getInnerXml();
                }
                break;
        }

        return "";
    }

    //  See HttpComponent.fireConnected.
    @Override
    public void fireConnected (int eStage, String sNotes)
    {
        if (listener != null) listener.onConnected (eStage, sNotes);
    }

    //  See HttpComponent.fireStatus.
    @Override
    public void fireStatus (String sEvent, int eStage, String sNotes, String sMoreNotes)
    {
        if (listener != null) listener.onStatus (sEvent, eStage, sNotes);
    }

    //  See HttpComponent.fireRedirect.
    @Override
    public void fireRedirect (String sConnectionStatus, boolean [] bStatuses)
    {
        if (listener != null) listener.onRedirect (sConnectionStatus, bStatuses);
    }

    //  See HttpComponent.fireError.
    @Override
    public void fireError (int eError, String sEventData)
    {
        super.fireError (eError, sEventData);
        if (listener != null) listener.onError (eError, sEventData);
    }

    //  See HttpComponent.fireHeader.
    @Override
    public void fireHeader (String IP, String iIndex)
    {
        if (listener != null) listener.onHeader (IP, iIndex);
    }

    //  See HttpComponent.fireSetCookie.
    @Override
    public void fireSetCookie (String sConnEvent, String sConnectionID, String sRemoteHost, String sRemoteIP, String sRemotePort, boolean bABORT)
    {
        if (listener != null) listener.onSetCookie (sConnEvent, sConnectionID, sRemoteHost, sRemoteIP, sRemotePort, bABORT);
    }

    //  See HttpComponent.fireStartTransfer.
    @Override
    public void fireStartTransfer (int iStatusCode)
    {
        if (iStatusCode != 1) return;
        if (listener != null) listener.onStartTransfer (iStatusCode);
    }

    //  See HttpComponent.fireTransfer.
    @Override
    public void fireTransfer (int iTotal, long iCurrent, byte [] buf)
    {
        if (iTotal != 1) return;
        if (listener != null) listener.onTransfer (iTotal, iCurrent, transferBuffers[iTotal].getBytes (iCurrent));
    }

    //  See HttpComponent.fireEndTransfer.
    @Override
    public void fireEndTransfer (int iStatusCode)
    {
        if (iStatusCode != 1) return;
        if (listener != null) listener.onEndTransfer (iStatusCode);
    }

    //  See HttpComponent.fireDisconnected.
    @Override
    public void fireDisconnected (int index, String description)
    {
        if (listener != null) listener.onDisconnected (index, description);
    }


    private int state = 0;
    private int bodyFormat = 2;
    private String encodingStyleUri = "http://schemas.xmlsoap.org/soap/encoding/";
    private String headerXml = "";
    private String methodName = "";
    private String methodUri = "";
    private String soapAction = "";
    private String requestXml = "";
    private int soapVersion = 0;
    private Vector params = new Vector();
    private String methodPrefix = "m";
    private String encodingStylePrefix = "encodingStyle";
    private String methodAttributes = "";

    private SoapDocument document = null;
    private SoapListener listener = null;
}
