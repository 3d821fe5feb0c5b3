package LanveZa;

/** A field's definition: type code, size, flag, and the search mode it allows. */
class FieldDefinition {
    int type;
    int size;
    boolean flag;
    int searchMode;

    void configure(int type, int size, boolean flag) {
        this.type = type;
        this.size = size;
        this.flag = flag;
    }
}
