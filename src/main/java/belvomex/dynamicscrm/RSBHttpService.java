/*
 * Exposes request, response and context objects, typed only as Object.
 */
package belvomex.dynamicscrm;

public interface RSBHttpService {

    public Object getRequest();
    public Object getResponse();
    public Object getContext();

}
