package LanveZa;

/** Receives errors a parser reports without stopping. */
interface ErrorReporter {
    void reportError(int code, String message);
}
