/*
 * A checked exception that carries a code and a details string alongside the usual message;
 * details can be replaced later through setDetails.
 */
package belvomex.dynamicscrm;

public class RSBException extends Exception {
    
    private String code;
    private String details;
    
    private static final long serialVersionUID = 1L;

    public RSBException(String code, String message) {
        super(message);
        this.code = code;
        // A null code is written as empty, so code rsb:StrFormat with message Bad value gives
        // details "rsb:StrFormat -- Bad value", and a null code gives " -- Bad value".
        this.details = (code == null ? "" : code) + " -- " + message;
    }

    public RSBException(String code, String message, String details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getCode() {
        return code;
    }

}
