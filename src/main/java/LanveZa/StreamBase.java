package LanveZa;

class StreamBase {
}
