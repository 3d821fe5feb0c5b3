package LanveZa;

/** Texts of the error codes thrown without a message of their own. */
class ErrorMessages {
    public static String getErrorMessage(int code) {
        switch (code) {
        case 106:
            return "No output sink to write the buffered data to.";
        case 128:
            return "No secret key found.";
        default:
            return "Error " + code + ".";
        }
    }
}
