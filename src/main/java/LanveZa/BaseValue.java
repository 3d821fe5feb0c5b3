package LanveZa;

public abstract class BaseValue extends AbstractElement {
}
