package LanveZa;

public abstract class AbstractSelectBuilder extends SqlQueryBase
{

}
