/*
 * Produces usage information (the inputs, outputs and namespaces) for a named operation as list
 * output, filtered by attribute type and a wildcard mask. The source of that information is tried
 * in a fixed order. First comes an explicit info_xml input. Next comes an operation class looked
 * up in a plugin registry, either a user-named assembly or the default registry. Last, the name is
 * treated as a script file, which is read through the fileRead feed and parsed. Each path that
 * succeeds ends by configuring an Operation and writing it to the host request context.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.ConnectorContext;
import LanveZa.FormatterLoader;
import LanveZa.Operation;
import LanveZa.PluginRegistry;
import LanveZa.RequestContext;
import LanveZa.ScriptHandler;

import java.io.File;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBOperation;

public class GetInfo implements RSBOperation{

    public String info(){
        return "<rsb:info desc='Gets the usage information for an operation.' treatas='list'>" + Core.infoNamespace
                + "<input name=name desc='Name of the operation.' required='true'/>"
                + "<input name=info_xml desc='If info_xml is specified the operation simply generates a feed out of it.' default='' style='multi-line'/>"
                + "<input name=type desc='The type of attributes to list.' default=all value='all, input, output, namespace'/>"
                + "<input name=mask desc='List only the attributes whose name matches to the specified mask.' default='*'/>"
                + "<input name=assembly desc='The name of the assembly to probe for the specified operation.'/>"
                + "<output name=name desc='The name of the input or output attribute.'/>"
                + "<output name=type desc='The type of the attribute - input or output.'/>"
                + "<output name=description desc='Brief text describing the attribute.'/>"
                + "<output name=source desc='An optional profile element from which the input value may be read.'/>"
                + "<output name=req desc='If the attribute is required or not - only for input attributes.'/>"
                + "<output name=def desc='The default for an input attribute if specified.'/>"
                + "</rsb:info>";
    }

    public void exec(RSBContext context) throws RSBException{
        RequestContext rsbReq = ((ConnectorContext)context).getHost();

        int filter = Operation.FILTER_ALL;
        String opname = context.getInput("name");
        String type = context.getInput("type");
        String assemblyName = context.getInput("assembly");
        // Keeps the caller's spelling, because opname is rewritten below. The operation name
        // written out and the script path both use this copy.
        String originalName = opname;
        String infoXml = context.getInput("info_xml");

        // Any other value, including the default "all", leaves FILTER_ALL.
        if (type.toLowerCase().equals("input")) filter = Operation.FILTER_INPUT;
        else if (type.toLowerCase().equals("output"))  filter = Operation.FILTER_OUTPUT;
        else if (type.toLowerCase().equals("namespace"))  filter = Operation.FILTER_NAMESPACE;

        TypeEntry entry = null;
        //If we specify an infoXml, this operation turns into an XmlToFeed....only simpler
        if (infoXml != null && infoXml.length() != 0){
            Operation infoOp = new Operation(originalName);
            infoOp.setFilter(filter);
            infoOp.setMask(context.getInput("mask"));
            infoOp.setInfoXml(infoXml);
            infoOp.writeTo(rsbReq);
            return ;
        }
        if (assemblyName!=null && assemblyName.length()!=0){
            //This is from an assembly supplied by the user
            PluginRegistry registry = new PluginRegistry();
            String jarFile = PluginRegistry.libraryPath(rsbReq, assemblyName);
            File targetLib = new File(jarFile);
            registry.loadJar(targetLib);
            // With a user-named assembly, the name is only lowercased; it gets neither decodeName
            // nor the belvomex. prefix.
            entry = registry.getOperation( opname.toLowerCase() );
        }
        else {
            PluginRegistry registry = new PluginRegistry();
            registry.load(rsbReq);

            // For example, "rsbGetInfo" decodes to "rsbops.GetInfo" and is lowercased to
            // "rsbops.getinfo". The lookup tries "belvomex.rsbops.getinfo" first and then the bare
            // name.
            String newName = Core.decodeName(opname);
            if (newName != null) opname = newName;
            opname = opname.toLowerCase();
            entry = registry.getOperation("belvomex." + opname);
            if (entry == null) entry = registry.getOperation( opname );
        }

        if (entry != null){
            Operation infoOp = new Operation(originalName);
            infoOp.setFilter(filter);
            infoOp.setMask(context.getInput("mask"));
            // The info XML comes from instantiating the registered class and calling its info().
            infoOp.setInfoXml(getOpInfo(entry));
            infoOp.writeTo(rsbReq);

            return;
        }

        // Falls back to treating the name as a script path. Every Throwable in this block is
        // replaced by one generic not-found message, including the file-not-found and missing-info
        // exceptions thrown here.
        try{
            //Try to go to the file name
            RSBItem item = context.createItem();
            item.setAttr("file", context.mapPath(originalName));
            RSBItem[] items = context.getFeed("fileRead", item);
            if (items==null || items.length <=0 || items[0].getAttr("file:data") == null)
                throw new RSBException("rsbGetInfo", "File not found: " + originalName);

            ScriptHandler recIt =  new ScriptHandler(null);
            recIt.parseScript(null, context.mapPath(originalName), items[0].getAttr("file:data"), null, null);
            // A script that parses to no node produces no output and no error.
            if (recIt.scriptNode == null) return;


            Operation infoOp = recIt.scriptNode.getOperation();
            if (infoOp == null) throw new RSBException("rsb:getinfo", "Operation " 
                + opname + " which is an RSBScript operation does not define info.");     

            infoOp.setFilter(filter);
            infoOp.setMask(context.getInput("mask"));
            infoOp.writeTo(rsbReq);
        }catch(Throwable e){
            //This file does not exist - so report an exception.
            throw new RSBException("rsb:getinfo", 
                "Operation " + opname + " was not found or it does not define Info." );
        }

    }

    /**
     * Loads the class by its full registry name, creates it through FormatterLoader and returns
     * its info() string. The string is encoded with the platform default charset and then decoded
     * as UTF-8. Any failure, such as a missing class or an instance that is not an RSBOperation,
     * becomes rsb:getinfo naming the class.
     */
    private String getOpInfo(TypeEntry entry) throws RSBException{

        try{
            Class c = Class.forName(entry.getFullName());

            RSBOperation op = (RSBOperation)FormatterLoader.newInstance(c);
            return new String(op.info().getBytes(), "UTF-8");
        }
        catch(Throwable t){
            throw new RSBException("rsb:getinfo", "Could not load operation " + entry.getFullName());
        }

    }
}
