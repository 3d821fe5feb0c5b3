package belvomex.dynamicscrm.testops;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/** Test op for the engine: called as testReturnTables (sys_tables with its op renamed), pushes two tables named after its inputs. */
public class ReturnTables implements RSBOperation {
  public String info() {
    return "<rsb:info desc='test tables'><input name=crmversion/><input name=prefix default='t'/><output name=TableName/></rsb:info>";
  }

  public void exec(RSBContext ctx) throws RSBException {
    for (int i = 1; i <= 2; i++) {
      ctx.setOutput("TableName", ctx.getInput("prefix") + i + "_" + ctx.getInput("crmversion"));
      ctx.pushItem();
    }
  }
}
