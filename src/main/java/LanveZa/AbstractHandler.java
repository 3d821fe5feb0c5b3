package LanveZa;

class AbstractHandler {
}
