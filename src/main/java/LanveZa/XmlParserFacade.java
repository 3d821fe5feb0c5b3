/*
 * Wraps an XmlDocument parser behind plain methods that rethrow its checked EncodingException as
 * an unchecked XmlRuntimeException, and relays the parser's callbacks to an optional
 * XmlEventHandler. Callers feed text with input and end it with finish, then read results through
 * the count-and-index accessors or path queries such as hasFeature, setDocumentUri and
 * resolveAttribute, as KeyInfoBuilder does. Nearly every property and method delegates straight to
 * the one parser created in the constructor, and the callback methods do nothing while no listener
 * is set.
 */
package LanveZa;

import java.beans.Beans;

public class XmlParserFacade
    implements
    XmlProcessingInstructionListener
{
    /**
     * Created once in the constructor and given this for both arguments, tying it to this object's
     * callback methods.
     */
    private XmlDocument parser = null;
    /**
     * May be null; setListener can replace it at any time, and each forwarded event uses whatever
     * listener is set at that moment.
     */
    private XmlEventHandler listener = null;

    /**
      * <EN>
      * Create a new XML parser without an event listener.
      * </EN>
      */
    public XmlParserFacade() { this(null); }

    /**
      * <EN>
      * Create a new XML parser that forwards its events to the given listener.
      * </EN>
      */
    public XmlParserFacade(XmlEventHandler listener){

        this.listener = listener;

        try {
            parser = new XmlDocument(this, this);
            // initializing is true only while the defaults are applied: validation, standalone
            // mode, DOM building, an empty document URI, and whether a GUI is available as
            // reported by java.beans.Beans.
            parser.initializing = true;
            parser.setGuiAvailable(Beans.isGuiAvailable());
            parser.setValidating(true);
            parser.setStandalone(true);
            parser.setDomBuilding(true);
            // default document URI is empty
            parser.setDocumentUri("");

        }
        catch(EncodingException xe) {}

        // An EncodingException during setup is dropped and the flag is still cleared, leaving
        // whatever defaults were applied before the failure.
        parser.initializing = false;

    }

    
    /**
     * Changes only the listener; the parser and its parsed state stay as they are.
     */
    public void  setListener(XmlEventHandler instance){
        listener = instance;
    }

    // Properties

    public boolean  isValidating(){
        return parser.isValidating();
    }

    /**
     * Validation is on by default from the constructor.
     */
    public void  setValidating(boolean newValue){

        try {
            parser.setValidating(newValue);
        }
        catch(EncodingException xe) {
            // Every setter and method that can raise EncodingException rethrows it wrapped in
            // XmlRuntimeException, so callers need no checked-exception handling.
            throw (new XmlRuntimeException(xe));
        }

    }

    public String  getBaseUri(){
        return parser.getBaseUri();
    }

    public void  setBaseUri(String newValue){

        try {
            parser.setBaseUri(newValue);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    public String  getSystemId(){
        return parser.getSystemId();
    }

    public void  setSystemId(String newValue){

        try {
            parser.setSystemId(newValue);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    public boolean  isDomBuilding(){
        return parser.isDomBuilding();
    }

    public void  setStandalone(boolean newValue){

        try {
            parser.setStandalone(newValue);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    /**
     * Entity, attribute and node accessors read the parser's current lists on each call; an index
     * outside 0 to count minus one fails in elementAt.
     */
    public int  getEntityCount(){
        return parser.getEntities().size();
    }

    public String  getEntityValue(int idx){
        return ((XmlEntity) parser.getEntities().elementAt(idx)).getValue();
    }

    public void  setEntityValue(int idx, String newValue){

        try {
            ((XmlEntity) parser.getEntities().elementAt(idx)).setValue(newValue);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    public String  getEntityName(int idx){
        return ((XmlEntity) parser.getEntities().elementAt(idx)).getName();
    }

    public void  setEntityName(int idx, String newValue){

        try {
            ((XmlEntity) parser.getEntities().elementAt(idx)).setName(newValue);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    public int  getLineNumber(){
        return parser.getLineNumber();
    }

    public boolean  isStandalone(){
        return parser.isStandalone();
    }

    /**
     * DOM building defaults to on; KeyInfoBuilder switches it on again before each parse.
     */
    public void  setDomBuilding(boolean newValue){

        try {
            parser.setDomBuilding(newValue);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    public int  getAttributeCount(){
        return parser.getAttributes().size();
    }

    public String  getAttributeName(int idx){
        return ((XmlAttribute) parser.getAttributes().elementAt(idx)).getName();
    }

    public String  getAttributeValue(int idx){
        return ((XmlAttribute) parser.getAttributes().elementAt(idx)).getValue();
    }

    public String  getAttributeType(int idx){
        return ((XmlAttribute) parser.getAttributes().elementAt(idx)).getType();
    }

    public String  getAttributeNamespace(int idx){
        return ((XmlAttribute) parser.getAttributes().elementAt(idx)).getNamespace();
    }

    /**
     * KeyInfoBuilder calls this after setDocumentUri to count the entries under a path.
     */
    public int  getNodeCount(){
        return parser.getNodes().size();
    }

    public String  getNodeName(int idx){
        return ((XmlNode) parser.getNodes().elementAt(idx)).getName();
    }

    public String  getNodeNamespace(int idx){
        return ((XmlNode) parser.getNodes().elementAt(idx)).getNamespace();
    }

    public String  getNodeValue(int idx){
        return ((XmlNode) parser.getNodes().elementAt(idx)).getValue();
    }

    public String  getNodeType(int idx){
        return ((XmlNode) parser.getNodes().elementAt(idx)).getType();
    }

    public String  getXmlVersion(){
        return parser.getXmlVersion();
    }

    public String  getEncodingName(){
        return parser.getEncodingName();
    }

    public String  getDoctype(){
        return parser.getDoctype();
    }

    public String  getPublicId(){
        return parser.getPublicId();
    }

    /**
     * KeyInfoBuilder uses this as a path selector: it sets a path, then reads the node count or an
     * attribute for it.
     */
    public void setDocumentUri(String uri){
        try {
            parser.setDocumentUri(uri);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    public String  getNamespace(){
        return parser.getNamespace();
    }

    public String  getRootName(){
        return parser.getRootName();
    }

    public String  getSourceName(){
        return parser.getSourceName();
    }

    // Methods

    public String  resolveEntity(String valueOrName){

        try {
            return parser.resolveEntity(valueOrName);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    /**
     * KeyInfoBuilder passes a bare name such as Algorithm here after selecting an element path
     * with setDocumentUri.
     */
    public String  resolveAttribute(String fullName){

        try {
            return parser.resolveAttribute(fullName);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    public void  reset(){

        try {
            parser.reset();
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    /**
     * KeyInfoBuilder passes a path string here to decide whether an element, such as a PGPData
     * child of KeyInfo, is present.
     */
    public boolean  hasFeature(String message){

        try {
            return parser.hasFeature(message);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    /**
     * KeyInfoBuilder passes a whole document in one call and calls finish before any lookup.
     */
    public void  input(String message){

        try {
            parser.input(message);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    public void  setSource(String source){

        try {
            parser.setSource(source);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    public void  setEncodingHint(String enc){

        try {
            parser.setEncodingHint(enc);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    public void  finish(){

        try {
            parser.finish();
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    public void  setEncodingName(String enc){

        try {
            parser.setEncodingName(enc);
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    /**
     * The null check makes close do nothing when no parser exists.
     */
    public void  close(){

        try {
            if(parser!=null) {
                parser.close();
            }
        }
        catch(EncodingException xe) {
            throw (new XmlRuntimeException(xe));
        }

    }

    //----- parser callbacks, forwarded to the listener

    public void characters(byte [] buffer){
        // Each callback below forwards its arguments unchanged to the matching fire method and is
        // dropped silently while no listener is set.
        if(listener!=null)
            listener.fireCharacters(buffer);
    }


     public void comment(String message){
        if(listener!=null)
            listener.fireComment(message); 
    }    
 
     public void endElement(String name, String prefix, String uri, boolean e){
        if(listener!=null)
            listener.fireEndElement(name, prefix, uri, e);
    }    


     public void endPrefixMapping(String prefix){
        if(listener!=null)
            listener.fireEndPrefixMapping(prefix);
    }


     public void error(int handle, String message){
        if(listener!=null)
            listener.fireError(handle, message);
    }


     public void evalEntity(String location, String []parms){
        if(listener!=null)
            listener.fireEvalEntity(location, parms);
    }


     public void ignorableWhitespace(String message){
        if(listener!=null)
            listener.fireIgnorableWhitespace(message);
    }


     public void meta(String message){
        if(listener!=null)
            listener.fireMeta(message);
    }


     public void processingInstruction(String pi){
        if(listener!=null)
            listener.firePI(pi);
    }


     public void specialSection(String name, String dest){
        if(listener!=null)
            listener.fireSpecialSection(name, dest);
    }


     public void startElement(String name, String prefix, String sQName, boolean b){
        if(listener!=null)
            listener.fireStartElement(name, prefix, sQName, b);
    }

    
     public void startPrefixMapping(String prefix, String qualified){
        if(listener!=null)
            listener.fireStartPrefixMapping(prefix, qualified);
     }
 
}
