package belvomex.dynamicscrm;

// Run-time functionality available to an rsb. It provides
// the ability to read/write to the input/output items and also
// make calls to other rsb items.
public interface RSBContext {
    // Access to the input, output and meta items.
    public RSBItem getInputItem();
    public RSBItem getOutputItem();
    public RSBItem getMetaItem();

    /**
     * Counting, reading, writing and clearing all address values by the same string name, and all
     * may throw RSBException.
     */
    public int getInputCount(String input) throws RSBException;

    public String getInput(String input) throws RSBException;
    public String getInput(String input, int index) throws RSBException;

    public void setOutput(String input, String value) throws RSBException;
    public void setOutput(String input, String value, int index) throws RSBException;
    public void clear(String input) throws RSBException;

    // Create and push output items.
    public RSBItem createItem();

    public void pushItem() throws RSBException;
    public void pushItem(String attrName, String attrValue) throws RSBException;

    // Maps a path to a real file system path.
    public String mapPath(String path) throws RSBException;

    // Calls the given rsb, optionally passing properties, a callback,
    // and input and meta items.
    public void call(String uri) throws RSBException;
    /**
     * Each overload appends one argument to the one before, always in the order properties,
     * callback, input, meta, so passing a later argument requires all earlier ones.
     */
    public void call(String uri, RSBItem properties) throws RSBException;
    public void call(String uri, RSBItem properties, RSBCallback callback) throws RSBException;
    public void call(String uri, RSBItem properties, RSBCallback callback, RSBItem input) throws RSBException;
    public void call(String uri, RSBItem properties, RSBCallback callback, RSBItem input, RSBItem meta) throws RSBException;

    // Returns the items of the feed at the given uri.
    public RSBItem[] getFeed(String uri, RSBItem properties) throws RSBException;

    // Returns the service registered under the given name.
    public Object getService(String serviceName);
}
