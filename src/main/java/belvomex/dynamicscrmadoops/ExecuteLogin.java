/*
 * Runs the mscrmv2Login call and copies five session values from the first returned record into
 * public fields. If no record is returned, the fields keep their previous values. fireItem buffers
 * each returned item, and authenticate clears the buffer afterwards.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.ItemWrapper;
import LanveZa.PropertyBag;
import LanveZa.StringUtils;

import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

public class ExecuteLogin implements RSBCallback {


    /**
     * Public so callers can read them after authenticate; each starts as "", and a missing or
     * empty attribute also yields "".
     */
    public String securityData = "";
    public String assertionId = "";
    public String crmTicket = "";
    public String expiredTime = "";
    public String proofToken = "";

    private Vector results = new Vector();


    public void authenticate (RSBContext context, RSBItem inputItem ) throws RSBException {

        context.call("mscrmv2Login", inputItem, this);
        if (results.size() > 0) {
            PropertyBag record = (PropertyBag) results.get(0);
            securityData = getAttribute(record, "securitydata");
            assertionId = getAttribute(record, "assertionid");
            crmTicket = getAttribute(record, "crmticket");
            expiredTime = getAttribute(record, "expiredtime");
            proofToken = getAttribute(record, "prooftoken");
        }
        // Cleared so that a later authenticate reads only its own response.
        results.clear();

    }

    public void fireItem(RSBItem item) throws RSBException {
        PropertyBag record = ((ItemWrapper) item).getPropertyBag();
        results.add(record);
    }

    private String getAttribute(PropertyBag pag, String name) throws RSBException {
        String value = pag.getValue(name);
        if (StringUtils.isEmpty(value)) {
            return "";
        } else {
            return value;
        }
    }
}
