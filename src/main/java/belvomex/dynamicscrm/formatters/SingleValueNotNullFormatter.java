package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;

// The majority of the formatters accept a single attribute value
// and they perform operations on that. Hence we use this class
// to forward these calls to the single value format method and also
// catch raised exceptions in a unified manner.
public abstract class SingleValueNotNullFormatter {

    public abstract String format(String input, String[] args) throws RSBException;

    public String format(String[] input, String[] args) throws RSBException {
        // As in SingleValueFormatter, every failure is rewrapped with the class name as code.
        try {
            if (input.length > 1) throw new RSBException(StringUtils.getClassName(this), "This formatter accepts only single valued attributes.");
            // Rejects both an empty array and a single null, so subclasses may use input without a
            // null check.
            if (input.length < 1 || input[0] == null) throw new RSBException(StringUtils.getClassName(this), "The attribute does not exist. This formatter cannot be called with nonexistent attributes.");
            
            return format(input[0], args);
        } catch (Exception e) {
            throw new RSBException(StringUtils.getClassName(this), StringUtils.getExceptionMessage(e));
        }
    }

}
