package LanveZa;

public class BaseEncoder {
}
