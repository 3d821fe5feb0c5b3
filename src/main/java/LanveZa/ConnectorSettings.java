package LanveZa;

public interface ConnectorSettings {
}
