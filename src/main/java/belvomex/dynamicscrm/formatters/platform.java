/*
 * Reports details of the running JVM from System properties, chosen by the first parameter. The
 * attribute value itself is never read. With no parameter, or an empty one, the answer is the
 * literal "java".
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.util.Properties;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class platform extends SingleValueFormatter implements RSBFormatter {
    public String info() {
        return "<rsb:info title='platform' desc='Returns various aspects of the current runtime.'>" +
                "<input name='detail' desc='The information sought about the platform. If detail is not specified, Java or .NET is returned.' values='osname, osversion, version, username'>" +
                "<output desc='The platform information.'/>" +
                "</rsb:info>";
    }
    
    @Override
    public String format(String val, String[] params) throws RSBException {
        		

    	String p = "";
    	if( params.length < 1 ) return "java";
    	p = params[0];
    		
    	if(StringUtils.isEmpty(p)) return "java";

    	Properties props = System.getProperties();
    	
    	// Matching ignores case, so "OSName" and "osname" select the same property.
    	String detail = p.toLowerCase();
    	
    	// A detail that matches none of the branches falls through and returns "java".
    	String result = "java";
    	
    	if(detail.equals("version")) {
    		// getProperty returns null for an unset property, and that null is returned as is.
    		result = props.getProperty("java.version");	
    	}
    	else if (detail.equals("osversion")) {
    		result = props.getProperty("os.version");
    	}
    	else if(detail.equals("osname")) {
    		result = props.getProperty("os.name");
    	}
    	else if(detail.equals("username")) {
    		result = props.getProperty("user.name");
    	}
    	else if(detail.equals("majorversion")) { 
    		// majorversion is accepted even though the info text does not list it. It maps to
    		// java.specification.version.
    		result = props.getProperty("java.specification.version");    		
    	}

        return result;
    }
}
