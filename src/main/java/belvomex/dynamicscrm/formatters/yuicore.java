/*
 * Turns a comma-separated list of paths into markup of the given type: script or stylesheet tags
 * pointing at the hosted YUI build, a body-skin snippet, or a jQuery script tag. One piece is
 * appended for each list entry, so the entry count decides how many times the fixed snippets
 * repeat.
 */
package belvomex.dynamicscrm.formatters;

public class yuicore 
{
    public static String getScripts(String scripts, String scriptType)
    {
        String[] sc = scripts.split(",");
        String scs = "";
        String yuiVer = "2.8.0r4";
        int jquery = -1;
        for(int i = 0; i < sc.length; ++i)
        {
        	String s = sc[i];
        	if(jquery < 0)
        	{
        		// Lowercasing makes the type match regardless of case, so "clearBody" reaches the
        		// clearbody branch; an unknown type adds nothing, and the method then returns an
        		// empty string.
        		scriptType = scriptType.toLowerCase();
	            if(scriptType.equals("javascript"))
	            {
	                // Each entry is joined directly after the version string, so entries need a
	                // leading slash, as in the lists yuibutton passes.
	                scs = scs + "<script type='text/javascript' src='http://yui.yahooapis.com/" + yuiVer + s + "'></script>\r\n";
	            }
	            else if(scriptType.equals("css"))
	            	scs = scs + "<link rel='stylesheet' type='text/css' href='http://yui.yahooapis.com/" + yuiVer + s + "'/>\r\n";
				else if(scriptType.equals("clearbody"))
		            scs = scs + "<script>YAHOO.util.Event.onDOMReady(function(){  document.body.className = 'yui-skin-sam';});</script>" +
						        "<style type='text/css'>" +
		            			"   body {" +			
			            		"    margin:0;" +
									"    padding:0;" +
					            	"  }" +
									"  .yui-dt table { width:100%;}" +
		            			"</style>";
				else if(scriptType.equals("jquery"))
					scs = scs + "<script type='text/javascript' src='http://ajax.googleapis.com/ajax/libs/jquery/1.4/jquery.min.js'></script>";
			}
        }

        return scs;
    }
}
