/*
 * Decides whether the path in the attribute value lies inside, or equals, the path given as the
 * first argument. It returns one of two strings the caller picks. Both paths are turned into
 * canonical paths before a string comparison. This collapses "." and ".." segments, so "/a/b/../c"
 * compares as "/a/c".
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.io.File;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class ischild extends SingleValueNotNullFormatter implements RSBFormatter {
	//Provides information about intput parameters.
	@Override
	public String info(){
		String info = "";
		info += "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(path[, ifchild][, ifnotchild])]'";
		info += " desc='Returns true (or ifchild) if the parameter value is a child of the attribute path, false (or ifnotchild) otherwise.'>";
		info += "<ns prefix='Path'           name=http://www.belvomex.com/formatters/path />";
		info += "<input name='path' desc='The numeric value to compare with the attribute value.' required='true' />";
		info += "<input name='ifchild'    desc='The value returned if the parameter value is a child of the attribute path.' default='true'  />";
		info += "<input name='ifnotchild' desc='The value returned if the parameter value is not a child of the attribute path.' default='false' />";
		info += "<output desc='The string true/false or ifchild/ifnotchild as described.'/>";		
		info += "</rsb:info>";
		return info;
	}

	//This method implements the ischild function.
	@Override
	public String format(String attrValue, String[] format) throws RSBException {
		boolean ret;
		//Get the parameters.
		if (format.length < 1) {
			// A parent path is needed, so no arguments raises an RSBException.
			throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
		}
		else {
			// The attribute value is the candidate child and format[0] is the parent. Relative
			// paths are resolved against the process working directory.
			File child = new File(attrValue);
			File parent = new File(format[0]);
			
			try{
				String parentPath = parent.getCanonicalPath();
				String childPath = child.getCanonicalPath();
				// Equal paths count as a child. A separator is appended to the parent before the
				// prefix test. Because of this, parent "/data/a" does not claim "/data/ab", since
				// "/data/ab" does not start with "/data/a/". A parent that already ends with the
				// separator, such as a root, is used as is.
				ret = childPath.equals(parentPath) || childPath.startsWith(parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator);
			}catch(Exception e){
				// Any failure to resolve either path gives the not-child result instead of an
				// exception, for example an IOException from getCanonicalPath.
				ret = false;
			}
			String ifTrue = (format != null && format.length > 1) ? format[1] : "true";
			String ifFalse = (format != null && format.length > 2) ? format[2] : "false";
			return (ret ? ifTrue : ifFalse); 
		}
	}
}
