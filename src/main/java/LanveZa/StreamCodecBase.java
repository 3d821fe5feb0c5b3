package LanveZa;

class StreamCodecBase {
    protected Object owner;

    StreamCodecBase(Object owner) {
        this.owner = owner;
    }
}
