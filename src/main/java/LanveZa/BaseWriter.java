package LanveZa;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;

/** Reads a file into pushed items or writes the input item to a file, in the format of the "format" input. */
public abstract class BaseWriter {
  private RSBContext context;

  /** The reader/writer for the context's format (XML by default). */
  public static BaseWriter forContext(RSBContext context) throws RSBException {
    String format = context.getInput("format");
    BaseWriter writer;
    if (format == null || format.length() == 0 || format.equalsIgnoreCase("XML")) {
      writer = new XmlItemWriter();
    } else {
      throw new RSBException("rsb:format", "The format '" + format + "' is not supported.");
    }
    writer.context = context;
    return writer;
  }

  public RSBContext getContext() { return context; }

  protected void prepare() { reset(); }

  public abstract void reset();
  public abstract void read(InputStreamReader reader) throws RSBException;
  public abstract void write(OutputStreamWriter writer) throws RSBException;
}
