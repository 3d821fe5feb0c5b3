/*
 * Signs an RSBScript taken from the data input, or read from the file input only when data is
 * absent. The text is parsed by a ScriptHandler and signed with the given signature type, key and
 * extra data. One item is pushed holding the signed text, the computed hash and the semantic
 * signature.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.RsbUtils;
import LanveZa.ScriptHandler;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class SignScript implements RSBOperation {

    String signatureType = null;
    RSBContext ctx = null;
    
	public SignScript() {
	}
	
    public String info () {
        return "<rsb:info desc='" + 
            "Adds a digital signature to the RSBScript." +
            "' treatas='list'>" +
            "<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/>" +
            "<input name=key desc='The key used to be used to sign.' req='true'/>" +
            "<input name=sigtype desc='The type of the signature.' def='hash-exact'/>" +
            "<input name=file desc='The filename of the script. If data is specified the filename is ignored.'/>" +
            "<input name=data desc='The data to be signed.'/>" +
            "<input name=other desc='Other data (like time stamp etc.) included in the signature.'/>" +
            "<output name=data desc='The signed script.'/>" +
            "<output name=hash desc='The hash computed for the script.'/>" +
            "</rsb:info>";
    }

    public void exec (RSBContext ctx) throws RSBException {
        this.ctx = ctx;
        String sigType = ctx.getInput("sigtype");
        String data = ctx.getInput("data");
        String file = ctx.getInput("file");
        String key = ctx.getInput("key");
        String other = ctx.getInput("other");
        String encJson = null;
        // Having both inputs absent is the only case rejected here; when both are given, file is
        // never read.
        if ( data == null && file == null )
            throw new RSBException("rsbSignScript", "Either data or file must be specified to sign a script.");

        if ( data == null && file != null ) {
            data = RsbUtils.readFileText(ctx, file);
        }


            ScriptHandler proc = new ScriptHandler(null);

            // The script text reaches the handler only through parseScript, so this call has to
            // come before signScript.
            proc.parseScript(null, null, data, null, null);

            String adata;

           adata = proc.signScript(sigType, key, other);

        // Both hash values are read after signScript, from the same handler that computed them.
        ctx.setOutput("hash",proc.getHashValue());
        ctx.setOutput("hashsemantic",proc.getSemanticSignature());
        ctx.setOutput("data",adata);
        ctx.pushItem();

    }
}
