package LanveZa;

class AbstractElement {
}
