package LanveZa;

/** Checks the text of a script's rsb:sign element: the Base64 of its signature (verifySignature decodes it). */
public class ScriptValidator {
  public static void validate(String content) throws TagException {
    if (!content.replaceAll("\\s", "").matches("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")) {
      throw new TagException("rsb:sign", "The signature is not Base64 text.", null);
    }
  }
}
