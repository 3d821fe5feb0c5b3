package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

import LanveZa.StringUtils;

/**
  * Creates an HTML image linking to a Google-o-meter representation of values
  * specified as attributes. The Google API is used for this service.
  */
public class googlemeter implements RSBFormatter {

    /*
     * RSBFormatter information which serves as a basic documentation for
     * an RSBFormatter.
     */
    public String info() {

        return "<rsb:info " +
                "title='[rss:attr | googlemeter([label][, width][, height])]' " +
                "desc='Returns a Google-o-meter chart pointing to the specified attr value.'>" +

                "<ns prefix='Graphic'    " +
                "name='http://www.belvomex.com/formatters/graphics' />" +

                "<input name='label'  " +
                "desc='Chart Label' default='' />" +

                "<input name='width'  " +
                "desc='The width of the chart.' default='400' />" +

                "<input name='height' " +
                "desc='The height of the chart.' default='600' />" +

                "<output " +
                "desc='Google-o-meter chart pointing to the specified attr value.'/>" +

                "</rsb:info>";
    }

    /**
     * Builds one Google-o-meter image tag per value.
     *
     * @param _value the attribute value(s) to format,
     * @param _arg   arguments passed to the formatter
     * @return the converted string result.
     */
    public String format(String[] _value, String[] _arg)
            throws RSBException {

        // The result starts empty, so an empty value array yields an empty string.
        String result = "";
        String label = "";
        String cWidth = "225";
        String cHeight = "125";

        // Argument positions: 0 is the label, 1 the width and 2 the height. _arg must not be null,
        // since its length is read directly.
        if (_arg.length > 1)
            cWidth = _arg[1];

        if (_arg.length > 2)
            cHeight = _arg[2];

        for (int x = 0; x < _value.length; x++) {
            // The default label is the value followed by a percent sign; for example, 75 gives
            // "75%".
            label = _value[x] + "%";
            // A supplied label replaces the default for every value, so all gauges show the same
            // text.
            if (_arg.length > 0)
                label = _arg[0];
            // Each value gets its own image tag, and the tags are concatenated with no separator.
            result += ("<img src='");
            // Value and label are URL-encoded, but width and height go into the query as given.
            // Example with no arguments and value 75: chs=225x125&cht=gom&chd=t:75&chl=75%25.
            result += ("http://chart.apis.google.com/chart?chs=" + cWidth + "x" + cHeight + "&cht=gom&chd=t:" + StringUtils.urlEncode(String.valueOf(_value[x])) + "&chl=" + StringUtils.urlEncode(String.valueOf(label)));
            result += ("'>");
        }
        return result;
    }
}
