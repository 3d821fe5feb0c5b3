/*
 * Lists the formatters found by a plugin scan as result items, one item per formatter, carrying
 * the description, usage, inputs and outputs parsed from that formatter's own info text. exec
 * chooses where to scan from the assembly input. It then hands the attribute, item and feed lists
 * selected by the type input to push, which filters each list by mask and drops repeated names.
 * For each entry that is kept, getInfo loads the class by name and calls info, and an Operation
 * built from that text supplies the parsed fields.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.ConnectorContext;
import LanveZa.FormatterLoader;
import LanveZa.Operation;
import LanveZa.ParamInfo;
import LanveZa.RequestContext;
import LanveZa.PluginRegistry;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFeedFormatter;
import belvomex.dynamicscrm.RSBFormatter;
import belvomex.dynamicscrm.RSBItemFormatter;
import belvomex.dynamicscrm.RSBOperation;

public class ListFormatters implements RSBOperation { 
    /**
     * Set from the type input at the start of each exec call and read only by the three type
     * checks in that same call.
     */
    private String formatterType;
    //all - list all formatters, attribute - list attribute formatters
    //item - list item formatters, feed - list feed formatters

    public String info()  {
        // The # suffix on the input_ outputs marks values that push writes once per input
        // parameter, each with its own index.
        StringBuilder infoStr = new StringBuilder("<rsb:info desc='");
        infoStr.append("Lists the formatters, and their usage information if available.'>");
        infoStr.append("<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/>");
        infoStr.append("<input name=assembly desc='The name of the assembly to probe for formatters.'/>");
        infoStr.append("<input name=mask desc='The pattern to use to list formatters.' default='*'/>");
        infoStr.append("<input name=type desc='The type of formatters to list.' values='attribute, item, feed, all' default='all'/>");
        infoStr.append("<output name=rsb:name desc='The name of the formatter.'/>");
        infoStr.append("<output name=rsb:shortname desc='An alias for the formatter if available.'/>");
        infoStr.append("<output name=rsb:type desc='The type of the formatter.'/>");
        infoStr.append("<output name=rsb:description desc='Brief description of what the formatter does.'/>");
        infoStr.append("<output name=rsb:output desc='The output of the formatter.'/>");
        infoStr.append("<output name=rsb:module desc='The module name of the formatter.'/>");
        infoStr.append("<output name=rsb:library desc='The library that contains the formatter.'/>");
        infoStr.append("<output name=rsb:input_name# desc='The name of the input parameter.'/>");
        infoStr.append("<output name=rsb:input_desc# desc='A short description of the input parameter.'/>");
        infoStr.append("<output name=rsb:input_required# desc='Whether the input parameter is required or not.'/>");
        infoStr.append("</rsb:info>");

        return infoStr.toString();
    }


    public void exec(RSBContext ctx) throws RSBException
    {
        RequestContext req = ((ConnectorContext)ctx).getHost();
        String mask = ctx.getInput("mask");
        String assem = ctx.getInput("assembly");
        formatterType = ctx.getInput("type");

        //prepare for rsbops looping
        PluginRegistry scanner = new PluginRegistry ();

        // An empty or missing assembly input scans through the request context; otherwise only the
        // jar at the path libraryPath resolves from the given name is loaded.
        if (assem == null || assem.length() == 0)
        {
            scanner.load(req);
        }
        else {
            String resolvedAssemblyPath = PluginRegistry.libraryPath(req, assem);
            File file = new File(resolvedAssemblyPath);
            scanner.loadJar(file);
        }

        // With type all, the lists are pushed in the order attribute, item, feed; a value other
        // than the four listed pushes nothing.
        if (this.formatterType.equals("all") || this.formatterType.equals("attribute")){
            this.push(ctx, scanner.getFormatters());
        }

        if (this.formatterType.equals("all") || this.formatterType.equals("item")){
            this.push(ctx, scanner.getItemFormatters());
        }

        if (this.formatterType.equals("all") || this.formatterType.equals("feed")){
            this.push(ctx, scanner.getFeedFormatters());
        }
    }

    /**
     * Each push call keeps its own table of names already emitted, so a name repeated within one
     * list is output once, but the same name appearing in two lists is output once per list.
     */
    private void push(RSBContext ctx, TypeEntry[] list) throws RSBException{
        Hashtable pushed = new Hashtable();
        String mask = ctx.getInput("mask");

        for (int i = 0; i < list.length; i++) {
            String name = list[i].getFullName();
            // An entry is kept when either its full name or its short name fits the mask; with the
            // mask *Json*, a formatter named belvomex.x.JsonFormatter passes on its full name
            // alone.
            if (!matchesMask(mask, name) && !matchesMask(mask, list[i].getShortName())) {
                continue;
            }
            if (!pushed.containsKey(name)){
                pushed.put(name, "");

                // The info is loaded before any output for this entry is set, so a formatter that
                // cannot be loaded throws before a partial item is written.
                String info = this.getInfo(list[i]);

                Operation op = new Operation(list[i].getFullName());
                op.setInfo(info);

                ctx.setOutput("rsb:name", name);
                ctx.setOutput("rsb:shortname", list[i].getShortName()); 
                ctx.setOutput("rsb:description", op.getDescription());
                ctx.setOutput("rsb:usage", op.usage);
                if (op.getGroups().size() > 0) {
                    ctx.setOutput("rsb:group", (String)op.getGroups().elementAt(0));
                }
                ctx.setOutput("rsb:type", list[i].getTypeAsString());

                Vector ips = op.getInputs();
                for (int j = 0; j < ips.size(); j++) {
                    ParamInfo ii = (ParamInfo)ips.elementAt(j);
                    // Input fields take the index j, so the first parameter fills slot 0 of each
                    // of the three input_ outputs.
                    ctx.setOutput("rsb:input_name", ii.name, j);
                    ctx.setOutput("rsb:input_desc", ii.description, j);
                    ctx.setOutput("rsb:input_required", ii.required+"", j);
                }

                Vector ops = op.getOutputs();
                for (int j = 0; j < ops.size(); j++) {
                    ParamInfo ii = (ParamInfo)ops.elementAt(j);
                    ctx.setOutput("rsb:output", ii.description);
                }

                ctx.setOutput("rsb:library", list[i].getLibrary());
                ctx.setOutput("rsb:module", list[i].getModule());

                // The item is pushed under the usage text, or under "Formatter " plus the full
                // name when the usage text is empty.
                if (op.usage.length() <= 0) { 
                    ctx.pushItem("Formatter " + name, null);
                }
                else { 
                    ctx.pushItem(op.usage, null);
                }
            }
        }
    }

    /**
     * Builds a regular expression that must match the whole value, ignoring case: * becomes any
     * run of characters, ? becomes exactly one character, and every other character is quoted
     * literally. For example, Html? matches html5 but not html or html55. A null or empty mask
     * matches everything, and a null value matches nothing else.
     */
    private static boolean matchesMask(String mask, String value) {
        if (mask == null || mask.length() == 0) return true;
        if (value == null) return false;
        StringBuilder re = new StringBuilder();
        for (char ch : mask.toCharArray()) {
            if (ch == '*') re.append(".*");
            else if (ch == '?') re.append('.');
            else re.append(Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }

    /**
     * Creates the formatter through FormatterLoader and calls info through the interface named by
     * its entry type. Any Throwable from loading, creating or casting becomes one RSBException. An
     * unknown type gets the separate invalid-type error, which is thrown outside the try.
     */
    private String getInfo(TypeEntry item) throws RSBException{
        try {
            String name = item.getFullName();
            Class c = Class.forName(name);
            Object fm = FormatterLoader.newInstance(c);

            switch (item.getType()){
            case TypeEntry.TYPE_ATTRIBUTE: return ((RSBFormatter)fm).info();
            case TypeEntry.TYPE_ITEM: return ((RSBItemFormatter)fm).info();
            case TypeEntry.TYPE_FEED: return ((RSBFeedFormatter)fm).info();
            default:
                break;
            }
        }
        catch (Throwable e) { 
            throw new RSBException("rsb:getinfo", "Could not load operation " + item.getFullName()); 
        }
        throw new RSBException("rsb:getinfo", "Invalid formatter type");
    }
}
