package LanveZa;

/** Events of FormPostRequest: the HTTP events plus the start and end of each transfer phase. */
public interface FormListener extends ProtocolListener {
  void onPhase(int direction);
  void onPhaseEnd(int direction);
}
