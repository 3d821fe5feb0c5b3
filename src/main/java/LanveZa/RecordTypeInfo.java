package LanveZa;

/** A DNS record type: its mnemonic and the names of its RDATA fields. */
class RecordTypeInfo {
    final String name;
    final String[] fieldNames;
    final int fieldCount;

    RecordTypeInfo(String name, String[] fieldNames) {
        this.name = name;
        this.fieldNames = fieldNames;
        this.fieldCount = fieldNames.length;
    }
}
