/*
 * Exposes query-item attributes by forwarding listAttrs and getAttr to a single FetchXmlBuilder,
 * which every instance shares through a static field.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.FetchXmlBuilder;
import LanveZa.QueryContext;
import LanveZa.QueryItemBase;

import java.util.List;

import belvomex.dynamicscrm.RSBException;

public class DynamicsCRMQueryItem extends QueryItemBase {
    private static final FetchXmlBuilder builder = new FetchXmlBuilder();

    @Override
    public List<String> listAttrs() {
        return builder.listAttrs();
    }

    @Override
    public String getAttr(String name, QueryContext context) throws RSBException {
        return builder.getAttr(name, context);
    }
}
