package LanveZa;

class ProcessorBase {
}
