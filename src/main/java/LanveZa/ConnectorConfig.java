package LanveZa;

public interface ConnectorConfig {
}
