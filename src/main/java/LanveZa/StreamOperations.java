package LanveZa;

public interface StreamOperations {
}
