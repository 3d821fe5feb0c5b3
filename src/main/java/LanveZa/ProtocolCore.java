package LanveZa;

class ProtocolCore {
}
