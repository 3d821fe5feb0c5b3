package LanveZa;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;

/** Reads or writes the item of an rsbReadItem/rsbWriteItem call as a file in the input "format" (XML, VCARD). */
public abstract class BaseWriter {
  private RSBContext context;

  public static BaseWriter forContext(RSBContext ctx) throws RSBException {
    String format = ctx.getInput("format");
    BaseWriter writer;
    if (format == null || format.equals("") || format.equalsIgnoreCase("XML")) {
      writer = new XmlItemWriter();
    } else if (format.equalsIgnoreCase("VCARD")) {
      writer = new VCardHandler();
    } else {
      throw new RSBException("rsb:format", "The item file format " + format + " is not supported.");
    }
    writer.context = ctx;
    return writer;
  }

  public RSBContext getContext() {
    return context;
  }

  protected void prepare() {
    reset();
  }

  public abstract void reset();

  public abstract void read(InputStreamReader reader) throws RSBException;

  public abstract void write(OutputStreamWriter writer) throws RSBException;
}
