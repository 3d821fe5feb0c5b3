/*
 * Checks the signature of a script against the given certificate. The script text comes from the
 * data input or, when data is absent, is read from the named file. The text is parsed into a
 * ScriptHandler and passed to verifySignature. The outcome is reported as result, reason and other
 * on one pushed item, so a failed verification produces FAILURE rather than an exception.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.CodedException;
import LanveZa.RsbUtils;
import LanveZa.ScriptHandler;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class VerifyScript implements RSBOperation {
    String scriptText = null;
    RSBContext context = null;

    public String info() {
        return "<rsb:info desc='Verifies a digital signature of an RSBScript.' treatas='list'><ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/><input name=certificate desc='The file containing the certificate to be used for the verification.'/><input name=file desc='The filename of the script. If data is specified the filename is ignored.'/><input name=data desc='The data to be verified.'/><output name=other desc='Other data (like time stamp etc.) included in the signature.'/><output name=result desc='Returns SUCCESS if the signature could be matched or returns FAILURE.'/><output name=hash desc='The computed hash of the script.'/><output name=reason desc='The reason that caused the verification to fail. On success this attribute has no relevance and should be ignored.'/></rsb:info>";
    }

    public void exec(RSBContext context) throws RSBException {
        this.context = context;
        String result = "SUCCESS";
        String reason = "";

        String data = context.getInput("data");
        String file = context.getInput("file");
        String certificate = context.getInput("certificate");
        String hashAlgorithm = null;

        // Only the case with both inputs missing is rejected; when data is present, file is never
        // read.
        if (data == null && file == null) {
            throw new RSBException("rsbVerifyScript", "Either data or file must be specified to verify a script.");
        }
        if (data == null && file != null) {
			data = RsbUtils.readFileText(context, file);
        }
        // Parsing runs outside the try block, so a parse error propagates to the caller instead of
        // being reported as FAILURE.
        ScriptHandler script = new ScriptHandler(null);
        script.parseScript(null, null, data, null, null);
        // Any exception from verifySignature turns result into FAILURE, with its message as
        // reason; in that case other is never set. On success reason stays the empty string.
        try {
            context.setOutput("other", script.verifySignature(certificate, (byte[]) null));
        } catch (Exception e) {
            result = "FAILURE";
            reason = CodedException.messageOf(e);
        }
        context.setOutput("result", result);
        context.setOutput("reason", reason);
        context.pushItem();
    }
}
