package LanveZa;

import belvomex.dynamicscrm.RSBContext;

/** Hook on each response body; no processing is configured, so the redirect flag passes through. */
final class BodyProcessor {
	static boolean process(RSBContext context, byte[] body, boolean redirect) {
		return redirect;
	}
}
