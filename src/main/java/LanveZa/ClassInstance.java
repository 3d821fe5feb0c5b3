package LanveZa;

import java.io.File;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/** An operation of a jar outside the class path: loads its class (entry) from the jar (source) and runs it. */
public class ClassInstance implements RSBOperation {
  private final RSBOperation operation;

  public ClassInstance(File source, String entry) throws Exception {
    operation = (RSBOperation) PluginRegistry.jarLoader(source).loadClass(entry).getDeclaredConstructor().newInstance();
  }

  public String info() {
    return operation.info();
  }

  public void exec(RSBContext context) throws RSBException {
    operation.exec(context);
  }
}
