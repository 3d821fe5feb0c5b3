package LanveZa;

import java.util.Vector;

/*
 *  Holds the request and response information for a SOAP request.
 */
public class SoapClient extends SoapBase
{
  private int operationState = 0;
  private int parameterStyle = 2;
  private String encodingStyleUri = "http://schemas.xmlsoap.org/soap/encoding/";
  private String headerXml = "";
  private String methodName = "";
  private String methodNamespace = "";
  private String soapActionUri = "";
  private String requestXml = "";
  private int soapVersion = 0;
  private Vector parameters = new Vector();
  private String methodPrefix = "m";
  private String encodingStylePrefix = "encodingStyle";
  private String methodAttributes = "";
  private XmlDocument xmlDocument = null;
  private SoapEventListener eventListener = null;

  /*
   *  Creates a new SOAP object for the specified connection.
   */
  public SoapClient(Object eventTarget, Object connection)
  {
    // call the parameterized constructor
    super(eventTarget, connection);

    // set the default field values
    if (eventTarget instanceof SoapEventListener)
      eventListener = (SoapEventListener)eventTarget;
    setTimeoutMillis(0L);
    xmlDocument = new XmlDocument(null, connection);
    try
    {
      xmlDocument.setNamespaceAware(true);
      xmlDocument.setIgnoreWhitespace(true);
      xmlDocument.setDomBuilding(true);
      setParamCount(0);
    }
    catch (EncodingException ex)
    {
    }
    setCacheEnabled(false);
  }

  /*
   *  Releases the XML document and closes the object.
   */
  @Override
  public void close(boolean wait)
  {
    if (xmlDocument != null) xmlDocument.close();
    super.close(wait);
  }

  /*
   *  Returns the Envelope built for the request.
   */
  public String getRequestXml()
  {
    return requestXml;
  }

  /*
   *  Depending on the specified configuration property, returns or sets
   *  a value related to this SOAP object.
   */
  @Override
  protected String getProperty(ConfigProperty prop) throws EncodingException
  {
    if (prop.is("IgnoreBadAttributePrefixes") || prop.is("IgnoreBadElementPrefixes") || prop.is("CacheContent") || prop.is("PreserveWhitespace"))
      return xmlDocument.getProperty(prop);
    else if (prop.is("MethodNamespacePrefix"))
    {
      if (prop.isGet())
        return methodPrefix;
      else
        methodPrefix = prop.getValue();
    }
    else if (prop.is("EncodingStyleNamespacePrefix"))
    {
      if (prop.isGet())
        return encodingStylePrefix;
      else
        encodingStylePrefix = prop.getValue();
    }
    else if (prop.is("XSubTree") && prop.isGet())
    {
      return getRootPath();
    }
    else if (prop.is("RequestPacket") && prop.isGet())
    {
      return getRequestXml();
    }
    else if (prop.is("MethodAttributes"))
    {
      if (prop.isGet())
        return methodAttributes;
      else
        methodAttributes = prop.getValue();
    }
    else
      return super.getProperty(prop);
    return "";
  }

  /*
   *  Builds a SOAP Envelope packet for the specified properties.
   */
  public void build() throws EncodingException
  {
    dispatchOperation(3);
  }

  /*
   *  Parses the specified SOAP Envelope packet.
   */
  public void parse() throws EncodingException
  {
    dispatchOperation(5);
  }

  /*
   *  Cancels the current operation.
   */
  @Override
  public void cancel() throws EncodingException
  {
    dispatchOperation(0);
  }

  /*
   *  Sends a SOAP request to the Web service.
   */
  public void send() throws EncodingException
  {
    dispatchOperation(4);
  }

  /*
   *  Receives a SOAP response from a Web service.
   */
  public void receive() throws EncodingException
  {
    dispatchOperation(2);
  }

  /*
   *  Builds and sends a SOAP request, then parses the SOAP response.
   */
  public void execute() throws EncodingException
  {
    dispatchOperation(1);
  }

  /*
   *  Returns the value of the specified method parameter.
   */
  public String getParameter(String name) throws EncodingException
  {
    // loop through the parameters until the name matches
    for (int index = 0; index < parameters.size(); index++)
    {
      SoapParameter param = (SoapParameter)parameters.elementAt(index);
      if (param.getName().equals(name))
        return param.getValue();
    }

    // the parameter could not be found
    throw new EncodingException(174, "The requested parameter was not found.");
  }

  /*
   *  Associates the XML namespace with the specified URI.
   */
  public void addNamespace(String prefix, String uri) throws EncodingException
  {
    // add the namespace to the list of namespaces
    xmlDocument.getNamespaces().add(new NamespaceEntry(uri, prefix));
  }

  /*
   *  Adds a value for the specified method parameter.
   */
  public void addParameter(String name, String value) throws EncodingException
  {
    // add the parameter to the list of parameters
    parameters.add(new SoapParameter(name, value));
  }

  /*
   *  The value of the SOAPAction sent with the request.
   */
  public String getSoapAction()
  {
    return soapActionUri;
  }

  public void setSoapAction(String value) throws EncodingException
  {
    soapActionUri = (value != null) ? value : "";
  }

  /*
   *  The name of the method specified in the packet.
   */
  public String getMethodName()
  {
    return methodName;
  }

  public void setMethodName(String value) throws EncodingException
  {
    methodName = (value != null) ? value : "";
    if (methodNamespace.length() > 0 || methodName.length() > 0)
      soapActionUri = methodNamespace + "#" + methodName;
  }

  /*
   *  The namespace of the method specified in the packet.
   */
  public String getMethodNamespace()
  {
    return methodNamespace;
  }

  public void setMethodNamespace(String value) throws EncodingException
  {
    methodNamespace = (value != null) ? value : "";
    if (methodNamespace.length() > 0 || methodName.length() > 0)
      soapActionUri = methodNamespace + "#" + methodName;
  }

  /*
   *  The version of SOAP expected in request and response packets.
   */
  public int getSoapVersion()
  {
    return soapVersion;
  }

  public void setSoapVersion(int value)
  {
    soapVersion = value;
  }

  /*
   *  The current path to the root of the XML document.
   */
  public String getRootPath()
  {
    return xmlDocument.getSubTree();
  }

  /*
   *  The collection of XML namespaces relating to data seen in the document.
   */
  public Vector getNamespaces()
  {
    return xmlDocument.getNamespaces();
  }

  /*
   *  The collection of parameters returned by, or used in, the method.
   */
  public Vector getParameters()
  {
    return parameters;
  }

  /*
   *  Resizes the parameters collection.
   */
  private void setParamCount(int count) throws EncodingException
  {
    if (count < 0)
      throw new EncodingException(202, "SOAPParamCount must be greater than or equal to 0.");
    parameters.setSize(count);
  }

  /*
   *  Returns the value of the specified attribute of the current element.
   */
  public String getAttribute(String name)
  {
    return xmlDocument.resolveAttribute(name);
  }

  /*
   *  Returns whether the current element has the specified attribute.
   */
  public boolean hasAttribute(String name)
  {
    return xmlDocument.hasAttribute(name);
  }

  /*
   *  The value of the return value to a SOAP method.
   */
  public String getReturnValue()
  {
    // get the corresponding value in the parameters collection
    SoapParameter param = null;
    if (parameters.size() == 0)
      return "";
    param = (SoapParameter)parameters.elementAt(0);
    return (param != null) ? param.getValue() : "";
  }

  /*
   *  The URI of the SOAP encoding style.
   */
  public String getEncodingStyleUri()
  {
    return encodingStyleUri;
  }

  public void setEncodingStyleUri(String value) throws EncodingException
  {
    encodingStyleUri = (value != null) ? value : "";
  }

  /*
   *  The inner XML of the SOAP Header element.
   */
  public String getHeaderXml()
  {
    return headerXml;
  }

  public void setHeaderXml(String value) throws EncodingException
  {
    headerXml = (value != null) ? value : "";
  }

  /*
   *  The message body as a string.
   */
  public String getRequestBody()
  {
    // fall back to the default bytes when the body is empty
    byte[] buffer = getBodyBytes();
    if (buffer.length == 0) buffer = getDefaultBytes();
    return Base64.toText(buffer);
  }

  public void setRequestBody(String value) throws EncodingException
  {
    // use the specified string as the body for this message
    setBody((value != null) ? Base64.toBytes(value) : emptyBody);
  }

  /*
   *  Style used for passing SOAP method parameters.
   */
  public int getParamStyle()
  {
    return parameterStyle;
  }

  public void setParamStyle(int value) throws EncodingException
  {
    parameterStyle = value;
  }

  /*
   *  The collection of XmlNode objects at the current location.
   */
  public Vector getChildNodes()
  {
    return xmlDocument.getNodes();
  }

  /*
   *  The number of child XmlNode objects at the current location.
   */
  public int getChildCount()
  {
    return xmlDocument.getNodes().size();
  }

  /*
   *  The local name of the current element.
   */
  public String getElementName()
  {
    return xmlDocument.getElementName();
  }

  /*
   *  The prefix of the current element.
   */
  public String getElementPrefix()
  {
    return xmlDocument.getElementPrefix();
  }

  /*
   *  The type of the current element.
   */
  public String getElementType()
  {
    return xmlDocument.getNamespace();
  }

  /*
   *  The text of the current element.
   */
  public String getElementText()
  {
    return xmlDocument.getSourceName();
  }

  /*
   *  Moves the document to the specified path.
   */
  public void selectPath(String path) throws EncodingException
  {
    xmlDocument.setDocumentUri(path);
  }

  /*
   *  The fully qualified name of the current element.
   */
  public String getNodeName()
  {
    return xmlDocument.getNodeName();
  }

  /*
   *  The XML data transmitted for each method request.
   */
  public String getPayload()
  {
    // determine which payload style to use
    String payloadXml = "";
    switch (parameterStyle)
    {
      // generate escaped XML
      case 0:
        payloadXml = escapeXml(xmlDocument.getSourceName(), false);
        break;

      // use raw value property
      case 1:
        payloadXml = xmlDocument.getSourceName();
        break;

      // wrap the value in an element
      case 2:
        payloadXml = buildElement();
        break;
    }

    // return the generated payload XML
    return payloadXml;
  }

  /*
   *  Builds the XML for the element.
   */
  public String buildElement()
  {
    // build the element from the current properties
    if (xmlDocument.getSourceName().length() > 0)
    {
      return "<" + xmlDocument.getElementName() + ">"
             + xmlDocument.getSourceName()
             + "</" + xmlDocument.getElementName() + ">";
    }
    else
    {
      return "<" + xmlDocument.getElementName() + "/>";
    }
  }

  /*
   *  Returns the namespace for the SOAP envelope.
   */
  public String getEnvelopeNamespace()
  {
    switch (getSoapVersion())
    {
      // SOAP 1.2
      case 1:
        return "http://www.w3.org/2003/05/soap-envelope";
      default:
        return "http://schemas.xmlsoap.org/soap/envelope/";
    }
  }

  /*
   *  Returns the content type for the SOAP request.
   */
  public String getContentType()
  {
    switch (getSoapVersion())
    {
      // SOAP 1.2
      case 1:
        return "application/soap+xml; action=\"" + soapActionUri + "\";charset=UTF-8";
      default:
        return "text/xml;charset=UTF-8";
    }
  }

  /*
   *  Dispatches the specified operation.
   */
  @Override
  public void dispatchOperation(int operation) throws EncodingException
  {
    runOperation(operation);
  }

  /*
   *  Builds an escaped version of the specified string.
   */
  private static String escapeXml(String value, boolean escapeQuotes)
  {
    StringBuffer buffer = new StringBuffer();
    char ch = 0;
    for (int index = 0; index < value.length(); index++)
    {
      ch = value.charAt(index);
      switch (ch)
      {
        case '\t':
        case '\n':
        case '\r':
        case ' ':
          buffer.append(ch);
          break;

        case '\"':
          if (escapeQuotes)
            buffer.append("&quot;");
          else
            buffer.append(ch);
          break;

        case '&':
          buffer.append("&amp;");
          break;

        case '<':
          buffer.append("&lt;");
          break;

        case '>':
          buffer.append("&gt;");
          break;

        default:
          buffer.append(ch);
          break;
      }
    }
    return buffer.toString();
  }

  /*
   *  Performs a SOAP operation.
   */
  private void runOperation(int operation) throws EncodingException
  {
    // stop any pending operation
    if (operation == 0)
    {
      stopTransfer();
      return;
    }

    // change the current state if possible
    synchronized (stateLock)
    {
      // ensure that no operation is in progress
      if (operationState != 0)
        throw new EncodingException(168, "Busy performing current operation.");

      // initialize the headers and response properties
      prepareState();

      // change the current operation
      operationState = operation;
    }

    // restore the idle operation state when finished
    try
    {
      // perform the specified operation
      switch (operation)
      {
        // build, send and parse
        case 1:
          buildEnvelope();
          super.dispatchOperation(2);
          parseResponseBody();
          break;

        case 2:
          setBody(emptyBody);
          xmlDocument.reset();
          setParamCount(0);
          super.dispatchOperation(4);
          break;

        // build the request packet
        case 3:
          buildEnvelope();
          break;

        case 4:
          super.dispatchOperation(2);
          setBody(emptyBody);
          break;

        // parse the response packet
        case 5:
          parseResponseBody();
          break;
      }
    }
    catch (EncodingException ex)
    {
      // process any response that was received
      setBody(emptyBody);
      if (getResponseContentType().indexOf("xml") > -1)
        parseResponseBody();

      // report errors encountered during the operation
      handleException(ex);
    }
    finally
    {
      // allow other operations to use this object now
      synchronized (stateLock)
      {
        operationState = 0;
        if (lastError != null)
        {
          if (lastError.getCode() == 201)
            clearSession();
          finishStateChange();
        }
      }
    }
  }

  /*
   *  Initializes request headers before sending.
   */
  @Override
  protected void appendHeaders(StringBuffer buffer)
  {
    // add the SOAPAction header for SOAP 1.1
    if (getSoapVersion() == 0)
    {
      buffer.append("SOAPAction: " + soapActionUri + "\r\n");
    }
  }

  /*
   *  Returns the prefix for the SOAP namespace.
   */
  private String getEnvelopePrefix()
  {
    // loop through the namespaces to examine each URI
    String envelopeNs = getEnvelopeNamespace();
    for (int index = 0; index < getNamespaces().size(); index++)
    {
      NamespaceEntry ns = (NamespaceEntry)getNamespaces().get(index);
      if (envelopeNs.equalsIgnoreCase(ns.getUri()))
        return ns.getPrefix();
    }
    return "SOAP-ENV";
  }

  /*
   *  Builds a SOAP Envelope packet to send to a Web Service.
   */
  protected void buildEnvelope() throws EncodingException
  {
    // check for missing properties
    if (methodName.length() == 0)
      throw new EncodingException(171, "No method name. Please specify a valid MethodName.");
    if (methodNamespace.length() == 0)
      throw new EncodingException(172, "No method URI. Please specify a valid MethodURI.");

    // initialize the content type before dispatching
    setContentType(getContentType());

    // build the SOAP Envelope packet
    String envPrefix = getEnvelopePrefix();
    String envNs = getEnvelopeNamespace();
    StringBuffer buffer = new StringBuffer();
    buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    buffer.append("<" + envPrefix + ":Envelope xmlns:" + envPrefix + "=\"" + envNs + "\"");
    if (encodingStyleUri.length() > 0)
      buffer.append(" " + envPrefix + ":" + encodingStylePrefix + "=\"" + encodingStyleUri + "\"");

    // add the namespaces specific to this message packet
    for (int index = 0; index < xmlDocument.getNamespaces().size(); index++)
    {
      NamespaceEntry ns = (NamespaceEntry)xmlDocument.getNamespaces().get(index);
      if (!ns.matchesUri(envNs))
      {
        buffer.append(" xmlns:")
            .append(ns.getPrefix())
            .append("=\"")
            .append(ns.getUri()).append("\"");
      }
    }
    buffer.append(">");

    // add a header element if the header xml is defined
    if (headerXml.length() > 0)
      buffer.append("<" + envPrefix + ":Header>" + headerXml + "</" + envPrefix + ":Header>");
    buffer.append("<" + envPrefix + ":Body>" + "<");

    // append the namespace for the method if present
    if (methodPrefix.length() > 0) buffer.append(methodPrefix + ":");
    buffer.append(methodName);
    if (methodNamespace.length() > 0)
    {
      buffer.append(" xmlns");
      if (methodPrefix.length() > 0) buffer.append(":" + methodPrefix);
      buffer.append("=\"" + methodNamespace + "\"");
    }

    // append the method attributes if any have been specified
    if (methodAttributes != null && methodAttributes.length() > 0)
    {
      if (!methodAttributes.startsWith(" "))
        buffer.append(" ");
      buffer.append(methodAttributes);
    }

    // close the method element tag
    buffer.append(">");

    // add the SOAP parameters
    for (int index = 0; index < parameters.size(); index++)
    {
      // get the data to write to the parameter
      SoapParameter param = (SoapParameter)parameters.elementAt(index);
      if (param == null) continue;
      String name = param.getName();
      if (name == null) name = "";
      String value = param.getValue();
      if (value == null)
        value = "";
      else if (parameterStyle == 0)
        value = escapeXml(value, false);
      String attrs = param.getAttributes();
      if (attrs == null)
        attrs = "";
      else if (attrs.length() > 0)
      {
        if (parameterStyle == 1)
          attrs = escapeXml(attrs, false);
        attrs = " " + attrs;
      }

      // append the parameter's inner XML to the buffer
      buffer.append("<" + name + attrs + ">" + value);
      buffer.append("</" + name + ">");
    }

    // close the packet body and envelope elements
    if (methodPrefix.length() > 0)
      buffer.append("</" + methodPrefix + ":");
    else
      buffer.append("</");
    buffer.append(methodName + ">" + "</" + envPrefix + ":Body>");
    buffer.append("</" + envPrefix + ":Envelope>");

    // pass the request packet information to the client
    requestXml = buffer.toString();
    setBody(Base64.toBytes(requestXml));
  }

  /*
   *  Parses XML from the message body.
   */
  protected void loadResponse() throws EncodingException
  {
    // load the message body into the document
    xmlDocument.reset();
    xmlDocument.input(getRequestBody());
    xmlDocument.finish();
  }

  /*
   *  Parses the SOAP response packet.
   */
  protected void parseResponseBody() throws EncodingException
  {
    // load the response body message into the document
    loadResponse();

    // report a SOAP fault if one was returned
    if (xmlDocument.hasPath("/Envelope/Body/Fault"))
    {
      xmlDocument.setDocumentUri("/Envelope/Body/Fault");
      throw new EncodingException(173, "SOAP Fault. See the FaultCode or FaultString property for details.");
    }

    // clear the current parameters collection
    setParamCount(0);

    // get the number of child elements in the document
    xmlDocument.setDocumentUri("/Envelope/Body/[1]");
    int count = xmlDocument.getNodes().size();

    // add the current values to the parameter collection
    for (int index = 1; index <= count; index++)
    {
      xmlDocument.setDocumentUri("/Envelope/Body/[1]/[" + index + "]");
      StringBuffer attrList = new StringBuffer();
      boolean isFirst = true;
      for (int attrIndex = 0; attrIndex < xmlDocument.getAttributes().size(); attrIndex++)
      {
        XmlAttribute node = (XmlAttribute)xmlDocument.getAttributes().elementAt(attrIndex);
        if (!isFirst) attrList.append(' ');
        attrList.append(node.getName()).append("=\"").append(node.getValue()).append("\"");
        isFirst = false;
      }
      parameters.add(new SoapParameter(
          xmlDocument.getElementName(),
          xmlDocument.getSourceName(),
          attrList.toString()));
    }
  }

  /*
   *  The SOAP fault code.
   */
  public String getFaultCode()
  {
    // read the fault code for the SOAP version in use
    String value = "";
    switch (getSoapVersion())
    {
      // SOAP 1.2
      case 1:
        if (xmlDocument.hasPath("/Envelope/Body/Fault/Code/Value"))
        {
          xmlDocument.setDocumentUri("/Envelope/Body/Fault/Code/Value");
          value = xmlDocument.getSourceName();
          if (xmlDocument.hasPath("../Subcode/Value"))
          {
            xmlDocument.setDocumentUri("../Subcode/Value");
            value += " " + xmlDocument.getSourceName();
          }
        }
        break;

      default:
        if (xmlDocument.hasPath("/Envelope/Body/Fault/faultcode"))
        {
          xmlDocument.setDocumentUri("/Envelope/Body/Fault/faultcode");
          value = xmlDocument.getSourceName();
        }
        break;
    }
    return value;
  }

  /*
   *  The SOAP reason string.
   */
  public String getFaultString()
  {
    // read the fault string for the SOAP version in use
    switch (getSoapVersion())
    {
      // SOAP 1.2
      case 1:
        if (xmlDocument.hasPath("/Envelope/Body/Fault/Reason/Text"))
        {
          xmlDocument.setDocumentUri("/Envelope/Body/Fault/Reason/Text");
          return xmlDocument.getSourceName();
        }
        break;

      default:
        if (xmlDocument.hasPath("/Envelope/Body/Fault/faultstring"))
        {
          xmlDocument.setDocumentUri("/Envelope/Body/Fault/faultstring");
          return xmlDocument.getSourceName();
        }
        break;
    }
    return "";
  }

  /*
   *  Information about which SOAP intermediary caused the fault to happen.
   */
  public String getFaultActor()
  {
    // read the fault actor for the SOAP version in use
    switch (getSoapVersion())
    {
      // SOAP 1.2
      case 1:
        if (xmlDocument.hasPath("/Envelope/Body/Fault/Role"))
        {
          xmlDocument.setDocumentUri("/Envelope/Body/Fault/Role");
          return xmlDocument.getSourceName();
        }
        break;

      default:
        if (xmlDocument.hasPath("/Envelope/Body/Fault/faultactor"))
        {
          xmlDocument.setDocumentUri("/Envelope/Body/Fault/faultactor");
          return xmlDocument.getSourceName();
        }
        break;
    }
    return "";
  }

  /*
   *  Forwards an error to the event listener.
   */
  @Override
  public void onError(int errorCode, String description)
  {
    if (eventListener != null)
      eventListener.onError(errorCode, description);
  }

  /*
   *  Forwards an XML element to the event listener.
   */
  @Override
  public void onElement(String namespaceUri, int index, String name, String extendedType)
  {
    if (eventListener != null)
      eventListener.onElement(namespaceUri, index, name);
  }

  /*
   *  Forwards binary data to the event listener.
   */
  @Override
  public void onBinaryData(String name, boolean[] done)
  {
    if (eventListener != null)
      eventListener.onBinaryData(name, done);
  }

  /*
   *  Forwards a status message to the event listener.
   */
  @Override
  public void onStatus(int code, String message)
  {
    super.onStatus(code, message);
    if (eventListener != null)
      eventListener.onStatus(code, message);
  }

  /*
   *  Forwards an XML attribute to the event listener.
   */
  @Override
  public void onAttribute(String name, String value)
  {
    if (eventListener != null)
      eventListener.onAttribute(name, value);
  }

  /*
   *  Forwards an item to the event listener.
   */
  @Override
  public void onItem(String elementName, String prefix, String namespaceUri, String extendedType, String xml, boolean inList)
  {
    if (eventListener != null)
      eventListener.onItem(elementName, prefix, namespaceUri, extendedType, xml, inList);
  }

  /*
   *  Forwards state changes of the first stream to the event listener.
   */
  @Override
  public void onState(int state)
  {
    if (state == 1)
    {
      if (eventListener != null)
        eventListener.onState(state);
    }
  }

  /*
   *  Forwards data read on the first stream to the event listener.
   */
  @Override
  public void onData(int streamId, long offset, byte[] data)
  {
    if (streamId == 1)
    {
      if (eventListener != null)
        eventListener.onData(streamId, offset, channels[streamId].readData(offset));
    }
  }

  /*
   *  Forwards the finish of the first stream to the event listener.
   */
  @Override
  public void onFinish(int operation)
  {
    if (operation == 1)
    {
      if (eventListener != null)
        eventListener.onFinish(operation);
    }
  }

  /*
   *  Forwards an informational message to the event listener.
   */
  @Override
  public void onMessage(int code, String message)
  {
    if (eventListener != null)
      eventListener.onMessage(code, message);
  }
}
