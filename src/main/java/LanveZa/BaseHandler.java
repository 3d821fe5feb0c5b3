package LanveZa;

class BaseHandler extends AbstractHandler 
{
}
