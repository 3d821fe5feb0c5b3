package LanveZa;

class AdapterBase {
}
