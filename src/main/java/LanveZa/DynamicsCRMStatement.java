package LanveZa;

/** The JDBC statement of a DynamicsCRMConnection. */
public class DynamicsCRMStatement extends AbstractStatement {
	public DynamicsCRMStatement(EngineConnectionBase conn) {
		super(conn);
	}
}
