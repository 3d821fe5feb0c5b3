/*
 * Builds an HTML fragment for a YUI button. It emits stylesheet and script tags through yuicore,
 * then a body-skin snippet, then an inline script that creates the button on DOM ready inside a
 * holder div named from the id. The positional arguments id, label, callback and href drive the
 * output, and each one is escaped before it is written into the script or the HTML attribute.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class yuibutton implements RSBFormatter
{
    public String info()
    {
        return "<rsb:info title='[rss:attr | yuibutton(id[, label][, callback][, href])]' desc='Creates a button UI element.'>" 
		    		+ "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
          			+ "<input name='id' desc='Unique Id for the button element.' required='true' default=''/>"
                	+ "<input name='label' desc='If specified, sets the label of the button.' default=''/>"
               		+ "<input name='callback' desc='Name of a JavaScript function to call on click.' default=''/>"
               		+ "<input name='href' desc='If specified, assigns destination of the button click event. If not specified a submit button is created.' default=''/>"
               		+ "<output desc='YUI button element.'/>"
               + "</rsb:info>";
    }

    /**
     * The value array is not read; only args matter, and at least one of them, the id, is
     * required.
     */
    public String format(String[] value, String[] args) throws RSBException
    {
        String prefix = "", label = "", id = "", type = "submit", href ="", callback ="";
        
        if(args.length < 1)
        	throw new RSBException(StringUtils.getClassName(this), "YuiSplitButton Formatter requires an Id parameter.");
        
        if(args.length > 0)
        	id = args[0];
        if(args.length > 1)
        	label = args[1];
        // A fourth argument turns the button from a submit button into a link; these checks set
        // separate variables, so their order has no effect.
        if(args.length > 3)
        {
        	type = "link";
        	href = args[3];
        }
        if(args.length > 2)
        	callback = args[2];

        String style = prefix + yuicore.getScripts("/build/menu/assets/skins/sam/menu.css,/build/button/assets/skins/sam/button.css", "css");
        String scripts = style + yuicore.getScripts("/build/yahoo-dom-event/yahoo-dom-event.js,/build/container/container_core-min.js,/build/menu/menu-min.js,/build/element/element-min.js,/build/button/button-min.js", "javascript");
        // yuicore lowercases the type, so "clearBody" selects its body-class and margin snippet.
        scripts = scripts + yuicore.getScripts("clearBody", "clearBody");
        
		StringBuffer buttonScripts = new StringBuffer();
        buttonScripts.append("</div>\r\n");
        buttonScripts.append("<script>\r\n");
        buttonScripts.append("    YAHOO.util.Event.onDOMReady(function(){\r\n");
        buttonScripts.append("        var yuiButton = new YAHOO.widget.Button({\r\n");
        buttonScripts.append("            type: '" + escapeScriptString(type) + "',\r\n");
        buttonScripts.append("            label: '" + escapeScriptString(label) + "',\r\n");
        buttonScripts.append("            id: '" + escapeScriptString(id) + "',\r\n");
        buttonScripts.append("            name: '" + escapeScriptString(id) + "',\r\n");
    	// type is only ever "submit" or "link" at this point; a submit button gets a value of the
    	// id plus "value", so id "save" gives 'savevalue'.
    	if(type.toLowerCase().equals("link"))
        	buttonScripts.append(" href: '" + escapeScriptString(href) + "',\r\n");
    	else
    		buttonScripts.append(" value: '" + escapeScriptString(id + "value") + "',\r\n");
        // The container name must match the holder div emitted last, for example 'saveHolder'.
        buttonScripts.append("container: '" +  escapeScriptString(id + "Holder") + "'\r\n");
       	buttonScripts.append("});\r\n");
       	// The click handler is looked up by name on window and attached only when the callback
       	// argument is non-empty.
       	if(!StringUtils.isEmpty(callback))
       		buttonScripts.append("yuiButton.on('click', window['" + escapeScriptString(callback) + "']);\r\n");
        buttonScripts.append("});\r\n");
        buttonScripts.append("</script>\r\n");
        buttonScripts.append("<div id='" + escapeHtmlAttribute(id + "Holder") + "'></div>\r\n");
        
        return scripts + buttonScripts.toString();
    }

    private static String escapeScriptString(String s)
    {
        s = String.valueOf(s);
        StringBuilder sb = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);
            if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
                sb.append(String.format("\\u%04x", (int)c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities so that the id stays inside the
     * quoted id attribute; other characters pass through unchanged, and null becomes "null".
     */
    private static String escapeHtmlAttribute(String s)
    {
        s = String.valueOf(s);
        StringBuilder sb = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&#39;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
