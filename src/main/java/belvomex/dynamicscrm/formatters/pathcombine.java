/*
 * Joins a relative path onto the attribute value and returns the parameter unchanged when it
 * begins with a slash. A base that starts with a tilde is walked segment by segment: its trailing
 * slashes are trimmed, each ".." drops the last segment, and any other segment is appended after a
 * slash. Any other base is passed to StringUtils.resolvePath together with the parameter. The
 * trimTrailing helper is used only in the tilde branch.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class pathcombine extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info() {
        return "<rsb:info title='[rss:attr | pathcombine(path)]'" +
                "desc='Combines two path strings.'>" +
                "<ns prefix='Path'           name=http://www.vendor.example/formatters/path />" +
                "<input value='path' desc='The path to be combined with the path represented by the attribute value.' required='true'/>" +
                "<output desc='The combined path.' />" +
                "</rsb:info>";
    }


    @Override
    public String format(String val, String[] params) throws RSBException {


        if (params.length < 1) {
            throw new RSBException( StringUtils.getClassName(this), "You must set one parameter." );
        }

        String r = val;
        String p = params[0];

        // A leading slash marks an absolute parameter, so the base is ignored.
        if( p.startsWith("/") ) return p; //full path -> return as is

        if( r.startsWith("~") ){
            r = trimTrailing(r, '/');
            String[] elems = p.split("/");
            for( int i = 0; i < elems.length; i++){
                // Example: base "~/a/b/" is trimmed to "~/a/b", and parameter "../c" then gives
                // "~/a" followed by "~/a/c".
                if( elems[i].equals("..")){
                    //delete last path element
                    r = r.substring(0, r.lastIndexOf('/'));
                }else{
                    //append path element
                    r = r + "/" + elems[i];
                }
            }

            // split drops trailing empty segments, so a trailing slash on the parameter is put
            // back here: "c/" on "~/a" gives "~/a/c/".
            if(p.endsWith("/") && !r.endsWith("/")) r = r + "/";
        }else{
            //base path is not a virtual path (~) -> use OS resolution
            r = StringUtils.resolvePath( r, p);
        }

        return r;
    }

    /**
     * Strips every trailing occurrence of c by walking back from the end, so "~/a//" becomes
     * "~/a". A string made only of c becomes empty.
     */
    private String trimTrailing(String val, char c){
        //trim trailing character(s)
        int idx = val.length()-1;
        String s = val;
        while( idx >= 0 ){
            if( val.charAt(idx) == c ){
                s = s.substring(0, s.length()-1);
            }else{
                break;
            }

            idx--;
        }
        return s;
    }
}
