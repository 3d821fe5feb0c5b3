package LanveZa;

import belvomex.dynamicscrm.RSBOperation;

/** A provider operation that opens its own connection: the licence is checked before the connection opens. */
public abstract class OperationBase implements RSBOperation, KeyChecker {
	public void DoKeyCheck(ConnectionContext connection) throws Exception {
		LicenseManager.checkRuntimeKey(0, getClass(), connection.getProperty("RTK"), new int[1]);
		connection.trialMode = LicenseManager.checkTrial(0);
	}
}
