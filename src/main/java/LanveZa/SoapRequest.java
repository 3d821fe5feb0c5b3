/*
 * Builds a SOAP envelope from a method name, method URI, header XML and an ordered parameter list,
 * hands it to the inherited transport as the post body, and parses the reply body back into that
 * same list through an XmlDocument. The action methods go through dispatchOperation into
 * runOperation, which uses the state field under stateLock to reject a second operation while one
 * is running, and sets state back to 0 when done. The params Vector is shared state: building
 * reads it, while sending and a successful parse empty it and parsing refills it from the reply.
 * The fault, node and content getters read the document's current node, which parseEnvelope,
 * selectNode and the fault getters move with setDocumentUri. Most callback overrides forward
 * events to the owner when it implements SoapEventListener.
 */
package LanveZa;

import java.util.Vector;

/** Component that builds SOAP requests, sends them and parses the replies. */

public class SoapRequest extends SoapBase
{
    public SoapRequest (Object oOwner, Object oJCEProvider)
    {
        super (oOwner, oJCEProvider);
        // The owner becomes the listener only if it implements SoapEventListener; otherwise the
        // callbacks below are not forwarded.
        if (oOwner instanceof SoapEventListener)
        {
            listener = (SoapEventListener) oOwner;
        }

        setTimeoutMillis(0L);

        // Create document component.
        document = new XmlDocument (null, oJCEProvider);

        try
        {
            // Auto trim and remove empty whitespace.
            document.setAutoTrim(true);
            document.setIgnoreWhitespace(true);
            document.setDomBuilding(true);

            // Default to no parameters.
            setParamCount (0);
        }
        catch (EncodingException e)
        {

        }

        // Default to false.
        setCacheEnabled(false);
    }

    //  See SoapBase.close.
    @Override
    public void close (boolean bDestroying)
    {
        // The null check lets close run without a created document.
        if (document != null)
        {
            document.close();
        }

        super.close (bDestroying);
    }

    /**
     * Gets the request packet that was last built.
     */
    public String getRequestXml()
    {
        return requestXml;
    }

    //  See SoapBase.getProperty.
    @Override
    protected String getProperty (ConfigProperty vIndex)
            throws EncodingException
    {
        // These four names are passed to the document unchanged. The three read-write names
        // further down use isGet to choose between returning the field and storing
        // vIndex.getValue().
        if (vIndex.is("IgnoreBadAttributePrefixes") ||
                vIndex.is("IgnoreBadElementPrefixes") ||
                vIndex.is("CacheContent") ||
                vIndex.is("PreserveWhitespace"))
        {
            return document.getProperty (vIndex);
        }
        else if (vIndex.is ("MethodNamespacePrefix"))
        {
            if (vIndex.isGet()) return methodPrefix;
            methodPrefix = vIndex.getValue();
        }
        else if (vIndex.is ("EncodingStyleNamespacePrefix"))
        {
            if (vIndex.isGet()) return encodingStylePrefix;
            encodingStylePrefix = vIndex.getValue();
        }
        else if (vIndex.is ("XSubTree") && vIndex.isGet())
        {
            return getRootName();
        }
        else if (vIndex.is ("RequestPacket") && vIndex.isGet())
        {
            return getRequestXml();
        }
        else if (vIndex.is ("MethodAttributes"))
        {
            if (vIndex.isGet()) return methodAttributes;
            methodAttributes = vIndex.getValue();
        }

        else
        {
            return super.getProperty (vIndex);
        }

        // Reached only after a set of MethodNamespacePrefix, EncodingStyleNamespacePrefix or
        // MethodAttributes.
        return "";
    }



    /** Builds the request envelope. */
    public void buildRequest() throws EncodingException
    {
        dispatchOperation(3);
    }

    /** Parses the reply that was received. */
    public void parseResponse() throws EncodingException
    {
        dispatchOperation(5);
    }

    /** Resets all properties to their default state. */
    @Override
    public void cancel()
            throws EncodingException
    {
        dispatchOperation(0);
    }

    /** Clears the post data and the document, then sends. */
    public void sendRequest() throws EncodingException
    {
        dispatchOperation(2);
    }

    /** Runs the base send operation, then clears the post data. */
    public void prepareRequest() throws EncodingException
    {
        dispatchOperation(4);
    }

    /** Builds, sends, and parses the request. */
    public void execute()
            throws EncodingException
    {
        dispatchOperation(1);
    }

    /**
     * Gets the specified param value.
     */
    public String getParamValue(String s)
            throws EncodingException
    {
        // Linear search in list order, so with duplicate names the first match wins; a name with
        // no match raises code 174 instead of returning an empty string.
        for (int i = 0; i < params.size(); i++)
        {
            SoapParameter soap = (SoapParameter) params.elementAt(i);

            if (soap.getName()
                    .equals (s))
            {
                return soap.getValue();
            }
        }
        throw new EncodingException (174, "The requested parameter was not found.");
    }

    /** Adds a namespace with a name and URI. */
    public void addNamespace (String name, String uri)
            throws EncodingException
    {
        // NamespaceEntry takes the URI first and the name second.
        document.getNamespaces()
                .add (new NamespaceEntry (uri, name));
    }

    /** Adds a parameter to the list of SOAP parameters. */
    public void addParam (String name, String value)
            throws EncodingException
    {
        params.add (new SoapParameter (name, value));
    }


    public String getSoapAction()
    {
        return this.soapAction;
    }

    public void setSoapAction (String s)
            throws EncodingException
    {
        this.soapAction = (s != null ? s : "");
    }

    public String getMethodName()
    {
        return this.methodName;
    }

    public void setMethodName (String s)
            throws EncodingException
    {
        this.methodName = (s != null ? s : "");

        // A change to the name or URI rewrites soapAction as uri#name, overwriting any value from
        // setSoapAction. For example, URI urn:calc and name Add give urn:calc#Add. If both are
        // empty, the old action is kept.
        if (methodUri.length() > 0 || methodName.length() > 0) this.soapAction = methodUri + "#" + methodName;
    }

    /** Gets the method URI. */
    public String getMethodUri()
    {
        return this.methodUri;
    }

    public void setMethodUri (String s)
            throws EncodingException
    {
        this.methodUri = (s != null ? s : "");

        // Same rule as setMethodName, so the action combines this URI with the current method
        // name.
        if (methodUri.length() > 0 || methodName.length() > 0) this.soapAction = methodUri + "#" + methodName;
    }

    /**
     * 0 selects the SOAP 1.1 envelope namespace, content type and SOAPAction header in the
     * switches below, and 1 selects the SOAP 1.2 ones.
     */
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
            throws EncodingException
    {

        // Vector.setSize truncates when shrinking and pads with nulls when growing; every call in
        // this class passes 0, which empties the list.
        if (i < 0) throw new EncodingException (202, "SOAPParamCount must be greater than or equal to 0.");

        params.setSize(i);
    }

    /** Gets the specified document attribute value. */
    public String getAttributeValue (String name)
    {
        return document.resolveAttribute (name);
    }

    public boolean hasFeature (String featureURI)
    {
        return document.hasAttribute (featureURI);
    }


    public String getFirstParamValue()
    {
        // Guards both an empty list and a null first slot, returning an empty string instead of
        // throwing.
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
            throws EncodingException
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
            throws EncodingException
    {
        this.headerXml = (s != null ? s : "");
    }


    public String getEncodedBody()
    {
        byte [] bEncodedBody;

        // An empty buffered body falls back to getDefaultBytes. The resulting text is what
        // loadEncodedBody feeds to the parser, so parsing reads whichever of the two was used.
        bEncodedBody = getBodyBytes();

        // If content was not previously bufferred, return
        // the contents of the temp file.

        if (bEncodedBody.length == 0 ) bEncodedBody = getDefaultBytes();

        return Base64.toText (bEncodedBody);
    }

    public void setEncodedBody(String sEncodedBody)
            throws EncodingException
    {
        byte [] bEncodedBody;

        // null maps to the shared emptyBody instead of being passed to Base64.toBytes.
        bEncodedBody = (sEncodedBody != null ? Base64.toBytes (sEncodedBody) : emptyBody);

        setBody(bEncodedBody);
    }

    public int getBodyFormat()
    {
        return this.bodyFormat;
    }

    public void setBodyFormat(int param)
            throws EncodingException
    {
        // Any int is accepted. getBodyContent handles only 0, 1 and 2 and returns an empty string
        // for others. buildEnvelope escapes values only for 0 and attribute text only for 1.
        this.bodyFormat = param;
    }

    public Vector getDocumentItems()
    {
        return document.getNodes();
    }

    public int getChildCount()
    {
        return document.getNodes().size();
    }

    public String getElementName()
    {
        return document.getElementName();
    }

    public String getNodeText()
    {
        return document.getElementPrefix();
    }

    public String getValueText()
    {
        return document.getNamespace();
    }

    public String getNodeKind()
    {
        return document.getSourceName();
    }

    /**
     * Moves the document's current node; the node getters above and getBodyContent then read from
     * the newly selected node.
     */
    public void selectNode(String sPath)
            throws EncodingException
    {
        document.setDocumentUri(sPath);
    }

    public String getNodeNamespace()
    {
        return document.getNodeName();
    }


    /** Gets the content of the current node, formatted according to the body format. */
    public String getBodyContent()
    {
        String r = "";

        // Example: for a node named x with text a<b, format 0 gives a&lt;b, format 1 gives a<b,
        // and format 2 gives <x>a<b</x>.
        switch (bodyFormat)
        {
            case 0:
                r = escapeXml(document.getSourceName(), false);
                break;

            case 1:
                r = document.getSourceName();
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
        // Only the element name and the raw content are written, with no attributes and no
        // escaping. Empty content yields a self-closing tag such as <x/>.
        if (document.getSourceName().length() > 0)
        {
            return ("<" + document.getElementName() + ">" + document.getSourceName() + "</" + document.getElementName() + ">");
        }
        else
        {
            return ("<" + document.getElementName() + "/>");
        }
    }


    /** Gets the SOAP envelope namespace, determined by the current SOAPVersion. */
    public String getEnvelopeNamespace()
    {
        // Version 1 gives the SOAP 1.2 envelope namespace; 0 and any other value fall back to the
        // SOAP 1.1 one.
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
        // For SOAP 1.2 the action is carried as a content-type parameter, e.g.
        // action="urn:calc#Add". For other versions the type is plain text/xml, and version 0
        // sends the action in the SOAPAction header written by appendHeaders.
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
    public void dispatchOperation (int i)
            throws EncodingException
    {
        // Routes every code through runOperation. For the transport step, runOperation calls
        // super.dispatchOperation directly; going back through this method would hit its own busy
        // check, because state is already non-zero.
        runOperation(i);
    }

    /**
     * Replaces &, < and > with entities, and double quotes only when inAttr is true; every other
     * character, whitespace included, is copied unchanged. Example: a"<b becomes a"&lt;b with
     * inAttr false and a&quot;&lt;b with true.
     */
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
            throws EncodingException
    {
        // Code 0 (cancel) skips the busy check and the state change, so it can stop a transfer
        // while another operation holds the state.
        if (eOperation == 0)
        {
            stopTransfer();
        }
        else
        {
            synchronized (stateLock)
            {
                // A non-zero state means another operation is running; the call is rejected at
                // once with code 168 rather than waiting.
                if (state != 0)
                {
                    throw new EncodingException (168, "Busy performing current operation.");
                }

                // Because prepareState runs before state is assigned, a failure there leaves state
                // at 0 and nothing to undo.
                prepareState(); // Happens outside of the try block so we can throw the exceptions back.

                state = eOperation;
            }

            try
            {
                switch (eOperation)
                {
                    // Code 1 builds, sends through the base operation 2, and parses in one call.
                    // This class's code 2 maps to base code 4, and its code 4 maps to base code 2.
                    case 1:
                        buildEnvelope();
                        super.dispatchOperation(2);
                        parseEnvelope();
                        break;

                    case 3:
                        buildEnvelope();
                        break;

                    // Clears the body, the parsed document and the parameters before handing code
                    // 4 to the base class, so nothing from an earlier exchange remains.
                    case 2:
                        setBody (emptyBody);
                        document.reset();
                        setParamCount (0);
                        super.dispatchOperation(4);
                        break;

                    // Runs the same base operation 2 that execute uses to send, then drops the
                    // post body.
                    case 4:
                        super.dispatchOperation(2);
                        setBody (emptyBody);
                        break;

                    case 5:
                        parseEnvelope();
                        break;
                }
            }
            catch (EncodingException e)
            {
                // After a failure the body is emptied, so a fault parse below reads
                // getDefaultBytes through getEncodedBody.
                setBody (emptyBody);

                // Try to handle a SOAP Fault reply.
                if (getResponseContentType().indexOf("xml") > -1)
                {
                    // Reads a SOAP Fault from an xml reply so the fault getters have data. If this
                    // parse throws, for example with code 173 for a fault, that exception leaves
                    // in place of the call to handleException.
                    parseEnvelope();
                }

                handleException (e);
            }
            finally
            {
                // The finally block returns state to 0 even after an error, so the next operation
                // is not rejected as busy. If lastError has code 201, the session is cleared
                // before finishStateChange.
                synchronized (stateLock)
                {
                    state = 0;
                    if (lastError != null)
                    {
                        if (lastError.getCode() == 201) clearSession();
                        finishStateChange();
                    }
                }
            }
        }
    }

    /**
     * Write the specific request headers for the type of request.
     */
    @Override
    protected void appendHeaders (StringBuffer sb)
    {
        // Only version 0 writes the action as a SOAPAction header; version 1 carries it in the
        // content type instead.
        if (getSoapVersion() == 0)
        {
            sb.append("SOAPAction: " + soapAction + "\r\n");
        }
    }

    private String getEnvelopePrefix()
    {
        // Reuses the prefix of the first registered namespace whose URI matches the envelope
        // namespace, ignoring case; with no match the prefix is SOAP-ENV.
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
            throws EncodingException
    {
        // Both the method name and the URI are required, so the methodUri.length() > 0 test
        // further down is always true by then.
        if (methodName.length() == 0)
        {
            throw new EncodingException (171, "No method name. Please specify a valid MethodName.");
        }
        if (methodUri.length() == 0)
        {
            throw new EncodingException (172, "No method URI. Please specify a valid MethodURI.");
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

        // The encoding style attribute is written under the envelope prefix, e.g.
        // SOAP-ENV:encodingStyle with the defaults; an empty URI leaves it out.
        if (encodingStyleUri.length() > 0)
        {
            buf.append(" " + envPrefix + ":" + encodingStylePrefix + "=\"" + encodingStyleUri + "\"");
        }

        for (int i = 0; i < document.getNamespaces().size(); i++)
        {
            ns = (NamespaceEntry) document.getNamespaces().get(i);

            // Registered namespaces are declared on the Envelope, except one matching the envelope
            // namespace, which is already declared through envPrefix.
            if (ns.matchesUri (envNs) == false)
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

        // With an empty methodPrefix the method element is unprefixed, and its URI is written as
        // the default namespace, xmlns="...".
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
            // A space is added only if the attributes don't start with one, so they are kept apart
            // from the method name or xmlns.
            if (methodAttributes.startsWith(" ") == false) buf.append(" ");
            buf.append (methodAttributes);
        }

        buf.append(">");

        for (int i = 0; i < params.size(); i++)
        {
            soap = (SoapParameter) params.elementAt(i);

            // Null entries are skipped, and a null name, value or attribute string is written as
            // empty.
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
                    // Values are escaped only in body format 0; in formats 1 and 2 they are
                    // inserted as raw XML.
                    if (bodyFormat == 0) paramValue = escapeXml (paramValue, false);
                }

                paramAttrs = soap.getAttributes();

                if (paramAttrs == null)
                {
                    paramAttrs = "";
                }
                else if (paramAttrs.length() > 0)
                {
                    // Attribute text is escaped only in body format 1, and non-empty attributes
                    // get a leading space, e.g. id="7" on parameter a gives <a id="7">.
                    if (bodyFormat == 1) paramAttrs = escapeXml(paramAttrs, false);

                    paramAttrs = " " + paramAttrs;
                }


                buf.append("<" + paramName + paramAttrs + ">" + paramValue);
                buf.append("</" + paramName + ">");
            }
        }

        // The closing tag repeats the opening prefix, so both tags of the method element match.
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

        // requestXml keeps the text for getRequestXml and the RequestPacket property, while the
        // post body gets the bytes from Base64.toBytes.
        setBody (Base64.toBytes(requestXml));
    }

    protected void loadEncodedBody()
            throws EncodingException
    {
        // Resetting first discards nodes from an earlier parse before input and finish feed in the
        // body text from getEncodedBody.
        document.reset();
        document.input(getEncodedBody());
        document.finish();
    }

    /** Parses the SOAP reply into the parameter list. */
    protected void parseEnvelope()
            throws EncodingException
    {
        loadEncodedBody();
        // A Fault aborts with code 173, leaving the document on the Fault node and the parameter
        // list unchanged.
        if (document.hasFeature ("/Envelope/Body/Fault"))
        {
            document.setDocumentUri ("/Envelope/Body/Fault");
            throw new EncodingException (173, "SOAP Fault. See the FaultCode or FaultString property for details.");
        }

        // The list is emptied only after the fault check, then refilled from the children of the
        // first element inside Body.
        setParamCount(0);

        document.setDocumentUri ("/Envelope/Body/[1]");
        // nodeCount is the size of the node list the document reports at Body's first element; the
        // 1-based paths below visit that many children.
        int nodeCount = document.getNodes().size();

        StringBuffer attrs;
        XmlAttribute attr;


        // With three children the loop selects /Envelope/Body/[1]/[1] through /[3], and each child
        // becomes one parameter holding its name, text and attribute string.
        for (int i = 1; i <= nodeCount; i++)
        {
            document.setDocumentUri("/Envelope/Body/[1]/[" + i + "]");
            attrs = new StringBuffer();
            boolean firstAttr = true;

            for (int j = 0; j < document.getAttributes().size(); j++)
            {
                attr = (XmlAttribute) document.getAttributes().elementAt(j);

                // Attributes are joined by single spaces as name="value", e.g. id="7" type="int",
                // the same form buildEnvelope writes after a leading space.
                if (firstAttr == false) attrs.append(' ');
                attrs.append(attr.getName()).append("=\"").append(attr.getValue()).append("\"");
                firstAttr = false;
            }

            params.add(new SoapParameter (document.getElementName(), document.getSourceName(), attrs.toString()));
        }
    }

    /** Gets the SOAP fault code from the current SOAP reply. */
    public String getFaultCode()
    {
        String s, tmp;

        s = "";

        // SOAP 1.2 reads Code/Value and adds a space and Subcode/Value when present, e.g. Sender
        // BadInput; other versions read faultcode. Each lookup moves the document's current node
        // onto the element it reads.
        switch (getSoapVersion())
        {
            case 1:
                if (document.hasFeature("/Envelope/Body/Fault/Code/Value"))
                {
                    document.setDocumentUri("/Envelope/Body/Fault/Code/Value");
                    tmp = document.getSourceName();
                    s = tmp;

                    // The relative path is resolved from Code/Value, so that node must be selected
                    // first.
                    if (document.hasPath("../Subcode/Value"))
                    {
                        document.setDocumentUri("../Subcode/Value");
                        s = s + " " + document.getSourceName();
                    }
                }
                break;

            default:
                if (document.hasFeature("/Envelope/Body/Fault/faultcode"))
                {
                    document.setDocumentUri("/Envelope/Body/Fault/faultcode");
                    tmp = document.getSourceName();
                    s = tmp;
                }
        }

        return s;
    }

    /** Gets the SOAP fault string from the current SOAP reply. */
    public String getFaultString()
    {
        // Returns an empty string when the element is missing; otherwise the document is left on
        // the element that was read.
        switch (getSoapVersion())
        {
            case 1:
                if (document.hasFeature("/Envelope/Body/Fault/Reason/Text"))
                {
                    document.setDocumentUri("/Envelope/Body/Fault/Reason/Text");
                    return document.getSourceName();
                }
                break;

            default:
                if (document.hasFeature("/Envelope/Body/Fault/faultstring"))
                {
                    document.setDocumentUri("/Envelope/Body/Fault/faultstring");
                    return document.getSourceName();
                }
                break;
        }

        return "";
    }

    /** Gets the SOAP fault actor from the current SOAP reply. */
    public String getFaultActor()
    {
        // SOAP 1.2 calls the actor Role, SOAP 1.1 calls it faultactor; the current node moves as
        // in getFaultString.
        switch (getSoapVersion())
        {
            case 1:
                if (document.hasFeature("/Envelope/Body/Fault/Role"))
                {
                    document.setDocumentUri("/Envelope/Body/Fault/Role");
                    return document.getSourceName();
                }
                break;

            default:
                if (document.hasFeature("/Envelope/Body/Fault/faultactor"))
                {
                    document.setDocumentUri("/Envelope/Body/Fault/faultactor");
                    return document.getSourceName();
                }
                break;
        }

        return "";
    }

    //  See SoapBase.onError.
    @Override
    public void onError (int eStage, String sNotes)
    {
        if (listener != null) listener.onError (eStage, sNotes);
    }

    //  See SoapBase.onElement.
    @Override
    public void onElement (String sEvent, int eStage, String sNotes, String sMoreNotes)
    {
        // sMoreNotes is not passed on; the listener method takes three arguments.
        if (listener != null) listener.onElement (sEvent, eStage, sNotes);
    }

    //  See SoapBase.onBinaryData.
    @Override
    public void onBinaryData (String sConnectionStatus, boolean [] bStatuses)
    {
        if (listener != null) listener.onBinaryData (sConnectionStatus, bStatuses);
    }

    //  See SoapBase.onStatus.
    @Override
    public void onStatus (int eError, String sEventData)
    {
        // Unlike the other callbacks, status goes to the base class first and then to the
        // listener.
        super.onStatus (eError, sEventData);
        if (listener != null) listener.onStatus (eError, sEventData);
    }

    //  See SoapBase.onAttribute.
    @Override
    public void onAttribute (String IP, String iIndex)
    {
        if (listener != null) listener.onAttribute (IP, iIndex);
    }

    //  See SoapBase.onItem.
    @Override
    public void onItem (String sConnEvent, String sConnectionID, String sRemoteHost, String sRemoteIP, String sRemotePort, boolean bABORT)
    {
        if (listener != null) listener.onItem (sConnEvent, sConnectionID, sRemoteHost, sRemoteIP, sRemotePort, bABORT);
    }

    //  See SoapBase.onState.
    @Override
    public void onState (int iStatusCode)
    {
        // Only status code 1 reaches the listener; other codes are dropped.
        if (iStatusCode != 1) return;
        if (listener != null) listener.onState (iStatusCode);
    }

    //  See SoapBase.onData.
    @Override
    public void onData (int iTotal, long iCurrent, byte [] buf)
    {
        if (iTotal != 1) return;
        // Only channel 1 is forwarded, with data read from channels[1].readData(iCurrent) in place
        // of the buf argument.
        if (listener != null) listener.onData (iTotal, iCurrent, channels[iTotal].readData (iCurrent));
    }

    //  See SoapBase.onFinish.
    @Override
    public void onFinish (int iStatusCode)
    {
        // As in onState, only code 1 reaches the listener.
        if (iStatusCode != 1) return;
        if (listener != null) listener.onFinish (iStatusCode);
    }

    //  See SoapBase.onMessage.
    @Override
    public void onMessage (int index, String description)
    {
        if (listener != null) listener.onMessage (index, description);
    }


    /**
     * 0 when idle, otherwise the code of the running operation; written under stateLock in
     * runOperation.
     */
    private int state = 0;
    /**
     * The default of 2 sends request values unescaped and makes getBodyContent return element XML.
     */
    private int bodyFormat = 2;
    private String encodingStyleUri = "http://schemas.xmlsoap.org/soap/encoding/";
    private String headerXml = "";
    private String methodName = "";
    private String methodUri = "";
    private String soapAction = "";
    private String requestXml = "";
    /**
     * 0 selects SOAP 1.1 in each version switch in this class.
     */
    private int soapVersion = 0;
    /**
     * Shared by building and parsing: a successful parse replaces the request parameters with the
     * reply's.
     */
    private Vector params = new Vector();
    /**
     * With the default m, the method element is written as <m:Name xmlns:m="uri">.
     */
    private String methodPrefix = "m";
    private String encodingStylePrefix = "encodingStyle";
    private String methodAttributes = "";

    private XmlDocument document = null;
    private SoapEventListener listener = null;
}
