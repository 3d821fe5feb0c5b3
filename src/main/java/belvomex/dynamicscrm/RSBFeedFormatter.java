package belvomex.dynamicscrm;

// Formats a feed: the start of the feed, each item, and the end of the feed.
public interface RSBFeedFormatter {
    
    /**
     * Only the start receives properties and arguments; formatItem and feedEnd get none.
     */
    public String feedStart(RSBItem properties, String[] args) throws RSBException;
    public String formatItem(RSBItem item) throws RSBException;
    public String feedEnd() throws RSBException;

    public String info();

}
