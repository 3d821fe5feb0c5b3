package LanveZa;

public enum RuleAction {
  ADD, REMOVE, STAR
}
