package LanveZa;

class IntOptionStep extends OptionStep {
    public IntOptionStep() {
        type = 3;
    }

    @Override
    public void writeTo(ByteWriter writer) throws ArchiveException {
        writer.writeOption(id, type);
    }
}
