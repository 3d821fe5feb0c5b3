package LanveZa;

class BaseSink {
}
