package LanveZa;

enum SourceKind {
    FROM_DATA,
    FROM_COLUMNS,
    FROM_SCRIPTINFO
}
