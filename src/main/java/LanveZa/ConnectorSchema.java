package LanveZa;

public interface ConnectorSchema {
}
