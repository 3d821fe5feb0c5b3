package LanveZa;

class SchemaNode {
}
