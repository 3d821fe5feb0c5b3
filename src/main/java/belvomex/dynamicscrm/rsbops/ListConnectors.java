/*
 * Lists connector modules, one item per module, with fields read from the main attributes of each
 * library's jar manifest. Without an assembly input it loads the plugin registry. If only an
 * operation filter is given, it reports the connector of the first matching operation. Otherwise
 * it reports every registered connector, sorted by name. With an assembly input it reads that
 * single library under the module name "external". Every listing passes through discoverJar, which
 * applies the connector filter, opens the jar, reads its manifest and pushes the item.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.ConnectorContext;
import LanveZa.ConnectorInfo;
import LanveZa.PluginRegistry;
import LanveZa.RequestContext;
import LanveZa.RsbUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;
import belvomex.dynamicscrm.RSBUtils;

public class ListConnectors implements RSBOperation{
  /**
   * Set from the inputs on every exec and read by discoverJar, so exec must assign them before any
   * discoverJar call.
   */
  private String operationFilter = "*";
  private String connectorFilter = "*";

  public String info(){
    return "<rsb:info desc='Lists all available modules or reads modules information from a specified assembly.' treatas='list'>"
        + Core.rsbNamespace
        + "<input name=connector desc='To select the connector to be listed based on name.' default='*'/>"
        + "<input name=operation desc='To select the modules based on an operation name.' default='*'/>"
        + "<input name=assembly desc='The assembly to read the module information from.'/>"
        + "<input name=listinfo desc='To optionally list the info of the connector.' def='false' values='false, true'/>"
        + "<output name=connector desc='The name of the module.'/>"
        + "<output name=library desc='The name of the library that contains the module.'/>"
        + "<output name=description desc='The description of the module.'/>"
        + "<output name=title desc='The title of the module.'/>"
        + "<output name=company desc='The company that authored the module.'/>"
        + "<output name=product desc='The name of the product.'/>"
        + "<output name=copyright desc='The copyright of the module.'/>"
        + "<output name=version desc='The version of the module.'/>"
        + "<output name=info desc='The info of the connector.'/>"
        + "<output name=date desc='The creation date of the module.'/>"
        + "<output name=keywords desc='Keywords that describe the utility of the connector.'/>"       
        + "</rsb:info>";
  }

  public void exec(RSBContext context) throws RSBException{
    connectorFilter = context.getInput("connector");
    operationFilter = context.getInput("operation");

    String assembly = context.getInput("assembly");

    boolean listInfo = RSBUtils.getAsBool(context.getInput("listinfo"));

    RequestContext rsbReq = ((ConnectorContext)context).getHost();

    try{
      if (assembly==null){
        PluginRegistry registry = new PluginRegistry();
        registry.load(rsbReq);

        // This branch runs only when an operation filter is given and the connector filter is left
        // at "*". Every other combination lists all connectors.
        if (!operationFilter.equals("*") 
            && connectorFilter.equals("*")){
          TypeEntry [] actuals = registry.getOperations();

          for (int i = 0; i < actuals.length; i++){
              TypeEntry entry = actuals[i];
              // An operation matches on its short name, its full name, or its full name against
              // the filter with "belvomex." prepended, all case-insensitively.
              if (RsbUtils.matchesWildcardIgnoreCase( entry.getShortName(), operationFilter) 
                  || RsbUtils.matchesWildcardIgnoreCase( entry.getFullName(), operationFilter)
                  || RsbUtils.matchesWildcardIgnoreCase( entry.getFullName(), "belvomex."+operationFilter)){

                  ConnectorInfo ex = registry.getConnector(ConnectorInfo.nameFromClass(entry.getFullName()));
                  if (ex!=null){
                    discoverJar(context, ex.getName(), new File(ex.getPath()));
                    // Stops after the first matching operation whose connector exists, so this
                    // path lists at most one module. A match without a connector keeps scanning.
                    return ;
                  }
              }
            }
        }
        else {
          // No filtering happens here; discoverJar drops the connectors that do not pass
          // connectorFilter.
          ConnectorInfo [] molist = registry.getConnectors();
          Arrays.sort(molist, new ModuleComparator());

          for (int i = 0; i < molist.length; i++){
              discoverJar(context, molist[i].getName(), new File(molist[i].getPath()));

            }
        }


      }
      else{
        String jarFile = PluginRegistry.libraryPath(rsbReq, assembly);
        // The fixed module name "external" must still pass connectorFilter, which it does with the
        // default "*".
        discoverJar(context, "external", new File(jarFile));
      }

    }catch(IOException ioe){
      throw new RSBException("rsbListConnectors", "The operation could not be completed: " + ioe.getMessage()); 		
    }
  }

  /**
   * The module passes if it matches connectorFilter as a wildcard, or equals "belvomex." plus the
   * filter, or that plus "ops", all ignoring case. For example, connector "rsb" admits
   * "belvomex.rsbops". "anonymous" is always skipped.
   */
  private void discoverJar(RSBContext context, String module, File jarFile) throws IOException, RSBException{
    if (!(RsbUtils.matchesWildcardIgnoreCase(module,connectorFilter) 
          || (module.toLowerCase().equals("belvomex." + connectorFilter.toLowerCase()))  
          || module.toLowerCase().equals("belvomex." + connectorFilter.toLowerCase() + "ops")))      return;
    
    if(module.equals("anonymous")){
      return;
    }

    JarFile jar = new JarFile(jarFile.getAbsolutePath());

    Manifest manifest;
    try{
      // The jar is closed in finally whether or not reading the manifest succeeds. Only the
      // Manifest object is used afterwards.
      manifest = jar.getManifest();
    }finally{
      jar.close();
    }
    Attributes handlers = manifest.getMainAttributes();

    // Clears the rsb outputs so that values from the previously pushed module do not carry over
    // into this item.
    context.clear("rsb");
    context.setOutput("library", jarFile.getName());
    context.setOutput("connector", module);
    context.setOutput("Company", handlers.getValue("Company"));
    context.setOutput("Configuration", handlers.getValue("Configuration"));
    context.setOutput("Copyright", handlers.getValue("Copyright"));
    context.setOutput("Description", handlers.getValue("Description"));
    context.setOutput("Product", handlers.getValue("Product"));
    context.setOutput("Title", handlers.getValue("Specification-Title"));
    context.setOutput("Version", handlers.getValue("Implementation-Version"));
    // A missing Keywords attribute is output as an empty string rather than omitted.
    String keywords = handlers.getValue("Keywords");
    if (keywords == null) keywords = "";
    context.setOutput("keywords", keywords);
    context.pushItem("Module:" + module, "");
  }

  /**
   * Turns each .class entry path into a class name, loads it and returns true at the first class
   * assignable to RSBOperation. Any Throwable ends the scan and returns the result so far.
   */
  private boolean constainsBelvoMexStuff(JarFile jar){
    Class belvoMexClass = RSBOperation.class;

    boolean result = false;
    try{
      for(Enumeration entriesIt = jar.entries() ; entriesIt.hasMoreElements() ; ){
        ZipEntry entry = (ZipEntry)entriesIt.nextElement();
        String name = entry.getName().replace('/','.');
        if (name.endsWith(".class")){
          Class cl = Class.forName(name.substring(0, name.length() - ".class".length()));
          if (belvoMexClass.isAssignableFrom(cl)){
            result = true;
            break;
          }
        }
      }
    }catch(Throwable t){
    }
    return result;
  }

  /**
   * Orders by String.compareTo on the names, which is case-sensitive, so uppercase names sort
   * before lowercase ones.
   */
  class ModuleComparator implements Comparator{
    public int compare(Object o1, Object o2){
      ConnectorInfo moduleInfo1  = ((ConnectorInfo)o1);
      ConnectorInfo moduleInfo2  = ((ConnectorInfo)o2);
      return moduleInfo1.getName().compareTo(moduleInfo2.getName());
    }
  }

}
