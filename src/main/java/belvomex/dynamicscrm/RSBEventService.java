/*
 * Fires named events carrying an item, returning items synchronously or through a callback.
 */
package belvomex.dynamicscrm;

public interface RSBEventService {
    
    void fireEventAsync(String event, RSBItem item, RSBEventCallback callback);

    RSBItem[] fireEventSync(String event, RSBItem item);

}
