package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

import LanveZa.StringUtils;

/**
  * Creates an HTML image linking to a QR code representation of values
  * specified as attributes. The Google API is used for this service.
  */
public class googleqrcode implements RSBFormatter {

    /*
     * RSBFormatter information which serves as a basic documentation for
     * an RSBFormatter.
     */
    public String info() {


        return "<rsb:info " +
                "title='[rss:attr | googleqrcode([width][, height][, encoding])]' " +
                "desc='Returns a QR code that encodes the attribute value.'>" +

                "<ns prefix='Graphic'    " +
                "name='http://www.belvomex.com/formatters/graphics' />" +

                "<input name='width'  " +
                "desc='The width of the chart.' default='400' />" +

                "<input name='height' " +
                "desc='The height of the chart.' default='600' />" +

                "<input name='encoding' " +
                "desc='Specifies how the output is encoded. " +
                "Available encodings are Shift_JIS, UTF-8, or ISO-8859-1.' />" +

                "<output " +
                "desc='Google-o-meter chart pointing to the specified attr value.'/>" +

                "</rsb:info>";
    }

    /**
     * Builds one QR code image tag per value.
     *
     * @param _value the attribute value(s) to format,
     * @param _arg   arguments passed to the formatter
     * @return the converted string result.
     */
    public String format(String[] _value, String[] _arg)
            throws RSBException {

        String result = "";
        String encoding = "UTF-8";
        String cWidth = "150";
        String cHeight = "150";

        // Argument positions: 0 is the width, 1 the height and 2 the output encoding. _arg must
        // not be null, since its length is read directly.
        if (_arg.length > 0)
            cWidth = _arg[0];

        if (_arg.length > 1)
            cHeight = _arg[1];

        if (_arg.length > 2)
            encoding = _arg[2];

        // Each value gets its own image tag, and the tags are concatenated with no separator. An
        // empty value array yields an empty string.
        for (int x = 0; x < _value.length; x++) {
            result += ("<img src='");
            // Only the value is URL-encoded; width, height and encoding are inserted as given.
            // Example with no arguments and value "hi": chs=150x150&cht=qr&chl=hi&choe=UTF-8.
            result += ("http://chart.apis.google.com/chart?chs=" + cWidth + "x" + cHeight + "&cht=qr&chl=" + StringUtils.urlEncode(String.valueOf(_value[x])) + "&choe=" + encoding);
            result += ("'>");
        }
        return result;
    }
}
