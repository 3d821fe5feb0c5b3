/*
 * Runs the operation named by the operation input and re-emits everything it returns. commonSetup
 * runs first, told whether mscrmv2GenerateDeviceCredential is being run. The operation is called
 * with this object as callback, so fireItem collects each returned item into results. Each
 * collected item is then copied, with the same name and attributes, into the context output item
 * and pushed as one row.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.ItemWrapper;
import LanveZa.PropertyBag;

import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;
import belvomex.dynamicscrm.RSBOperation;

public class ExecuteStoredProcedure extends Core implements RSBCallback, RSBOperation
{
  /**
   * Filled by fireItem during the single call in exec and read right after it.
   */
  private Vector results = new Vector();
  
  public ExecuteStoredProcedure() {}
  
  /**
   *  Executes a stored procedure.
   */
  public void exec(RSBContext context) throws RSBException
  {
    RSBLanguageService languageService = (RSBLanguageService)context.getService("language.service");
    languageService.getItem("_connection");
    
    boolean generateDeviceCredential = false;
    String operation = context.getInput("operation");
    if (operation.equals("mscrmv2GenerateDeviceCredential"))
    {
      generateDeviceCredential = true;
    }
      
    commonSetup(context, generateDeviceCredential);
    
    // The operation name is passed through unchanged together with the outputItem prepared by
    // commonSetup.
    context.call(operation, outputItem, this);
    for (int i = 0; i < results.size(); i++) {
      PropertyBag row = (PropertyBag)results.get(i);
      // The context output item is reused for each row, and its name and attributes are
      // overwritten before every pushItem.
      PropertyBag output = ((ItemWrapper)context.getOutputItem()).getPropertyBag();
      output.setName(row.getName());
      output.setAttributes(row.getAttributes());
      context.pushItem();
    }
  }
  
  public String info()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<rsb:info                     desc='Executes a stored procedure.'>");
    buffer.append("<input name='operation'       desc='The name of the operation being executed.' required='true' />");
    buffer.append("<input name='callerid'        desc='Caller Id.' />");
    buffer.append("<input name='*'               desc='Inputs may vary for various operations.' />");
    buffer.append("<output name='id'             desc='Id of the returned entity.' />");
    buffer.append("<output name='*'              desc='Entities may be returned with many values.' />");
    buffer.append("</rsb:info>");
    return buffer.toString();
  }
  

  /**
   * The item must be an ItemWrapper, otherwise the cast throws.
   */
  public void fireItem(RSBItem item)
    throws RSBException
  {
    PropertyBag bag = ((ItemWrapper)item).getPropertyBag();
    results.add(bag);
  }
}
