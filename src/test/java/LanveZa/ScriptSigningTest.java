package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.dynamicscrm.RSBException;

/** rsbSignScript / rsbVerifyScript (PKCS#7 over RsbUtils) with keytool-made RSA certificates. */
class ScriptSigningTest {
  private static final String SCRIPT = "<rsb:set attr='o.a' value='1'/>\n<rsb:push item='o'/>";
  private final List<PropertyBag> pushed = new ArrayList<>();

  /** Makes a certificate with keytool; returns {PEM certificate + PKCS#8 key, path of the DER certificate file}. */
  private static String[] keytoolIdentity(Path dir, String name) throws Exception {
    String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    Path ks = dir.resolve(name + ".p12"), der = dir.resolve(name + ".cer");
    for (String[] args : new String[][] {
        {"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "s", "-dname", "CN=" + name, "-validity", "9"},
        {"-exportcert", "-alias", "s", "-file", der.toString()}}) {
      List<String> cmd = new ArrayList<>(List.of(keytool));
      cmd.addAll(List.of(args));
      cmd.addAll(List.of("-keystore", ks.toString(), "-storepass", "changeit", "-keypass", "changeit"));
      assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(ks.toFile())) { store.load(in, "changeit".toCharArray()); }
    Certificate cert = store.getCertificate("s");
    Base64.Encoder b64 = Base64.getMimeEncoder();
    String pem = "-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n"
        + "-----BEGIN PRIVATE KEY-----\n" + b64.encodeToString(store.getKey("s", "changeit".toCharArray()).getEncoded())
        + "\n-----END PRIVATE KEY-----\n";
    return new String[] {pem, der.toString()};
  }

  private PropertyBag run(String op, String... inputs) throws Exception {
    RequestContext req = new RequestContext();
    PropertyBag in = new PropertyBag();
    for (int i = 0; i < inputs.length; i += 2) if (inputs[i + 1] != null) in.setAttribute(inputs[i], inputs[i + 1]);
    pushed.clear();
    req.execute(op, in, (r, item) -> pushed.add(PropertyBag.copyItem(item, true)), null, null);
    return pushed.get(0);
  }

  @Test
  void signedScriptVerifiesAndReturnsItsOtherData(@TempDir Path dir) throws Exception {
    String[] id = keytoolIdentity(dir, "Signer");
    PropertyBag signed = run("rsbSignScript", "sigtype", "hash-exact", "key", id[0], "data", SCRIPT, "other", "stamp-42");
    String script = (String) signed.getValue("data");
    assertTrue(script.startsWith("<rsb:sign type='hash-exact'>\n") && script.endsWith(SCRIPT));
    PropertyBag ok = run("rsbVerifyScript", "data", script, "certificate", id[1]);
    assertEquals("SUCCESS", ok.getValue("result"), (String) ok.getValue("reason"));
    assertEquals("stamp-42", ok.getValue("other"));

    PropertyBag tampered = run("rsbVerifyScript", "data", script.replace("value='1'", "value='2'"), "certificate", id[1]);
    assertEquals("FAILURE", tampered.getValue("result"));
    assertEquals("Message digest mismatch in signature.", tampered.getValue("reason"));
  }

  @Test
  void signatureWithoutAttributesChecksContentAndCertificate(@TempDir Path dir) throws Exception {
    String[] id = keytoolIdentity(dir, "Signer"), other = keytoolIdentity(dir, "Other");
    String script = (String) run("rsbSignScript", "sigtype", "hash-exact", "key", id[0], "data", SCRIPT, "other", null).getValue("data");
    assertEquals("SUCCESS", run("rsbVerifyScript", "data", script, "certificate", id[1]).getValue("result"));
    assertEquals("Signature is not valid!", run("rsbVerifyScript", "data", script + " ", "certificate", id[1]).getValue("reason"));
    assertTrue(((String) run("rsbVerifyScript", "data", script, "certificate", other[1]).getValue("reason"))
        .startsWith("The certificate specified does not match the signature."));
    RSBException bad = assertThrows(RSBException.class, () -> run("rsbVerifyScript", "data", "<rsb:sign type='hash-exact'>not*Base64</rsb:sign>" + SCRIPT));
    assertTrue(bad.getMessage().contains("The signature is not Base64 text."));
  }
}
