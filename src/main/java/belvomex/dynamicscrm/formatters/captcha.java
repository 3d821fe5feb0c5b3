/*
 * Declares a captcha formatter whose info markup describes an optional filename input. Its format
 * method throws an RSBException stating the formatter is not supported, whatever value and params
 * it is given.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.util.Random;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class captcha extends SingleValueNotNullFormatter implements RSBFormatter {
	private int width = 140;        //the width of the captcha image
	private int height = 50;        //the height of the captcha image

	private Random random = new Random();
	
	public String info() {
		return 
				"<rsb:info title='[rss:attr | captcha(filename)]' " +
				"desc='Returns a captcha image.  If the file name is not defined the result will be streamed.'>" +
				"<ns prefix='Graphic'    name='http://www.belvomex.com/formatters/graphics' />" +
				"<input name='filename' desc='If defined, the filename to write the image to.' />" +
				"<output desc='The captcha.'/>" +
				"</rsb:info>";		
	}

	@Override
	public String format(String value, String[] params) throws RSBException {
		// The error is tagged with the class name that StringUtils.getClassName reports for this
		// instance.
		throw new RSBException(StringUtils.getClassName(this), "This formatter is not supported currently.");
	}
}
