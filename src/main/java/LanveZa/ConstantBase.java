package LanveZa;

public class ConstantBase {
}
