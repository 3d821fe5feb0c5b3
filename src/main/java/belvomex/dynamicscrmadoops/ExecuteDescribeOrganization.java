/*
 * Fetches organization metadata through mscrmv2DescribeOrganization and keeps
 * pricingdecimalprecision from the first returned record. When nothing comes back, the field keeps
 * its previous value. fireItem buffers the returned rows, and getOrganizationMetadata clears them
 * afterwards so that a later call starts empty.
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

public class ExecuteDescribeOrganization implements RSBCallback {

    protected String pricingDecimalPrecision = "";

    private Vector results = new Vector();


    public void getOrganizationMetadata (RSBContext context, RSBItem inputItem ) throws RSBException {

        context.call("mscrmv2DescribeOrganization", inputItem, this);
        if (results.size() > 0) {
            PropertyBag record = (PropertyBag) results.get(0);
            pricingDecimalPrecision = getAttribute(record, "pricingdecimalprecision");
        }
        results.clear();


    }

    public void fireItem(RSBItem item) throws RSBException {
        PropertyBag record = ((ItemWrapper) item).getPropertyBag();
        results.add(record);
    }

    /**
     * Returns "" for any value that StringUtils.isEmpty reports as empty, and otherwise returns
     * the value unchanged.
     */
    private String getAttribute(PropertyBag pag, String name) throws RSBException {
        String value = pag.getValue(name);
        if (StringUtils.isEmpty(value)) {
            return "";
        } else {
            return value;
        }
    }
}
