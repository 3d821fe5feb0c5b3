package LanveZa;

// A local database that answers every query of a connection; its class is named by the provider setting QueryProcessor.
public abstract class QueryProcessorBase extends CacheDatabase {
  public ConnectionContext owner;

  protected QueryProcessorBase(String driverClass, String connectionString) throws Exception {
    super(driverClass, connectionString);
  }

  public void attach(ConnectionContext context) {
    this.listener = context;
  }

  public void initialize() throws Exception {
    openConnection();
  }

  public void shutdown() throws Exception {
    closeConnection();
  }
}
