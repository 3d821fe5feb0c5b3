package LanveZa;

interface IdSource {
}
