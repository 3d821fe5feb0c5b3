/*
 * Receives the parser callbacks of an XmlDocument and builds a tree of ScriptElement objects. The
 * stack of open elements supplies the parent for each new node. Text, comments and processing
 * instructions become print elements under the current parent. Whitespace is held in a buffer and
 * flushed when the next element starts or ends. parseScript feeds the content, optionally wrapped
 * in a root element, and turns the errors collected by the callbacks into one exception.
 * bindScript then takes the bottom stack element as the root. Signing and verification cut the
 * signature element out of the stored script body using the offsets that the signature entry
 * reports.
 */
package LanveZa;

import java.io.IOException;
import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

/**
 * Parses the source code of an RSBScript into a ScriptElement tree and keeps
 * a reference to the resulting ScriptNode in <CODE>scriptNode</CODE>.
 * It also signs scripts and verifies script signatures.
 */
public class ScriptHandler
        implements XmlProcessingInstructionListener
{
    /**
     * Print action of the print element created most recently. Further text is appended to it
     * while lastOutput is still the current parent.
     */
    private PrintNode scriptEngine;
    private String errorLog;
    /**
     * Parent element that received that print element. A change of parent forces a new print
     * element.
     */
    private ScriptElement lastOutput;
    public ScriptElement rootElement = null;
    public ScriptNode scriptNode = null;

    //** String with the RSBScript filename **
    private String scriptPath;
    //** Name of the RSBScript **
    private String scriptName = null;
    // Flag to wrap the RSBScript in an rsb:script root element before parsing
    public boolean wellFormed = true;

    private XmlDocument context;
    /**
     * Elements that are still open; the top one is the parent for new nodes. endElement never pops
     * the last entry, so after parsing the bottom entry is the root.
     */
    private java.util.Stack<ScriptElement> open = new java.util.Stack<ScriptElement>();
    private ScriptElement.Settings settings = new ScriptElement.Settings();

    /**
     * Whitespace gathered since the last text callback. bufferPending tells the next start or end
     * tag to emit it.
     */
    private StringBuffer outputBuffer = new StringBuffer();
    private boolean bufferPending = false;

    /**
     * Raw content given to parseScript. The signature entry's start and end offsets are used as
     * indexes into this string.
     */
    private String scriptBody = "";
    private String signedScript = null;
    private String hashValue = null;

    private String semanticSignature = null;

    /**
     ** Constructor. Receives a filename
     **/
    public ScriptHandler(String filename)
    {
        if (filename != null) {
            // The path is resolved without a request context, and the script name is taken from
            // RsbUtils.fetchText on that resolved path.
            scriptPath = RsbUtils.resolvePath((RequestContext) null, filename);

            scriptName = RsbUtils.fetchText(scriptPath);
        } else {
            Object o = null;
        }

        lastOutput = null;
        scriptEngine = null;
    }

    public ScriptHandler(String xmlPath, String content)
    {
        // This constructor stores the path and name exactly as given, with no resolving.
        scriptPath = xmlPath;
        scriptName = content;
        lastOutput = null;
        scriptEngine = null;
    }

    /**
     **  Runs the parsed script with the given request.
     */
    public void execute(RequestContext rsbrequest)
            throws RSBException
    {
        // The name is pushed onto the request's runningScripts stack and popped again in finally,
        // even when apply throws. Both steps use the same null test, so the stack stays balanced.
        try {
            if(scriptName != null) {
                rsbrequest.runningScripts.push(scriptName);
            }

            if(scriptNode != null)
                scriptNode.apply(rsbrequest);

        } finally {
            if (scriptName != null) {
                rsbrequest.runningScripts.pop();
            }
        }
    }

    /**
     ** Reads the script file and parses its content.
     **/
    private void loadScript(String scriptFile)
            throws RSBException
    {
        // The file is read without a context and parsed under the current scriptName, with no
        // prefix or suffix.
        String content = RsbUtils.readFileText((belvomex.dynamicscrm.RSBContext) null, scriptFile);

        parseScript(scriptName, scriptFile, content, null, null);
    }

    private void flushOutput()
    {
        // The last line break, a carriage return just before it, and everything after it are
        // dropped. For "ab\r\ncd": idx is 3, the character at 2 is '\r', so idx becomes 2 and "ab"
        // is emitted. A buffer with no line break is emitted whole.
        int idx = outputBuffer.lastIndexOf("\n");
        String buffer = null;
        if(idx != -1) {
            if(idx > 0 && outputBuffer.charAt(idx-1) == '\r') {
                idx--;
            }
            buffer = outputBuffer.substring(0, idx);
        }
        else
            buffer = outputBuffer.toString();
        emitOutput(buffer);
    }

    private void emitOutput(String str)
    {
        try {
            ScriptElement parent = open.isEmpty() ? null : open.peek();// last inserted element

            // Text that arrives while no element is open is dropped.
            if(parent == null)
                return;

            // Consecutive text under the same parent is merged into one print element. A new one
            // is made only when the parent changed or the previous print action was cleared by
            // endElement.
            if(lastOutput != parent || scriptEngine == null) {
                ScriptElement n = new ScriptElement(parent, "http://www.belvomex.com/ns?RsbOps/v2/", "rsb:print", "rsb", "print", new Vector(), new Vector(), -1, -1, context, context.getLineNumber());
                n.content.append(str);
                ElementBinder.bind(n);
                parent.addChild(n);
                lastOutput = parent;
                scriptEngine = (PrintNode) n.action;
            }
            else
                scriptEngine.append(str);
        } catch(RSBException e) {
            // Errors are collected here instead of thrown. parseScript raises them together once
            // the whole input has been parsed.
            errorLog += "Code: " + e.getCode() + "\n" + "Message: " + Asn1Exception.messageOf(e) + "\n";
        }
    }

    public void characters(byte[] data)
    {
        if(data == null || data.length == 0)
            return;

        // The decoded text goes into the open element's content and is emitted at once as print
        // output. The buffer is then cleared, so a later flush only sees whitespace that arrived
        // after this text.
        String s = Base64.toText(data);
        if (!open.isEmpty())
            open.peek().content.append(s);
        outputBuffer.append(s);
        emitOutput(this.outputBuffer.toString());
        bufferPending = true;
        outputBuffer.setLength(0);
    }

    public void meta(String message) { }

    public void endElement(String namespace, String localName, String qName, boolean metComment)
    {
        // Whitespace buffered since the last text is flushed before the element is closed. The
        // element's end position is recorded before it is bound, and scriptEngine is cleared so
        // text after this tag starts a new print element.
        if(bufferPending) {
            flushOutput();
        }
        outputBuffer.setLength(0);
        bufferPending = false;
        ScriptElement parent = open.isEmpty() ? null : open.peek();// last inserted element

        try {
            if (parent == null)
                return;
            parent.endPos = context.markEnd; // with startPos, the element's place in the input (less source.offset: in the script)
            ElementBinder.bind(parent);
            // The bottom element is kept on the stack so that bindScript can still find the root
            // after finish.
            if (open.size() > 1)
                open.pop();
            if(scriptEngine != null) {
                scriptEngine = null;
            }
        } catch(RSBException e) {
            errorLog += e.getCode() + " -- " + e.getDetails() + " -- " + Asn1Exception.messageOf(e) + "\n";
        }
    }

    public void endPrefixMapping(String message) { }

    public void error(int var, String src)
    {

    }

    public void evalEntity(String production, String fsm[]) { }

    public void ignorableWhitespace(String s)
    {
        // Whitespace is only buffered here. It appears in the output only if a later text, comment
        // or processing instruction set bufferPending before the next tag.
        outputBuffer.append(s);
    }

    public void comment(String comment)
    {
        // The comment is kept as literal output: its text, wrapped in "<!" and ">", becomes a
        // print element under the current parent.
        if(comment == null || comment.length() == 0)
            return;

        ScriptElement parent = open.isEmpty() ? null : open.peek();// last inserted element

        if(parent == null)
            return;

        try {
            ScriptElement n= new ScriptElement(parent, "http://www.belvomex.com/ns?RsbOps/v2/", "rsb:print", "rsb", "print", new Vector(), new Vector(), -1, -1, context, context.getLineNumber());
            n.content.append("<!" + comment + ">");
            ElementBinder.bind(n);
            parent.addChild(n);
        } catch(RSBException e) {
            errorLog += "Code: " + e.getCode() + "\n" + "Message: " + Asn1Exception.messageOf(e) + "\n";
        }
        bufferPending = true;
        return;
    }

    public void processingInstruction(String text)
    {
        // A processing instruction is kept as literal output in the same way, wrapped in "<?" and
        // "?>".
        if(text == null || text.length() == 0)
            return;

        ScriptElement parent = open.isEmpty() ? null : open.peek();// last inserted element

        if(parent == null)
            return;

        try {
            ScriptElement n= new ScriptElement(parent, "http://www.belvomex.com/ns?RsbOps/v2/", "rsb:print", "rsb", "print", new Vector(), new Vector(), -1, -1, context, context.getLineNumber());
            n.content.append("<?" + text + "?>");
            ElementBinder.bind(n);
            parent.addChild(n);
        } catch(RSBException e) {
            errorLog += "Code: " + e.getCode() + "\n" + "Message: " + Asn1Exception.messageOf(e) + "\n";
        }
        bufferPending = true;
        return;
    }

    public void startPrefixMapping(String arg0, String arg1) { }

    public void startElement(String namespace, String localName, String qName, boolean metComment)
    {
        if(bufferPending) {
            flushOutput();
        }
        outputBuffer.setLength(0);
        bufferPending = false;
        // The prefix is the part of qName before the first colon, or empty when there is none.
        // "rsb:set" gives "rsb" and "item" gives "". The end position stays -1 until endElement.
        int colon = qName.indexOf(':');
        ScriptElement parent = open.isEmpty() ? null : open.peek();
        ScriptElement e = new ScriptElement(parent, namespace, qName, colon < 0 ? "" : qName.substring(0, colon), localName, new Vector(context.getAttributes()), new Vector(), context.markStart, -1, context, context.getLineNumber());
        // Every element shares one settings object, so the baseFolder that parseScript sets is
        // seen by all of them.
        e.settings = settings;
        if (parent != null)
            parent.addChild(e);
        open.push(e);
    }

    public void specialSection(String arg0, String arg1) { }

    public ScriptElement getDocument()
    {
        return rootElement;
    }

    public void loadFile()
            throws RSBException
    {
        // The path must be non-empty. A failed existence check and an IOException from the file
        // service both become the same "does not exist" parse error.
        if (this.scriptPath != null && !this.scriptPath.equals("")) {
            String uriToCheck = this.scriptPath;
            RemoteFileService fsInstance = new DefaultFileService(null);
            try {
                if (!fsInstance.fileExists(uriToCheck, "")) {
                    throw new IOException();
                }
            } catch (IOException e) {
                throw new RSBException("rsb:parse", "The file '" + this.scriptPath + "' does not exist.");
            }

            this.loadScript(this.scriptPath);
        } else {
            throw new RSBException("rsb:parse", "The script filename should be specified.");
        }
    }

    public void parseScript(String name, String uri, String content, String prefix, String suffix)
            throws RSBException
    {
        try {
            scriptName = name;
            // A new document is created on every call, with this handler as both of its listeners.
            // The open stack is cleared so that a second parse starts from an empty tree.
            this.context = new XmlDocument(this, this);
            this.context.setDomBuilding(true);
            if(uri == null) {
                uri = "";
            }
            this.context.setBaseUri(uri);
            open.clear();
            // Relative paths are based on the script's parent folder, or on the working directory
            // when there is no script path.
            settings.baseFolder = scriptPath != null ? RsbUtils.parentDirectory(scriptPath) : System.getProperty("user.dir");
            errorLog = "";

            scriptBody = content;

            // The wrapper declares the rsb prefix, so content with several top-level elements
            // still parses under one root. markOffset is called after the wrapper and prefix and
            // before the content.
            if(wellFormed) {
                this.context.input("<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns?RsbOps/v2/\" xmlns:RSB=\"http://www.belvomex.com/ns?RsbOps/v2/\">");
            }

            if(prefix != null) {
                this.context.input(prefix);
            }
            this.context.markOffset();
            this.context.input(content);

            if(suffix != null) {
                this.context.input(suffix);
            }
            if(wellFormed) {
                this.context.input("</rsb:script>");
            }
            this.context.finish();

            // Errors recorded by the callbacks become one exception, raised only after the whole
            // input has been fed.
            if (!errorLog.equals("")) {
                throw new RSBException("rsb:parse", "\n" + errorLog);
            }

            bindScript();

            if (scriptNode == null) {
                throw new RSBException("rsb:parse", "The RSBScript being parsed is not a well structured XML document.");
            }

        } catch (Exception ex) {
            throw new RSBException("rsb:parse", "\n" + errorLog + "\n " + Asn1Exception.messageOf(ex));
        }
    }

    private void bindScript()
    {
        // Because endElement leaves the bottom element on the stack, the top of the stack here is
        // the root. Its action becomes the script node.
        rootElement = open.isEmpty() ? null : open.peek();
        scriptNode = rootElement == null ? null : (ScriptNode) rootElement.action;
    }


    /**
     ** Verifies the signature of the script and returns the recovered hash, if any.
     */
    public String verifySignature(String signature, byte[] certificate)
            throws RSBException
    {
        String result = null;
        String hashSemanticStr = null;
        ScriptCertificate certificateX509 = null;

        // Certificate bytes take precedence over the signature string when the certificate is
        // built. The method also needs a parsed scriptNode.
        if(certificate != null) {
            certificateX509 = new ScriptCertificate(certificate);
        } else if(signature != null) {
            certificateX509 = new ScriptCertificate(signature);
        }

        ParamEntry entry  = scriptNode.getSignature();
        if(entry == null)
            throw new RSBException("rsbVerifyScript", "Could not find the signature to verify the script.");

        int start = entry.getStart();
        int end = entry.getEnd();
        String sType = entry.getType();
        if(start == -1 || end == -1)
            throw new RSBException("rsbVerifyScript", "Could not find the signature to verify the script.");

        // The type picks what is checked. "hash-semantic" uses the node's semantic text. "license"
        // is verified directly and leaves the result null. Any other type uses the body with the
        // signature cut out: for "ABC<sig>XYZ" with start 3 and end 8, that is "ABCXYZ".
        if(sType.indexOf("hash-semantic") != -1) {
            hashSemanticStr = this.scriptNode.getSemanticText();
        } else if(sType.indexOf("license") != -1) {
            String sContent = scriptBody.substring(0, start) +
                    scriptBody.substring(end);

            RsbUtils.verifyScriptSignature(RsbUtils.decodeBytes1(Base64.toBytes(entry.getValue())), Base64.toBytes(sContent));

        } else {
            hashSemanticStr = scriptBody.substring(0, start) +
                    scriptBody.substring(end);
        }


        // If the text to check is empty, no verification runs and null is returned.
        if(hashSemanticStr != null && hashSemanticStr.length() > 0) {
            byte semanticBytes[] = Base64.toBytes(hashSemanticStr); // the content: verifySignature hashes it
            byte hashValueBytes[] = RsbUtils.verifySignature(RsbUtils.decodeBytes1(Base64.toBytes(entry.getValue())), certificateX509, semanticBytes);
            if(hashValueBytes != null && hashValueBytes.length > 0) {
                result = Base64.toText(hashValueBytes);
            }

        }
        return result;
    }

    /**
     ** Signs the script.
     ** @param sType type of signature created.
     ** @param certificateString text representation of the certificate used to sign the script.
     ** @param keyValue key data used to sign the script.
     */
    public String signScript(String sType, String certificateString, String keyValue)
            throws RSBException
    {
        // Each new signature is wrapped in an rsb:sign element that records the type.
        String sigStart = "<rsb:sign type='" + sType + "'>\n";
        String sigEnd = "\n</rsb:sign>";

        String result = "";

        ParamEntry entry = null;
        byte keyBytes[] = null;
        // Key bytes are passed on only when a non-empty key was given; otherwise null is used.
        if(keyValue != null && keyValue.length() > 0)
            keyBytes = Base64.toBytes(keyValue);

        byte toBeSignedBytes[] = null;
        String signedString;

        if(this.scriptNode != null)
            entry = scriptNode.getSignature();

        ScriptCertificate certificate = new ScriptCertificate(6, Base64.toBytes(certificateString), null, "*");

        // With no existing signature, the new element is put before the whole body. With an
        // existing one, the range from start to end is replaced. In both cases the text that is
        // hashed leaves out the old signature.
        if(entry == null) {
            // There is no signature.
            if(sType.indexOf("hash-semantic") != -1) {
                toBeSignedBytes = RsbUtils.sha1OfString(this.scriptNode.getSemanticText());
            } else if(sType.indexOf("license") != -1) {
                toBeSignedBytes = RsbUtils.createSignatureUnsupported(Base64.toBytes(this.scriptBody));
            } else {
                toBeSignedBytes = RsbUtils.sha1OfString(scriptBody);
            }
            byte signedBytes[] = null;
            // For license types, the bytes from createSignatureUnsupported are used as the
            // signature itself, without signing with the certificate.
            if(sType.indexOf("license") != -1) {
                signedBytes = toBeSignedBytes;
            } else {
                signedBytes = RsbUtils.createSignature(toBeSignedBytes, certificate, keyBytes);
            }
            signedString = RsbUtils.encodeBytes(signedBytes);

            this.signedScript = sigStart + signedString + sigEnd + this.scriptBody;
        } else {
            // There's a signature.

            int start = entry.getStart();
            int end = entry.getEnd();

            if(start == -1 || end == -1)
                throw new RSBException("rsbSignScript", "Error with the existing signature.");
            // In this branch the semantic text is hashed only when the type is exactly
            // "hash-semantic". Other types are then tested for "license".
            if(sType.equals("hash-semantic")) {
                toBeSignedBytes = RsbUtils.sha1OfString(this.scriptNode.getSemanticText());
            } else if(sType.indexOf("license") != -1) {
                toBeSignedBytes = RsbUtils.createSignatureUnsupported(Base64.toBytes(
                        scriptBody.substring(0, start) +
                        scriptBody.substring(end)));
            } else {
                toBeSignedBytes = RsbUtils.sha1OfString(
                        scriptBody.substring(0, start) +
                        scriptBody.substring(end));

            }

            byte signedBytes[] = null;
            if(sType.indexOf("license") != -1) {
                signedBytes = toBeSignedBytes;
            } else {
                signedBytes = RsbUtils.createSignature(toBeSignedBytes, certificate, keyBytes);
            }
            signedString = RsbUtils.encodeBytes(signedBytes);

            this.signedScript = scriptBody.substring(0, start) +
                    sigStart +
                    signedString +
                    sigEnd +
                    scriptBody.substring(end);
        }
        // The element and the encoded to-be-signed bytes are kept for getSemanticSignature and
        // getHashValue. For license types those bytes are the signature bytes themselves.
        this.semanticSignature = sigStart + signedString + sigEnd;
        this.hashValue = RsbUtils.encodeBytes(toBeSignedBytes);
        return this.signedScript;
    }

    /**
     ** Returns the hash of the script computed by the last signing.
     */
    public String getHashValue()
    {
        return this.hashValue;
    }

    /**
     ** Returns the signature element created by the last signing.
     */
    public String getSemanticSignature()
    {
        return this.semanticSignature;
    }

}
