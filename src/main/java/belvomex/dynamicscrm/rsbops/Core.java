/*
 * Shared helpers for the operations in this package. It holds the namespace declarations that each
 * info() string splices into its XML, and file names for the operation and eval lists. It maps
 * between operation names and class names: decodeName turns a camel-case name into a dotted one,
 * and encodeName turns a dotted name back into a flat or formatter name. It also parses numeric
 * strings, either strictly or with a fallback default.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.Operation;

import belvomex.dynamicscrm.RSBException;

public class Core{

  /**
   * These four declarations share one namespace URI and differ only in prefix, so rsb:, info:,
   * file: and feed: attributes all resolve to the same namespace.
   */
  public static final String rsbNamespace = "<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>";
  public static final String infoNamespace = "<ns prefix='info' name='http://www.belvomex.com/ns?RsbOps/v2/'/>";
  public static final String fileNamespace = "<ns prefix='file' name='http://www.belvomex.com/ns?RsbOps/v2/'/>";
  public static final String feedNamespace = "<ns prefix='feed' name='http://www.belvomex.com/ns?RsbOps/v2/'/>";

  public static final String dateFormatterNamespace = "<ns prefix='date' name=http://www.belvomex.com/formatters/date />";
  public static final String htmlFormatterNamespace = "<ns prefix=html name=http://www.belvomex.com/formatters/html />";
  public static final String miscFormatterNamespace = "<ns prefix=misc name=http://www.belvomex.com/formatters/misc />";
  public static final String mathFormatterNamespace = "<ns prefix=math name=http://www.belvomex.com/formatters/math />";
  public static final String formatFormatterNamespace = "<ns prefix=format name=http://www.belvomex.com/formatters/format />";
  public static final String stringFormatterNamespace = "<ns prefix=string name=http://www.belvomex.com/formatters/string />";

  public static final String operationListFile = "oplist.xml";
  public static final String evalListFile = "evallist.xml";

  /**
   * Takes the lowercase prefix before the first uppercase letter and inserts "ops." after it. For
   * example, "rsbListOperations" has its first capital at index 3, giving "rsbops.ListOperations".
   * It returns null for null or empty input, for names that contain a dot, for names that start
   * with a capital and for names with no capital at all.
   */
  public static String decodeName(String name){
    if (name == null || name.length()==0) return null;

    int opIndex = name.lastIndexOf('.');
    char [] nc = name.toCharArray();
    //See if the name starts as Cxx...where C is an uppercase
    if (opIndex != -1 || (nc[0] >= 'A' && nc[0] <= 'Z')) return null;

    int period = -1;
    for (int i = 0 ; i < nc.length ; i++){
      if (nc[i] >= 'A' && nc[i] <= 'Z'){
        period = i;
        break;
      }
    }
    if (period == -1 || period == 0) return null;
    return new String(nc, 0, period) + "ops." + name.substring(period);
  }

  /**
   * A null string yields 0, and surrounding whitespace is trimmed. Text that does not parse,
   * including an empty string or a value beyond the range of long, raises rsb:StrFormat.
   */
  public static long getAsLong(String str) throws RSBException{
    if (str == null) return 0;
    try{
	    return Long.parseLong(str.trim());
    }catch(Exception e){
      throw new RSBException("rsb:StrFormat", "Error parsing long value ["+ str +"]");
    }
  }

 
  /**
   * Never throws for bad input: null, empty or unparsable text all return def.
   */
  public static long getAsLongDef(String str, long def) throws RSBException{
    if (str == null) return def;
    try{
	    return Long.parseLong(str.trim());
    }catch(Exception e){
      return def;
    }
  }

  /**
   * Two steps. First, if the second-to-last dotted token contains "ops" and the text before it has
   * at least two characters and starts with a lowercase letter, the name collapses to that prefix
   * plus the last token, so "belvomex.rsbops.GetInfo" becomes "rsbGetInfo". Second, for opNSType
   * 2, 3 or 4 the matching formatter package prefix is cut off and the rest is lowercased, so type
   * 2 with "belvomex.formatters.Date" becomes "date".
   */
  static String encodeName(String moduleAddr, int opNSType){
    String actualName = moduleAddr;

    char [] delims = {'.'};

    String [] tokens = moduleAddr.split("\\.");

    //check for old formatters and decode their names
    if (tokens.length > 1){
      int offset = tokens[tokens.length - 2].indexOf("ops");
      if (offset != -1){
        String lastToken = tokens[tokens.length - 2].substring(0, offset);
        char [] characters = lastToken.toCharArray();

        if (characters.length > 1 && (characters[0] >= 'a' && characters[0] <= 'z')){
          //This looks like an RSBOP
          actualName = new String(characters) + tokens[tokens.length - 1];
        }
      }
    }
    String packagePrefix = null;

    switch(opNSType){
      case 2:
        packagePrefix = "belvomex.formatters.";
        break;
      case 3:
        packagePrefix = "belvomex.itemformatters.";
        break;
      case 4:
        packagePrefix = "belvomex.feedformatters.";
        break;
    }
    int offset = -1;
    // The prefix is searched anywhere in the name, and everything up to and including it is
    // dropped. Other type values leave packagePrefix null and skip this step.
    if (packagePrefix != null && (offset = actualName.indexOf(packagePrefix)) != -1){
	    actualName = actualName.substring(offset + packagePrefix.length()).toLowerCase();
    }

    return actualName;
  }

  static String getValidInfo(Operation op){
	  return op.getValidInfo();
  }
}
