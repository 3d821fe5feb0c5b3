/*
 * Routes the items of one request either to an RSBCallback or to a feed writer picked from the
 * request's format name. Items can also be collected in a Vector. push runs for each item, process
 * writes any deferred format error and the footer, and handleError reports errors. The done flag
 * makes sure the header is written once across all three. The writer is built lazily, on the first
 * call that has no callback.
 */
package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFeedFormatter;

public class FeedDispatcher implements ItemPusher {
    private RSBCallback callback = null;
    /**
     * Set only once a writer has written the header. With a callback it stays false, so the setup
     * block in push runs on every item.
     */
    private boolean done = false;
    /**
     * An unknown format name is recorded here, not thrown; process writes it through the rss
     * fallback writer.
     */
    private RSBException formatError = null;
    private JsonSink formatter = null;
    private Vector items = null;
    private Operation operation = null;

    public FeedDispatcher(RSBCallback cb) {
        this.callback = cb;
    }

    public void setCollectItems(boolean value) {
        if (value) {
            this.items = new Vector();
        }
    }

    public Vector getItems() {
        return this.items;
    }

    /**
     * With a callback the item goes only to fireItem; otherwise it goes to the writer. The item is
     * also added to the collection when collecting is on.
     */
    public void push(RequestContext req, PropertyBag item)
            throws RSBException {
        if (!this.done) {
            if (this.callback == null) {
                this.initFormatter(req);
            }
            PropertyBag propBag = req.getParameters();
            // The operation named by the "_opname" request parameter is looked up in the settings
            // and applied to the parameter bag before the header is written.
            String opName = propBag
                    .getFirstValue("_opname", false);

            if (opName != null) {
                this.operation = (Operation) req.settings.operations
                        .get(opName);
            }

            if (this.operation != null) {
                this.operation.apply(propBag);
            }

            if (this.formatter != null) {
                this.done = true;
                this.formatter.writeHeader(req);
            }
        }

        PropertyBag propBag = null;
        // When stripping, a new bag takes the item's name, prefixes and attributes, and
        // removeAttribute("*") is called on the original item.
        if (req.settings.stripAttributes) {
            propBag = new PropertyBag(item.name);
            propBag.setDefaultPrefixes(item.getPrefixes());
            propBag.setAttributes(item.getAttributes());
            item.removeAttribute("*");
        }

        // Unstripped items are copied by merging into a fresh bag wrapped in ItemWrapper. Stripped
        // items are added as the bare PropertyBag, so the Vector can hold both kinds.
        if (this.items != null) {
            if (propBag == null) {
                PropertyBag tmp = new PropertyBag();
                tmp.merge(item, false);
                ItemWrapper copy = new ItemWrapper(tmp);
                this.items.add(copy);
            } else {
                this.items.add(propBag);
            }
        }

        if (this.callback != null) {
            ItemWrapper rss;
            rss = null;
            if (propBag == null) {
                rss = new ItemWrapper(item);
            } else {
                rss = new ItemWrapper(propBag);
            }

            this.callback.fireItem(rss);
            return;
        }

        // The writer gets the original item, not the stripped bag.
        if (this.formatter != null) {
            this.formatter.writeItem(req, item);
        }
    }

    public void process(RequestContext req) throws RSBException {
        if (!this.done) {
            if (this.callback == null) {
                this.initFormatter(req);
            }

            if (this.formatter != null) {
                this.done = true;
                this.formatter.writeHeader(req);
            }
        }

        if ((this.formatError != null) && (this.formatter != null)) {
            this.handleError(req, this.formatError);
        }

        if (this.formatter != null) {
            this.formatter.writeFooter(req);
        }
    }

    /**
     * Runs only while no writer exists and the request has an output stream. Without a stream the
     * writer stays null and handleError rethrows.
     */
    private void initFormatter(RequestContext req) throws RSBException {
        if ((this.formatter == null) && (req.outputStream != null)) {
            String formatName = req.state.format;
            if ((formatName != null) && (!formatName.equals(""))) {
                if (formatName.equals("html")) {
                    this.formatter = new HtmlFeedWriter();
                } else if (formatName.equals("json")) {
                    this.formatter = new JsonResponseWriter();
                } else if (formatName.equals("jsonp")) {
                    this.formatter = new JsonpResponseWriter();
                } else if (formatName.equals("atom")) {
                    this.formatter = new AtomFeedWriter();
                } else if (formatName.equals("rss")) {
                    this.formatter = new RssFeedWriter();
                } else if (formatName.equals("iqy")) {
                    this.formatter = new PassThroughWriter();
                } else if (formatName.equals("infoxml")) {
                    this.formatter = new PassThroughWriter();
                } else if (formatName.equals("raw_response_bytes")) {
                    this.formatter = new PassThroughWriter();
                } else if (formatName.equals("console")) {
                    this.formatter = new ConsoleWriter();
                } else if (formatName.equals("dsmetadata")) {
                    this.formatter = new DsMetadataWriter();
                } else if (formatName.equals("wsdl")) {
                    this.formatter = new PassThroughWriter();
                } else if (formatName.equals("googlegadgetinfo")) {
                    this.formatter = new PassThroughWriter();
                } else if ((formatName.equals("csv"))
                        || (formatName.equals("tsv"))) {
                    this.formatter = new DelimitedFeedWriter();
                } else if (formatName.equals("soap")) {
                    this.formatter = new SoapResponseWriter();
                } else if (formatName.equals("odata")) {
                    this.formatter = new ODataAtomWriter();
                } else if (formatName.equals("odata_json")) {
                    this.formatter = new ODataJsonWriter();
                } else if (formatName.equals("dsdefault")) {
                    this.formatter = new DsDefaultWriter();
                } else if (formatName.equals("dsdefault_json")) {
                    this.formatter = new DsDefaultJsonWriter();
                } else if (formatName.equals("phone")) {
                    this.formatter = new PhoneFeedWriter();
                } else if ((formatName.equals("phoneinfo"))
                        || (formatName.equals("null"))) {
                    this.formatter = new PassThroughWriter();
                } else {
                    // Any other name is looked up through the request's formatter loader. Loader
                    // exceptions are swallowed, so a failed load ends up as formatError.
                    RSBFeedFormatter rsbFormatter = null;
                    try {
                        rsbFormatter = req.getFormatterLoader().loadFeedFormatter(formatName, req);
                    } catch (Exception x) {
                    }

                    if (rsbFormatter != null) {
                        this.formatter = new CustomFeedWriter(rsbFormatter);
                    } else {
                        this.formatError = new RSBException(
                                "format", "Feed formatter "
                                + formatName
                                + " could not be found. Using rss to report error.");
                    }
                }
            }

            // A null, empty or unknown format falls back to RSS, and the request's format is
            // rewritten to "rss". setContentTypeHeader runs after that, so the header matches the
            // writer actually used.
            if (this.formatter == null) {
                this.formatter = new RssFeedWriter();
                req.state.format = "rss";
            }
            RsbUtils.setContentTypeHeader(
                    req);
        }
    }

    /**
     * Sets up the writer and header if that has not happened yet. With no writer, for example with
     * a callback or without an output stream, the error is rethrown to the caller.
     */
    public void handleError(RequestContext req, RSBException err)
            throws RSBException {
        if (!this.done) {
            if (this.callback == null) {
                this.initFormatter(req);
            }

            if (this.formatter != null) {
                this.done = true;
                this.formatter.writeHeader(req);
            }
        }

        if (this.formatter != null) {
            this.formatter.writeError(req, err);
        } else {
            throw err;
        }
    }
}
