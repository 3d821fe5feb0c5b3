package belvomex.dynamicscrm.rsbops;

import LanveZa.ConnectorContext;
import LanveZa.FormatterLoader;
import LanveZa.Operation;
import LanveZa.RequestContext;
import LanveZa.RsbUtils;
import LanveZa.PluginRegistry;

import java.util.Hashtable;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;
import belvomex.dynamicscrm.RSBUtils;

/**
 * Lists every operation the registry loads, filtered by name mask and connector, with one item
 * pushed per distinct full name.
 */
public class ListOperations implements RSBOperation
{
    public ListOperations()
    {
    }

    /**
     * Get info structure of the operation
     */
    public String info()
    {
        StringBuilder sb = new StringBuilder("<rsb:info desc='");
        sb.append("Lists the operations available to the engine or in the specified assembly.' treatas='list'>");
        sb.append("<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/>");
        sb.append("<input name=mask desc='To select the operations listed based on name.' default='*' />");
        sb.append("<input name=connector desc='To select the operations listed based on connector.' default='*' />");
        sb.append("<input name=assembly desc='The name of the assembly to probe for operations.'/>");
        sb.append("<input name=connector_info desc='The complete info of a connector.' style='multi-line'/>");
        sb.append("<input name=listinfo desc='To optionally list the entire info of the operation.' default='false' value='false, true'/>");
        sb.append("<output name=rsb:name desc='The name of the operation.'/>");
        sb.append("<output name=rsb:description desc='Brief description of what the operation does.'/>");
        sb.append("<output name=rsb:shortName desc='The alias of the operation.'/>");
        sb.append("<output name=rsb:connector desc='The name of the connector.'/>");
        sb.append("<output name=rsb:library desc='The library that contains this operation.'/>");
        sb.append("<output name=rsb:info desc='Info of the operation.'/>");
        sb.append("</rsb:info>");
        return sb.toString();
    }

    /**
     * Execute the operation
     */
    public void exec(RSBContext ctx) throws RSBException
    {
        // Retrieves request configuration variable
        RequestContext req = ((ConnectorContext)ctx).getHost();

        // Retrieves key input parameters
        String mask = ctx.getInput("mask");
        String connector = ctx.getInput("connector");
        String assem = ctx.getInput("assembly");
        String connInfo = ctx.getInput("connector_info");
        String listSource = ctx.getInput("listsource");
        // Any value, even an empty one, turns on the rsb:source output.
        boolean listSrc = (listSource != null);
        boolean listInfo = RSBUtils.getAsBool(ctx.getInput("listinfo"));

        // Hashtable containing the current list of operations
        // in order to remove duplicates
        Hashtable pushed = new Hashtable();

        // Prepare for rsbops looping
        PluginRegistry reg = new PluginRegistry();

        // The operation will always act against all of the operations.
        reg.load(req);

        // Get all operations
        TypeEntry[] list = reg.getOperations();

        // To avoid returning duplicate Operation, we check if this
        // operation has been pushed already.
        for (int i = 0; i < list.length; i++) {
            String module = list[i].getModule();
            String name = list[i].getFullName();
            // A name is marked as seen before the filters run. A later entry with the same full
            // name is therefore skipped even if only its short name would have matched.
            if (!pushed.containsKey(name)) {
                pushed.put(name, "");

                // Check for mask and connector filters
                // Note both matchesWildcard and a lower-case comparison are used
                // on module name in order to accommodate "rsb:connector"

                if (!RsbUtils.matchesWildcardIgnoreCase(list[i].getFullName(), mask) &&
                        !RsbUtils.matchesWildcardIgnoreCase(list[i].getShortName(), mask)) continue;

                // Besides a wildcard match on the module, the connector can be given in a short
                // form. Example: connector "crm" also accepts module "belvomex.crm" or
                // "belvomex.crmops", ignoring case.
                if (!RsbUtils.matchesWildcardIgnoreCase(module, connector) &&
                        !module.toLowerCase().equals("belvomex."+connector.toLowerCase()) &&
                        !module.toLowerCase().equals("belvomex."+connector.toLowerCase()+"ops")) continue;

                // Push operation info
                pushOp(ctx, list[i], listSrc, listInfo);
            }
        }
    }

    /**
     * Push one operation into response
     */
    private void pushOp(RSBContext ctx, TypeEntry entry,
                        boolean listSrc, boolean listInfo) throws RSBException
    {
        // Runs before any output is set, because rsb:info and rsb:source are set only
        // conditionally below.
        ctx.clear("rsb");
        RSBOperation op = null;
        try {
            String name = entry.getFullName();
            Class c = Class.forName(name);
            op = (RSBOperation)FormatterLoader.newInstance(c);
        }
        catch (Exception e)
        {
            throw new RSBException("cannot_instantiate", "Unable to instantiate " + entry.getFullName());
        }

        String opInfo = op.info();
        Operation opInfoObj = new Operation(entry.getFullName());
        opInfoObj.setInfo(opInfo);

        ctx.setOutput("rsb:name", entry.getFullName());
        ctx.setOutput("rsb:shortname", entry.getShortName());
        ctx.setOutput("rsb:description", opInfoObj.getDescription());
        ctx.setOutput("rsb:connector", entry.getModule());
        // Connector and library both report the module name.
        ctx.setOutput("rsb:library", entry.getModule());

        if (listInfo)
            ctx.setOutput("rsb:info", Core.getValidInfo(opInfoObj));

        if (listSrc)
            ctx.setOutput("rsb:source", opInfoObj.getSource());

        // The item title uses the short name, and the description is passed as the second
        // argument.
        ctx.pushItem("Operation: "+entry.getShortName(), opInfoObj.getDescription());
    }
}
