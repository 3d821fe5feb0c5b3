package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * This formatter returns the "or" of the attr value and the parameter.
 * This formatter works [true,false], [yes,no], and [1,0] values.
 */
public class or extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info() {
        return "<rsb:info title='[rss:attr | or(value)]' " +
                "desc='Returns the OR of two values.  The values provided on each side " +
                "must be 1/0, yes/no or true/false.'>" +
                "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" +
                "<input name='value' desc='The boolean value to compare by.' required='true' />" +
                "<output desc='The binary OR of the two inputs.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String val, String[] params) throws RSBException {
        // At least one parameter is required. Only params[0] is read and any further ones are
        // ignored.
        if( params.length < 1 )
            throw new RSBException( StringUtils.getClassName(this), "You must provide at least one parameter.");

        try{
            // The attribute value is checked first, so a true value returns at once without
            // reading the parameter. Any exception here is swallowed so that the parameter still
            // decides the result.
            if( StringUtils.parseBooleanOr(val, false) ){
                return "true";
            }
        }catch( Exception e ){}

        try{
            // This is reached only when the value did not read as true, so the parameter alone
            // decides the result. A parse failure yields "false".
            if( StringUtils.parseBooleanOr(params[0], false) ){
                return "true";
            }else{
                return "false";
            }
        }catch( Exception e ){
            //if neither value is non-zero or 'true', then we return false
            return "false";
        }

    }
}
