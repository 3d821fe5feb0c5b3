/*
 * Passed to RSBEventService.fireEventAsync; onComplete receives an array of items.
 */
package belvomex.dynamicscrm;

public interface RSBEventCallback {
    
    void onComplete(RSBItem[] items);

}
