/*
 * Serializes the current context item to a file as UTF-8, using the BaseWriter returned by
 * BaseWriter.forContext. An existing file is refused when overwrite is false; otherwise the file
 * is truncated and rewritten. The writer and stream are closed whether or not writing succeeds.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.BaseWriter;
import LanveZa.RsbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;
import belvomex.dynamicscrm.RSBUtils;

public class WriteItem implements RSBOperation {

    public String info() {
        return "<rsb:info desc='Reads an rsb item from a file.'><ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/><input name=file desc='The path of the file to write the item to.' required='true'/><input name=overwrite desc='Determines whether to overwrite the file if exists.' def='true' /><input name=format desc='The format of the file to output.' values='XML,JSON,RSS,ATOM,VCARD' def='XML'/><input name=prefix desc='The prefix used to filter the attributes.' def='*'/><input name=cardpropertyonly desc='Indicates whether to output vCard pre-defined properties only.' def='false'/><output name=file desc='The path of the file.'/></rsb:info>";
    }

    public void exec(RSBContext context) throws RSBException {
        String filePath = context.getInput("file");
        if (RsbUtils.isEmpty(filePath)) {
            throw new RSBException("rsb:read", "The file name cannot be null.");
        }
        boolean overwrite = RSBUtils.getAsBool(context.getInput("overwrite"));
        boolean fileExists = (new File(filePath)).exists();

        // Only the combination of an existing file and overwrite false is rejected; a missing file
        // is always created.
        if (fileExists && !overwrite) {
            throw new RSBException("rsb:write", "File exists and overwrite is set to false.");
        }
        BaseWriter baseWriter = BaseWriter.forContext(context);

        FileOutputStream fileStream = null;
        OutputStreamWriter writer = null;
        try {
            // With append set to false, any earlier content is discarded, so the file holds only
            // this write's output.
            fileStream = new FileOutputStream(filePath, false);
            writer = new OutputStreamWriter(fileStream, "UTF-8");
            baseWriter.write(writer);
            writer.flush();
        } catch (RSBException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RSBException("rsb:read", "Unable to open the file.");
        } finally {
            // The writer is closed before the stream so buffered characters reach fileStream
            // first. Errors while closing are swallowed so they cannot replace an exception
            // already thrown from the try block.
            try {
                if (writer != null) {
                    writer.close();
                }
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
