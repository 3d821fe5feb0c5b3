package LanveZa;

import java.util.Hashtable;

public class QueryProcessorFactory {
  private static final QueryProcessorFactory instance = new QueryProcessorFactory();

  public static QueryProcessorFactory getInstance() {
    return instance;
  }

  // Builds the class named by the provider setting QueryProcessor from the connection properties.
  public QueryProcessorBase create(Hashtable connectionProperties) throws Exception {
    Class<?> type = Class.forName(Settings.instance.getString("QueryProcessor"));
    return (QueryProcessorBase) type.getConstructor(Hashtable.class).newInstance(connectionProperties);
  }
}
