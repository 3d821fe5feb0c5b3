/*
 * Sends one HTTP request through an HttpTransport configured from the inherited request settings:
 * URL, method, authentication, proxy, firewall, cookies, headers and body. It then decodes the
 * response bytes into text using the response charset, falling back to the configured one. The
 * class is also a ResponseListener. Its callbacks record the status, lower-cased headers, cookies,
 * body and trace bytes, and first forward each one to the optional listener2 set through
 * setListener. execute resets responseHeaders and responseCookies before each send; the callbacks
 * fill them, and logBuffer is built by beginTrace/appendTrace and flushed by endTrace or by the
 * finally block of execute. Multipart bodies are assembled by hand with copyOf and copyInto,
 * around a boundary made by generateBoundary.
 */
package LanveZa;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;

public class HttpConnection extends RsbHttpRequest implements ResponseListener {
	@Override 
	protected void execute() throws RSBException
	{
		// All configuration below must be applied to this transport before the do… call near the
		// end; the transport is disposed in the finally block, so it serves exactly one send.
		HttpTransport request = new HttpTransport(this);

	    // Set the send/receive buffer sizes
	    request.config("OutBufferSize=0x10100");
	    request.config("InBufferSize=0x10100");

	    request.setTrackRedirects(true);

	    // For some platforms we need to use different HTTP settings
	    if (StringUtils.isAppEngineRuntime())
	    {
	        request.config("UsePlatformHTTPClient=true");
	    }

	    // Set the user agent
	    request.config("UserAgent=" + this.getUserAgent());

	    // Record the traffic to a file
	    if (!StringUtils.isEmpty(recordToFile)) {
	    	// The file path is wrapped in double quotes inside the config string, as are
	    	// Authorization and KerberosSPN, while most other values are passed bare.
	    	request.config("RecordToFile=\"" + recordToFile + "\"");
		}

	    // Set the authorization header value
	    if (!StringUtils.isEmpty(authorization))
	    {
	        request.config("Authorization=\"" + authorization + "\"");
	    }

	    // Some additional user supplied parameters
	    if (extraParams != null && extraParams.length > 0) {
	        // Each entry is passed verbatim as a config string; they run before the HTTPVersion
	        // and Kerberos config calls further down, so those later calls are applied after them.
	        for (int i=0; i < (extraParams.length); i++)
	        {
	            request.config(extraParams[i]);
	        }
	    }

	    // Init the temp variables
	    dataText = null;
	    // Fresh tables for every call, so headers and cookies from an earlier execute on the same
	    // object are not mixed with the ones addHeader2 and addCookie collect now.
	    responseCookies = new Hashtable();
	    responseHeaders = new Hashtable();

	    // Set the URL
	    request.setUrl(this.url);

	    // Set the authorization scheme
	    if (!StringUtils.isEmpty(this.authScheme))
	    {
	        // Scheme names match ignoring case; an unrecognised name sets no scheme at all and
	        // leaves the transport's own setting.
	        if (this.authScheme.equalsIgnoreCase("basic"))
	        {
	            request.setAuthScheme(AUTH_BASIC);
	        }
	        else if (this.authScheme.equalsIgnoreCase("digest"))
	        {
	            request.setAuthScheme(AUTH_DIGEST);
	        }
	        else if (this.authScheme.equalsIgnoreCase("none"))
	        {
	            request.setAuthScheme(AUTH_NONE);
	        }
	        else if (this.authScheme.equalsIgnoreCase("ntlm"))
	        {
	            request.setAuthScheme(AUTH_NTLM);
	        }
	        else if (this.authScheme.equalsIgnoreCase("negotiate"))
	        {
	            // The KDC and realm are only sent with the negotiate scheme, whereas the SPN below
	            // is sent whenever it is set, whatever the scheme.
	            request.setAuthScheme(AUTH_NEGOTIATE);
	            if (!StringUtils.isEmpty(kerberosKdc))
	            {
	                request.config("KerberosKDC=" + kerberosKdc);
	            }

	            if (!StringUtils.isEmpty(kerberosRealm))
	            {
	                request.config("KerberosRealm=" + kerberosRealm);
	            }
	        }
	    }

	    if (!StringUtils.isEmpty(kerberosSpn))
	    {
	        // Set the server SPN
	        request.config("KerberosSPN=\"" + kerberosSpn + "\"");
	    }

	    // If we are sending the data in the querystring we need to add it to the url
	    if (this.httpMethod.equalsIgnoreCase("post") && !(StringUtils.isEmpty(this.encodingType)))
	    {
	        // A POST with querystring encoding is turned into a GET: the field httpMethod itself
	        // becomes "get", so the method dispatch below takes the GET branch, and the change
	        // stays on this object for later calls.
	        if (this.encodingType.equalsIgnoreCase("querystring"))
	        {
	            this.httpMethod = "get";
	            request.setUrl(this.url + "?" + this.buildQueryString(this.formFields));
	        }
	    }

	    // Http version
	    request.config("HTTPVersion=" + this.httpVersion);

	    //  Retrieve the ssl client cert
	    if (this.sslCertStore != null)
	    {
	        InputStream clientCert = null;
			try {
				// Any failure opening the certificate store is rethrown as a QueryException that
				// carries only the original message.
				clientCert = StringUtils.openInputStream(this.context, this.sslCertStore);
			} catch (Exception e) {
				throw new QueryException(e.getMessage());
			}
	        request.setSslCert(clientCert);
	    }

	    // Set to follow redirects if required
	    if (this.followRedirects)
	    {
	        request.setFollowRedirects(1);
	    }
	    else
	    {
	        request.setFollowRedirects(0);
	    }

	    // Add cookies to the request
	    if (this.cookies != null && this.cookies.size() > 0)
	    {
	        // Each stored name/value pair becomes one request cookie; values are cast to String,
	        // so the table must hold only strings.
	        for (Enumeration e = this.cookies.keys(); e.hasMoreElements();)
	        {
	            String keyValue = (String)e.nextElement();
	            request.addCookie(keyValue, (String)this.cookies.get(keyValue));
	        }
	    }

	    // Add custom headers to the request
	    if (this.headers != null && this.headers.size() > 0)
	    {
	        // Headers are joined as "Name: value" lines separated by CRLF, in Hashtable
	        // enumeration order; an empty value is written as two quote characters, e.g. {A="1",
	        // B=""} gives "A: 1\r\nB: \"\"\r\n".
	        StringBuffer headerValue = new StringBuffer();
	        for (Enumeration e = this.headers.keys(); e.hasMoreElements();)
	        {
	            String keyValue = (String)e.nextElement();
	            String value = (String)this.headers.get(keyValue);
	            headerValue.append(keyValue);
	            headerValue.append(": ");
	            if (StringUtils.isEmpty(value))
	            {
	                headerValue.append("\"\"");
	            }
	            else
	            {
	                headerValue.append(value);
	            }

	            headerValue.append("\r\n");
	        }

	        // Drops the final "\r\n"; the size check above guarantees at least one line, so the
	        // buffer holds at least two characters to cut.
	        request.setOtherHeaders(headerValue.toString().substring(0, headerValue.length()-2));
	    }

	    // Set the ifModifiedSince header
	    if (!StringUtils.isEmpty(ifModifiedSince))
	    {
	        request.setIfModifiedSince(ifModifiedSince);
	    }

	    // Set the timeout
	    request.setTimeout(timeout);

	    // Set the referer
	    if (!StringUtils.isEmpty(referer))
	    {
	        request.setReferer(referer);
	    }

	    if (!StringUtils.isEmpty(user))
	    {
	        request.setUser(user);
	    }

	    if (!StringUtils.isEmpty(password))
	    {
	        request.setPassword(password);
	    }

	    // The proxy is used only when a server is set and proxyAutoDetect is not exactly "true"
	    // (case-sensitive), so proxyAutoDetect must be non-null whenever proxyServer is set.
	    if (!StringUtils.isEmpty(this.proxyServer) && !this.proxyAutoDetect.equals("true"))
	    {
	        request.setProxy(this.proxyServer, this.proxyPort);
	        String authScheme = this.getProxyAuthScheme();
	        if (!StringUtils.isEmpty(authScheme))
	        {
	            if (authScheme.equalsIgnoreCase("basic"))
	            {
	                request.setProxyAuthScheme(AUTH_BASIC);
	            }
	            else if (authScheme.equalsIgnoreCase("digest"))
	            {
	                request.setProxyAuthScheme(AUTH_DIGEST);
	            }
	            else if (authScheme.equalsIgnoreCase("proprietary"))
	            {
	                request.setProxyAuthScheme(AUTH_PROPRIETARY);
	            }
	            else if (authScheme.equalsIgnoreCase("none"))
	            {
	                request.setProxyAuthScheme(AUTH_NONE);
	            }
	            else if (authScheme.equalsIgnoreCase("ntlm"))
	            {
	                request.setProxyAuthScheme(AUTH_NTLM);
	            }
	            else if (authScheme.equalsIgnoreCase("negotiate"))
	            {
	                request.setProxyAuthScheme(AUTH_NEGOTIATE);
	            }
	        }

	        if (!StringUtils.isEmpty(this.proxyUser))
	        {
	            request.setProxyUser(this.proxyUser);
	        }

	        if (!StringUtils.isEmpty(this.proxyPassword))
	        {
	            request.setProxyPassword(this.proxyPassword);
	        }

	        String ProxyAuthorization = this.getProxyAuthorization();
	        if (!StringUtils.isEmpty(ProxyAuthorization))
	        {
	            request.config("ProxyAuthorization=" + ProxyAuthorization);
	        }

	        // Set the proxy mode
	        String proxyAuthType = this.getProxySslType();
	        // Maps the proxy SSL type to a proxy mode; "tunnel" passes the literal 3, and any
	        // unrecognised value sets no mode.
	        if (proxyAuthType.equalsIgnoreCase("auto"))
	        {
	            request.setProxyMode(PROXY_AUTO);
	        }
	        else if (proxyAuthType.equalsIgnoreCase("always"))
	        {
	            request.setProxyMode(PROXY_ALWAYS);
	        }
	        else if (proxyAuthType.equalsIgnoreCase("never"))
	        {
	            request.setProxyMode(PROXY_NEVER);
	        }
	        else if (proxyAuthType.equalsIgnoreCase("tunnel"))
	        {
	            request.setProxyMode(3);
	        }
	    }

	    // Firewall settings are independent of the proxy block; resetFirewall runs first, so host,
	    // port, credentials and type are all set afresh.
	    if (!StringUtils.isEmpty(this.getFirewallServer()))
	    {
	        // Configure the firewall
	        request.resetFirewall();
	        request.setFirewallHost(this.getFirewallServer());
	        request.setFirewallPort(this.getFirewallPort());
	        // Despite its name, this local holds the firewall user; the firewall password is only
	        // set when that user is non-empty.
	        String sslTunnelClientCert = this.getFirewallUser();
	        if (!StringUtils.isEmpty(sslTunnelClientCert))
	        {
	            // Set the firewall user
	            request.setFirewallUser(sslTunnelClientCert);

	            // Set the firewall password
	            request.setFirewallPassword(this.getFirewallPassword());
	        }

	        String sslTunnelAuth = this.getFirewallType();
	        if (sslTunnelAuth.equalsIgnoreCase("none"))
	        {
	            request.setFirewallType(InputNames.FIREWALL_NONE);
	        }
	        else if (sslTunnelAuth.equalsIgnoreCase("tunnel"))
	        {
	            request.setFirewallType(InputNames.FIREWALL_TUNNEL);
	        }
	        else if (sslTunnelAuth.equalsIgnoreCase("socks4"))
	        {
	            request.setFirewallType(InputNames.FIREWALL_SOCKS4);
	        }
	        else if (sslTunnelAuth.equalsIgnoreCase("socks5"))
	        {
	            request.setFirewallType(InputNames.FIREWALL_SOCKS5);
	        }
	    }

	    // If we are sending the data in the body, we need to convert it to bytes
	    byte[] postData = StringUtils.getBytes(this.dataSource, this.charset);

	    if (this.httpMethod.equalsIgnoreCase("patch"))
	    {
	        request.setHttpMethod("PATCH");
	        request.setContentType(this.contentType);
	        request.setPostData(postData);
	    }
	    else if (this.httpMethod.equalsIgnoreCase("put"))
	    {
	        request.setHttpMethod("PUT");
	        request.setContentType(this.contentType);
	        request.setPostData(postData);
	    }
	    else if (this.httpMethod.equalsIgnoreCase("post"))
	    {
	        // Set the content type
	        request.setContentType(this.contentType);

	        // Set the post data depending of the encoding type
	        if (this.encodingType.equalsIgnoreCase("querystring"))
	        {
	            request.setUrl(this.url + "?" + this.buildQueryString(this.formFields));
	            request.setHttpMethod("GET");
	        }
	        else if (this.encodingType.equalsIgnoreCase("multipartformdata"))
	        {
	            // The boundary is created lazily, and buildFormData below relies on boundaryLine
	            // already existing.
	            if (StringUtils.isEmpty(this.boundary))
	            {
	                this.generateBoundary();
	            }

	            request.setHttpMethod("POST");
	            request.setContentType("multipart/form-data; boundary=\"" + this.boundary + "\"");

	            // Build the multipart body
	            byte[] arr = null;

	            // Add the boundary
	            arr = new byte[1];

	            // The multipart body is built as "\n" + boundaryLine + "\n" + the form parts (each
	            // ending in the boundary line and "\n") and then closed; byte 10 is the newline
	            // character.
	            arr[0] = 10;

	            int arrIndex = arr.length;
	            // Grows the one-byte array by the boundary line plus one byte for the newline,
	            // then copies the boundary line in at index 1, right after the leading newline.
	            arr = copyOf(arr, arr.length + this.boundaryLine.length + 1);

	            copyInto(this.boundaryLine, arr, arrIndex);

	            arr[arr.length-1] = 10;

	            // Form fields
	            byte[] formArr = StringUtils.getBytes(this.buildFormData(this.formFields), this.charset);

	            arrIndex = arr.length;
	            arr = copyOf(arr, arr.length + formArr.length);

	            copyInto(formArr, arr, arrIndex);

	            // With no form fields, buildFormData returns "", so the body becomes "\n--B--\n"
	            // for a boundary line "--B".
	            arr = closeBoundary(arr);

	            // Set the multi part form data
	            request.setPostData(arr);
	        }
	        else
	        {
	            request.setHttpMethod("POST");
	            // The form fields are URL-encoded into the body only when dataSource yielded no
	            // bytes.
	            if (postData == null || postData.length == 0)
	            {
	                postData = StringUtils.getBytes(this.buildQueryString(this.formFields), this.charset);
	            }

	            // Set the content type
	            if (StringUtils.isEmpty(request.getContentType()))
	            {
	                request.setContentType("application/x-www-form-urlencoded");
	            }

	            request.setPostData(postData);
	        }
	    }
	    else if (this.httpMethod.equalsIgnoreCase("get"))
	    {
	        request.setHttpMethod("GET");
	    }
	    else if (this.httpMethod.equalsIgnoreCase("delete"))
	    {
	        request.setHttpMethod("DELETE");
	    }
	    else if (this.httpMethod.equalsIgnoreCase("upload"))
	    {
	        // Make sure there is a boundary
	        if (StringUtils.isEmpty(this.boundary))
	        {
	            this.generateBoundary();
	        }

	        // Set the content type
	        request.setHttpMethod("POST");
	        request.setContentType("multipart/form-data; boundary=\"" + this.boundary + "\"");

	        // Start with the boundary in the begining
	        byte[] arr = new byte[0];
	        arr = copyOf(arr, this.boundaryLine.length + 1);

	        copyInto(this.boundaryLine, arr, 0);

	        arr[this.boundaryLine.length] = 10;

	        // Add the form fields
	        if (this.extraBytes != null && this.extraBytes.length > 0)
	        {
	            int arrIndex = arr.length;

	            // Form fields
	            byte[] formArr = StringUtils.getBytes(this.buildFormData(this.formFields), this.charset);

	            arr = copyOf(arr, arr.length + formArr.length);

	            copyInto(formArr, arr, arrIndex);
	        }

	        // Add the files
	        if (this.fileBytes != null && this.fileBytes.length > 0)
	        {
	            int arrIndex = arr.length;
	            arr = copyOf(arr, arr.length + this.fileBytes.length);

	            copyInto(this.fileBytes, arr, arrIndex);
	        }

	        arr = closeBoundary(arr);

	        // Set the upload data
	        request.setPostData(arr);
	    }

	    // Make the call
	    try {
	        request.setStartPosition(0L);
	        // This timestamp starts the "[Request]" section that the finally block writes to the
	        // debug log.
	        sessionToken = StringUtils.formatDate(StringUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        if (this.httpMethod.equalsIgnoreCase("get"))
                        {
	            // For GET with a trace file, a "[Request]" line with the URL is appended before
	            // sending, using the same level tag 2 as beginTrace.
	            if (!StringUtils.isEmpty(this.traceLogFile) && context != null) {
						String tracelocl_1 = StringUtils.formatDate(StringUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
						StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes(tracelocl_1 + "\t" + 2 + "\t" + "[Request]" + "GET " + request.getUrl() + "\r\n"), this.traceLogFile, false, true);
					}
                            request.doGet(request.getUrl());
                        }
                        else if (this.httpMethod.equalsIgnoreCase("head"))
                        {
                            request.doHead(request.getUrl());
                        }
                        else if (this.httpMethod.equalsIgnoreCase("put"))
                        {
                            request.doPut(request.getUrl());
                        }
                        else
                        {
                            // POST, PATCH, DELETE, upload and any unrecognised method all go
                            // through doRequest, which sends with whatever method was set on the
                            // transport above.
                            request.doRequest(request.getUrl());
                        }

                // Get the response byte's

	        responseBytes = request.getResponseBody();

	        // Set the data text

	        String charset = getCharsetFromContentType(this.getResponseContentType());

	        if (!StringUtils.isEmpty(charset)) {
	            // The server returned a charset (probably text/html)
	        	//Handle non-supported charsets
	        	try {
	        		//If the charset is not valid, we continue with the one passed into the operation
	            	dataText = StringUtils.bytesToString(responseBytes, charset);
	        	} catch (Exception ex) {
					dataText = StringUtils.bytesToString(responseBytes, this.charset);
				}
	        } else {
	            // The server didn't return a charset but we have an encoding parameter
	        	dataText = StringUtils.bytesToString(responseBytes, this.charset);
	        }
	    }
	    catch (Exception ex)
	    {
	        // Make sure we return the data
	    	dataText = StringUtils.bytesToString(request.getResponseBody(), this.charset);

	        throw new QueryException(ex);
	    } finally {
	    	
	    
	        // A pending trace buffer is flushed here instead of writing the debug log, so a single
	        // call writes to at most one of the two logs; write errors are swallowed in both
	        // cases.
	        if (!StringUtils.isEmpty(this.traceLogFile) && context != null && logBuffer != null && logBuffer.length > 0) {
	        	try {
	        		  StringUtils.writeFile(this.context, logBuffer,  this.traceLogFile, false, true);
	        	      StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes("\r\n"),  this.traceLogFile, false, true);
	        	      logBuffer = null;
	        	    } catch (Exception e) {
	        	    }
	        } else { 

	        	// Write the debug log
	        	if (!StringUtils.isEmpty(this.debugLogFile) && context != null) {
	        		try {
	        			
	        			 // Each debug-log write sits inside one try, so a failure stops the rest
	        			 // of the log but never changes the request's result or exception.
	        			 StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes(this.sessionToken + "\t" + 3 + "\t" + "[Request]\r\n"),  this.debugLogFile, false, true);
	        			StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes("HTTP Auth Scheme: " + request.getAuthScheme()),  this.debugLogFile, false, true);
	        			
	        			StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes("\r\nUser: " + request.getUser()),  this.debugLogFile, false, true);
	        			// The password itself is never written to the log
	        			StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes("\r\nPassword: " + (StringUtils.isEmpty(request.getPassword()) ? "" : "********") + "\r\n"),  this.debugLogFile, false, true);

	        			 if (request.getAuthScheme() == AUTH_NTLM){
	        				 if (StringUtils.isEmpty(request.getUser())  && StringUtils.isEmpty(request.getPassword())){
	        					 StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes("NTLM: User and password were not specified, using credentials from the credential cache.\r\n"),  this.debugLogFile, false, true);
	        					 
	        					 // statusCode is the value last recorded by the status callbacks
	        					 // during the send.
	        					 if (statusCode == 401){
	        						 StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes("NTLM: The server requested authentication but credentials were not specified and none were found in credential cache.\r\n"),  this.debugLogFile, false, true);
	        					 }
	        				 }
	        			 }
	        			 if (request.getAuthScheme() == AUTH_NEGOTIATE){
	        				 StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes(request.config("KerberosLog")),  this.debugLogFile, false, true);
	        			 }

	        			 StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes(request.config("SentHeaders")),  this.debugLogFile, false, true);

	        			// The raw request and response bodies are logged only when
	        			// verifyServerCert is true or fullLogFile is set; otherwise only headers
	        			// and credentials info are written.
	        			if(this.verifyServerCert || !StringUtils.isEmpty(fullLogFile))
	        			{
	        				 StringUtils.writeFile(this.context, request.getSentBody(),  this.debugLogFile, false, true);
	        			}
	        		     StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes("\r\n"),  this.debugLogFile, false, true);
	        			  // extraLogFile holds the timestamp that beginTrace records when the
	        			  // response trace starts.
	        			  StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes(this.extraLogFile + "\t" + 3 + "\t" + "[Response]\r\n" + request.getResponseHeaders()),  this.debugLogFile, false, true);
	        			
	        			if(this.verifyServerCert || !StringUtils.isEmpty(fullLogFile))
	        			{
	        				StringUtils.writeFile(this.context, request.getResponseBody(),  this.debugLogFile, false, true);
	        			}

	        			StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes("\r\n"),  this.debugLogFile, false, true);
	        		} catch(Exception ex){}
	        	}
	        }
		      
	        // Runs on success and on failure, and only after the log writes above have read the
	        // request's headers and bodies.
	        request.dispose();
	        
	    }
	}
	// Naively pulling out the Charset value.
	private String getCharsetFromContentType(String contentType) {
		   // Splits on ";" and takes the first segment that starts with "charset" (ignoring case)
		   // and has exactly one "=", e.g. "text/html; charset=UTF-8" gives "UTF-8"; it returns ""
		   // when no segment qualifies.
		   String charset = "";
		   if (contentType != null && contentType != "") {
			   String[] values =contentType.split(";");
			   for (int i = 0; i < values.length; i++) {
				   String value = values[i].trim();
				   if (value.toLowerCase().startsWith("charset")){
					   String[] parts = value.split("=");
					   if (parts.length == 2) {
						  charset = parts[1].trim(); 
						  break;
					   }
				   }
			   }
		   }
		   return charset;
	}
	

	
			    /**
			     * Default value that execute sends as the UserAgent config through getUserAgent;
			     * setUserAgent2 replaces it.
			     */
			    protected String userAgent2 = "DataLink Data Provider Engine - www.datalink.example";

	  public HttpConnection() {

	  }

	  public HttpConnection(RSBContext context) throws RSBException {
		  super(context);
	  }

	    public HttpConnection(String url, RSBContext context) throws RSBException {
		  super(url,context);
	  }
        /**
         * Last response body that setBody received.
         */
        private byte[] body = null;
	   /**
	    * Every line passed to addResponseLine is added here; execute does not clear this list
	    * between calls.
	    */
	   private Vector responseLines = new Vector();
        /**
         * Trace bytes collected between beginTrace and their flush by endTrace or by execute's
         * finally block; null means nothing is pending.
         */
        private byte[] logBuffer = null;
	    private String statusText = "";
	    private int statusCode = 0;
	    private String httpVersion2 = "1.1";
	    private ResponseListener listener2 = null;

	    /**
	     * Codes passed to setAuthScheme and setProxyAuthScheme; AUTH_PROPRIETARY is only mapped
	     * for proxy authentication in execute.
	     */
	    public static final int AUTH_BASIC  = 0;
	    public static final int AUTH_DIGEST = 1;
	    public static final int AUTH_NONE = 3;
	    public static final int AUTH_NTLM = 4;
	    public static final int AUTH_NEGOTIATE = 5;

		public static final int PROXY_AUTO = 0;
		public static final int PROXY_ALWAYS = 1;
		public static final int PROXY_NEVER = 2;
	    
	    
	    public static final int AUTH_PROPRIETARY = 2;
	    @Override
	    public String getStatusLine() {
	        // Builds e.g. "HTTP/1.1 404 Not Found" from the version and status that setStatus or
	        // setVersionStatus recorded; before any response it reads "HTTP/1.1 0 ".
	        StringBuffer buffer = new StringBuffer();
	        int i=999;
	        buffer.append("HTTP/");
	        buffer.append(httpVersion2);
	        buffer.append(" ");
	        buffer.append(statusCode);
	        buffer.append(" ");
	        buffer.append(statusText);

	        return buffer.toString();
	    }
	    @Override
	    public String getResponseStatusLine() {
	        StringBuffer buffer = new StringBuffer();
	        int i=999;
	        buffer.append("HTTP/");
	        buffer.append(httpVersion2);
	        buffer.append(" ");
	        buffer.append(statusCode);
	        buffer.append(" ");
	        buffer.append(statusText);

	        return buffer.toString();
	    }
	    @Override
	    public int getStatusCode() {
	        return statusCode;
	      
	    }
	    @Override
	    public String getResponseContentType() {
	        // The key is lower case because addHeader2 stores names lower-cased; a repeated header
	        // is stored as a Vector, and only its first value is returned here; the result is null
	        // when the header is absent.
	        Object obj = responseHeaders.get("content-type");

	        if (obj instanceof String) {
	            return (String) obj;
	        }

	        if (obj instanceof Vector) {
	            return ((Vector) obj).elementAt(0).toString();
	        }

	        return null;
	    }
	    @Override
	    public String getResponseText() {
	        return dataText;
	    }

	    @Override
	    public byte[] getResponseBytes() { 
	       return responseBytes;
	    }
	    
	    @Override
	    public ByteArrayInputStream getResponseStream() throws RSBException {
	        // The text is re-encoded with the configured charset rather than the response's
	        // charset, so these bytes can differ from getResponseBytes.
	        if (dataText != null) {
	            return new ByteArrayInputStream(StringUtils.getBytes(dataText, charset));
	        } else {
	            return null;
	        }
	    }

	    public Vector getResponseLines() {
	        return responseLines;
	    }

	    public byte[] getBody() {
	        return body;   
	    }

	    private String buildFormData(Hashtable ht) throws RSBException {
	        // Each field becomes "Content-Disposition…name=\"f\"\n\n" + value + "\n" + boundary
	        // line + "\n", e.g. a=1 with boundary line "--B" gives the header line, a blank line,
	        // "1\n--B\n"; newlines are bare, not CRLF.
	        StringBuffer formData = new StringBuffer();
	        for (Enumeration enumer = ht.keys(); enumer.hasMoreElements();) {
	            String fname = (String) enumer.nextElement();
	            String sfd  = "Content-Disposition: form-data; name=\"" + fname + "\"\n\n";

	            // Now the body
	            if (StringUtils.isEmpty(boundary)) {
	                generateBoundary();
	            }

	            formData.append(sfd);
	            formData.append(StringUtils.identity((String)ht.get(fname)));
	            formData.append('\n');
	            formData.append(StringUtils.bytesToString(boundaryLine, charset));
	            formData.append('\n');
	        }

	        return formData.toString();
	    }
	    
	    private void generateBoundary() throws QueryException {
	        // The boundary is made unique by the current time in milliseconds; boundaryLine is
	        // derived from it in the same call, so callers check only boundary and rely on
	        // boundaryLine matching.
	        boundary = "####DataLink.IHttpService." + new Date().getTime() + ".DataLink.IHttpService####";

	        boundaryLine = StringUtils.getBytes("--" + boundary, charset);
	    }

	    // Turns the trailing boundary line into the closing delimiter
	    private byte[] closeBoundary(byte[] arr) {
	        // Grows the array by two bytes and overwrites its last byte, so a trailing "…--B\n"
	        // becomes "…--B--\n"; the array must end with a boundary line followed by a single
	        // newline.
	        arr = copyOf(arr, arr.length + 2);
	        arr[arr.length - 3] = '-';
	        arr[arr.length - 2] = '-';
	        arr[arr.length - 1] = 10;
	        return arr;
	    }
	    
	    @Override
	    public void setRequestHeader(String fieldName, String filename) throws RSBException {
	        // Appends one file part to fileBytes: the part header, the file's bytes, "\n", the
	        // boundary line and "\n"; fileBytes must be non-null on entry.
	        String fname = filename;
	        String header = "Content-Disposition: form-data; name=\"" + fieldName + 
	            "\"; filename=\"" + fname + "\"\n" + 
	            "Content-Type: application/octet-stream\n\n";
	        
	        
	        int startpos = fileBytes.length;
	        
	        if (StringUtils.isEmpty(boundary))
	        {
	            generateBoundary();
	        }

	        byte[] headerArr = StringUtils.getBytes(header, charset);

	        fileBytes = copyOf(fileBytes, fileBytes.length + headerArr.length);

	        copyInto(headerArr, fileBytes, startpos);

	        byte[] tempArr = new byte[0];

	        try {
	            tempArr = StringUtils.readAllBytes(context, fname);
	        } catch (Throwable e) {
	            // If the file cannot be read, fileBytes is cut back to its length before the
	            // header, so a failed call leaves the parts gathered so far unchanged.
	            fileBytes = copyOf(fileBytes, startpos);
	            throw new QueryException(e.getMessage());
	        }

	        startpos = fileBytes.length;

	        fileBytes = copyOf(fileBytes, fileBytes.length + tempArr.length);

	        copyInto(tempArr, fileBytes, startpos);

	        startpos = fileBytes.length;

	        // Room for a newline, the boundary line and a final newline, which closeBoundary later
	        // relies on.
	        fileBytes = copyOf(fileBytes, fileBytes.length + boundaryLine.length + 2);

	        fileBytes[startpos] = 10;

	        copyInto(boundaryLine, fileBytes, startpos + 1);

	        fileBytes[startpos + boundaryLine.length + 1] = 10;
	    }
	    
	    public void setStatus(int statusCode, String statusText) {
	        // Like every callback below, this forwards to the optional listener first and then
	        // updates this object's own state.
	        if (listener2 != null) {
	            listener2.setStatus(statusCode, statusText);
	        } 

	        this.statusCode = statusCode;
	        this.statusText = statusText;
	    }

	    public void trace(String line, int level, String remoto) {
	        if (listener2 != null) {
	            listener2.trace(line, level, remoto);
	           
	        }
	    }

	    public void traceStatus(int iTrace, String text) {
	        if (listener2 != null) {
	            listener2.traceStatus(iTrace, text);
	            
	        }
	    }

	    public void endTrace(int iTrace) {
	        if (listener2 != null) {
	            listener2.endTrace(iTrace);
	            
	        }
	        // Setting logBuffer to null after the flush keeps execute's finally block from writing
	        // the same trace again.
	        if (!StringUtils.isEmpty(this.traceLogFile) && context != null && logBuffer != null && logBuffer.length > 0) {
	        	  try {
	        		  StringUtils.writeFile(this.context, logBuffer,  this.traceLogFile, false, true);
	        	      StringUtils.writeFile(this.context, StringUtils.getUtf8Bytes("\r\n"),  this.traceLogFile, false, true);
	        	      logBuffer = null;
	        	    } catch (Exception e) {
	        	    }
	        }
	    }

	    public void setStatusChecked(int statusCode, String statusText) {
	        if (listener2 != null) {
	            listener2.setStatusChecked(statusCode, statusText);
	            
	        }

	        if (!StringUtils.isAppEngineRuntime()) {
	            // With the platform HTTP client the checked status is not applied
	            this.statusCode = statusCode;
	            this.statusText = statusText;
	        }
	    }

	    public void addHeader2(String name, String value) {
	        if (listener2 != null) {
	            listener2.addHeader2(name, value);
	          
	        }

	        // Names are stored lower-cased and Set-Cookie is skipped, because cookies arrive
	        // through addCookie; a second value for the same name turns the entry into a Vector,
	        // e.g. two "via" headers give [v1, v2].
	        String lName = name.toLowerCase();

	        if (!lName.equalsIgnoreCase("Set-Cookie")) {
	            if (responseHeaders.containsKey(lName)) {
	                if (responseHeaders.get(lName) instanceof Vector) {
	                    ((Vector) responseHeaders.get(lName)).add(value);
	                } else {
	                    Vector vTemp = new Vector();
	                    vTemp.add((String) responseHeaders.get(lName));
	                    vTemp.add(value);
	                    responseHeaders.remove(lName);
	                    responseHeaders.put(lName, vTemp);
	                }
	            } else {
	                responseHeaders.put(lName, value);
	            }
	        }
	    }

	    public void clearHeaders(String name, boolean[] followRedirects2) {
	        if (listener2 != null) {
	            listener2.clearHeaders(name, followRedirects2);
	            
	        }

	        // The decision uses this object's followRedirects setting, not the array passed in;
	        // when it is on, the flag is set and the headers and cookies collected so far are
	        // cleared, so only the last response's remain.
	        if (followRedirects) {
	            // This is a redirect so clean the Headers from the previous round
	            followRedirects2[0] = true;
	            responseHeaders.clear();
	            responseCookies.clear();
	        }
	    }

	    public void addCookie(String name, String value, String expires, String domain, String path, boolean secure) {
	        if (listener2 != null) {
	            listener2.addCookie(name, value, expires, domain, path, secure);
	          
	        }

	        // Attributes are appended in a fixed order, e.g. value "abc" with path "/" and secure
	        // gives "abc; path=/; secure"; repeated names become a Vector, as with headers.
	        String cookiesStr = value;

	        if (!(StringUtils.isEmpty(expires))) {
	            cookiesStr += ("; expires=" + expires);
	        }

	        if (!(StringUtils.isEmpty(domain))) {
	            cookiesStr += ("; domain=" + domain);
	        }

	        if (!(StringUtils.isEmpty(path))) {
	            cookiesStr += ("; path=" + path);
	        }

	        if (secure) {
	            cookiesStr += "; secure";
	        }

	        if (responseCookies.containsKey(name)) {
	            if (responseCookies.get(name)  instanceof Vector) {
	                ((Vector) responseCookies.get(name)).add(cookiesStr);
	            } else {
	                Vector vTemp = new Vector();
	                vTemp.add((String) responseCookies.get(name));
	                vTemp.add(cookiesStr);
	                responseCookies.remove(name);
	                responseCookies.put(name, vTemp);
	            }
	        } else {
	            responseCookies.put(name, cookiesStr);
	        }
	    }

	    public void setVersionStatus(String version, int statusCode, String statusText) {
	        if (listener2 != null) {
	            listener2.setVersionStatus(version, statusCode, statusText);
	            
	        }

	        this.httpVersion2 = version;
	        this.statusCode = statusCode;
	        this.statusText = statusText;
	    }

	    public void beginTrace(int iTrace) {
	        if (listener2 != null) {
	            listener2.beginTrace(iTrace);
	            
	        }

	        // iTrace 1 marks the response side; its timestamp is later written by execute as the
	        // prefix of the debug log's "[Response]" section.
	        if (iTrace == 1) {
	            extraLogFile = StringUtils.formatDate(StringUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	           
	        }
	        if (!StringUtils.isEmpty(this.traceLogFile)) {
	          try {
	            String dateStr = StringUtils.formatDate(StringUtils.now(),"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	            // Starts a fresh buffer tagged "[Request]" for iTrace 0 and "[Response]" for any
	            // other value; it replaces any unflushed earlier buffer.
	            logBuffer = StringUtils.getUtf8Bytes(dateStr + "\t" + 2 + "\t" + "[" + ( (iTrace == 0) ? "Request" : "Response") + "]");
	          
	          } catch (Exception e) {
	          }
	        }
	    }

	    public void appendTrace(int iTrace, long hfile, int length, byte[] remoto) {
	        if (listener2 != null) {
	            listener2.appendTrace(iTrace, hfile, length, remoto);
	            
	        }

	        // Bytes are added only after beginTrace created the buffer, and the whole array is
	        // appended whatever the length argument says.
	        if (!StringUtils.isEmpty(this.traceLogFile) && logBuffer != null) {
	          try {
	            int startpos = logBuffer.length;
	            logBuffer = copyOf(logBuffer, startpos + remoto.length);
	            copyInto(remoto, logBuffer, startpos);
	          } catch (Exception e) {
	          }
	        }
	    }

	    public void addResponseLine(String responseLine) {
	        if (listener2 != null) {
	            listener2.addResponseLine(responseLine);
	            
	        }

	        responseLines.add(responseLine);
	    }

	    public void setBody(byte[] responseData, String fileport2, String contentType, String charset, boolean[] redirect) {
	        try {
	            // BodyProcessor may change the redirect flag; any failure there is swallowed, and
	            // the listener still receives the flag as it stands.
	            redirect[0] = BodyProcessor.process(context, responseData, redirect[0]);
	        } catch (Throwable e) {
	            
	        }

	        if (listener2 != null) {
	            listener2.setBody(responseData, fileport2, contentType, charset, redirect);
	          
	        }

	        this.body = responseData;
	        this.requestBody = fileport2;
	        this.requestBodyType = contentType;
	    }

	    public byte[] copyOf(byte[] bToCopy, int nSize) {
	        // Returns a new array of exactly nSize bytes holding the first min(nSize, old length)
	        // bytes, with any added bytes zero, so it both grows and truncates (as in
	        // setRequestHeader's rollback).
	        byte bArray[] = new byte[nSize];
	        int i = 0;
	        int copyTo = nSize < bToCopy.length ? nSize : bToCopy.length;

	        while (i < copyTo) {
	            bArray[i] = bToCopy[i];
	            i++;
	        }

	        
	        return bArray;
	    }

	    public void copyInto(byte[] bInput, byte[] bOutput, int nPos) {
	        int i = 0;
	        // Copies only what fits between nPos and the end of bOutput and silently drops the
	        // rest, so callers grow the target with copyOf first.
	        int nMaxSize = bOutput.length - nPos;
	        int copyTo = nMaxSize < bInput.length ? nMaxSize : bInput.length;

	        while (i < copyTo) {
	            bOutput[nPos + i] = bInput[i];
	            i++;
	        }

	     
	    }

		public String getUserAgent() {
			return userAgent2;
		}
		
		public void setUserAgent2(String uagnt) {
			 userAgent2 = uagnt;
			}
		
		@Override
		public void setListener(ResponseListener listener) {
			// The listener given here receives every response callback before this object handles
			// it.
			this.listener2 = listener;
			
		}

}
