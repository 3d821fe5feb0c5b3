package LanveZa;

class CommandBase {
}
