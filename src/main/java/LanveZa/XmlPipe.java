package LanveZa;

/** Receives the output of the stage at index, and the end of that output. */
interface XmlPipe {
    void setStageInput(int index, String text);

    void resetStage(int index);
}
