package LanveZa;

class ItemType {
}
