/*
 * Logs errors given as an exception or a message, and messages tagged with a flow.
 */
package belvomex.dynamicscrm;

public interface RSBLogService {

    public void logError(Exception e);
    public void logError(String message);
    public void log(String flow, String message);

}
