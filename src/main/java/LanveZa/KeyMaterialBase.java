package LanveZa;

class KeyMaterialBase {
    protected int protectionKey = -1;
}
