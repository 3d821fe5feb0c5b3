/*
 * Turns a byte count in the attribute value into a readable size. It picks the largest 1024-based
 * unit the value reaches, GB, MB or KB, and otherwise shows plain bytes.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class readablesize extends SingleValueNotNullFormatter implements RSBFormatter {
    @Override
    public String info() {
        return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]' desc='Returns a readable, formatted size.'>" +
                "  <input name='bytes' desc='The size in bytes.'/>" +
                "  <output desc='The formatted size.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String val, String[] params) throws RSBException {

        String size = "";
        try {

            NumberFormat f;
            // 1024 * 1024 * 1024 = 1073741824 still fits in an int, so the integer product is
            // exact before it widens to double.
            double gb = 1024 * 1024 * 1024;
            double mb = 1024 * 1024;
            double kb = 1024;
            // Input that Double.parseDouble rejects ends in the catch below.
            double attrvalue = Double.parseDouble(val);

            // Thresholds are checked from largest to smallest. Up to two decimals are kept and
            // trailing zeros are dropped: 1572864 gives "1.5 MB", and 2147483648 gives "2 GB".
            if (attrvalue >= gb) {
                f = new DecimalFormat("##.##");
                size = f.format(attrvalue / gb) + " GB";
            } else if (attrvalue >= mb) {
                f = new DecimalFormat("##.##");
                size = f.format(attrvalue / mb) + " MB";
            } else if (attrvalue >= kb) {
                f = new DecimalFormat("##.##");
                size = f.format(attrvalue / kb) + " KB";
            } else {
                // Below 1 KB no decimals are shown, so 512.7 rounds to "513 Bytes". Negative
                // values also land here.
                f = new DecimalFormat("##");
                size = f.format(attrvalue) + " Bytes";
            }

        } catch (Exception e) {

            // Any parse or format failure is rethrown as an RSBException under the name
            // GetFileSize, with the original message.
            throw new RSBException("GetFileSize", e.getMessage());

        }

        return size;
    }
}
