package LanveZa;

/** An ExtKeyUsage element: the OBJECT IDENTIFIER of a key purpose. */
class KeyPurposeId extends ObjectIdDecoder {
}
