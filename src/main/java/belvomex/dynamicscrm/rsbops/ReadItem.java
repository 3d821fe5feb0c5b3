/*
 * Reads the file named by the file input as UTF-8 text and hands it to the BaseWriter chosen for
 * the context, which builds the output from it. An empty name and a path that does not exist are
 * each rejected with their own message before the file is opened.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.BaseWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class ReadItem implements RSBOperation {
    public String info () {
        return "<rsb:info desc='" +
            "Reads an rsb item from a file." +
            "'>" +
            "<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/>" +
            "<input name=file desc='The path of the file from which to read the item.' required='true'/>" +
            "<input name=format desc='The format of the file.' values='XML,JSON,RSS,ATOM,VCARD' def='XML'/>" +
            "<input name=cardpropertyonly desc='Indicates whether to output vCard pre-defined properties only.' def='false'/>" +
            "<input name=params:* desc='Specifies parameters for a vCard properties. For example, params:tel@type=WORK.' />" +
            "<output name=* desc='The output varies depends on the file.'/>" +
            "</rsb:info>";
    }

    public void exec (RSBContext ctx) throws RSBException {
        String file = ctx.getInput ("file");

        if (file == null || file.equals (""))
        {
            throw new RSBException ("rsb:read", "The file name cannot be null.");
        }

        File fileObj = new File (file);
        if (!fileObj.exists ())
        {
            throw new RSBException ("rsb:read", "Unable to find the file specified.");
        }

        BaseWriter writer = BaseWriter.forContext (ctx);

        FileInputStream fin = null;
        InputStreamReader reader = null;
        try {
            fin = new FileInputStream (file);
            reader = new InputStreamReader(fin, "UTF-8");

            // Any exception while opening or reading, including one raised by the writer, becomes
            // the same open-failure error, and the original exception is not attached.
            writer.read (reader);
        }
        catch (Exception e)
        {
            throw new RSBException ("rsb:read", "Unable to open the file.");
        }
        finally {
            // Closing the reader also closes the stream beneath it; errors while closing are
            // ignored, so they cannot replace an earlier exception.
            try {
                if (reader != null) reader.close ();
                if (fin != null) fin.close ();
            } catch (Exception e) { }
        }
    }

}
