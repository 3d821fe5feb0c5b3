/*
 * Static helpers that copy settings from the script's _connection item onto an outgoing request
 * item (autoCloud) and cache login and precision state on that connection item. setupConnection
 * maps connection properties to the attribute names the request item uses. In share mode it skips
 * credentials and per-user settings, and it looks up and caches an STS URL for the online and IFD
 * versions. setupAuthentication uses the cached underscore-prefixed attributes to decide whether a
 * new login is needed, writes fresh tokens back, and always copies the current tokens onto the
 * request item. setupDefaultPrecision resolves the pricing precision and queries the organization
 * only when the value is auto.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.DateTimeBuilder;
import LanveZa.ConnectionContext;
import LanveZa.ExpressionUtils;
import LanveZa.QueryException;
import LanveZa.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;

public class Connection {
	public static String PICKLIST_NAME_OPTION = "UseNameForPickListValue";
	
	/**
	 * The crmVersion arguments below are compared against these values; the online and IFD
	 * families change both the STS lookup and the login rules.
	 */
	public static String CRM_VERSION_KEY = "CRMVersion"; 
	public static String CRM_VERSION_4_0 = "CRM4.0"; 
	public static String CRM_VERSION_4_0_IFD = "CRM4.0IFD";
	public static String CRM_VERSION_2011 = "CRM2011";
	public static String CRM_VERSION_2013 = "CRM2013"; 
	public static String CRM_VERSION_2011_IFD = "CRM2011IFD"; 
	public static String CRM_VERSION_2013_IFD = "CRM2013IFD"; 
	public static String CRM_VERSION_ONLINE = "CRMOnline"; 
	public static String CRM_VERSION_ONLINE_WLID = "CRMOnlineWLID";
	public static String CRM_VERSION_ONLINE_OFFICE365 = "CRMOnlineOffice365";
	
	public static void setupConnection(RSBContext context, RSBItem autoCloud, String crmVersion, boolean isShareMode) throws RSBException {
		// Values written back to this item with setAttr, such as _persist_stsurl, are what later
		// calls read as cached state.
		RSBItem connectionObject = ((RSBLanguageService) context.getService("language.service")).getItem("_connection");
		
		// In share mode, credentials, URL, auth scheme, organization, record file, table case
		// setting, device settings, caller id and lookup flag are not copied, so autoCloud keeps
		// whatever values it already had for them.
		if (!isShareMode) {
			if (!StringUtils.isEmpty(connectionObject.getAttr("user"))) {
				autoCloud.setAttr("user", connectionObject.getAttr("user"));
			}
			if (!StringUtils.isEmpty(connectionObject.getAttr("password"))) {
				autoCloud.setAttr("password", connectionObject.getAttr("password"));
			}
			if (!StringUtils.isEmpty(connectionObject.getAttr("url"))) {
			    autoCloud.setAttr("url", connectionObject.getAttr("url"));
			}
			if (!StringUtils.isEmpty(connectionObject.getAttr("AuthScheme"))) {
			  autoCloud.setAttr("authscheme", connectionObject.getAttr("AuthScheme"));
			}
			if (!StringUtils.isEmpty(connectionObject.getAttr("organizationname"))) {
			  autoCloud.setAttr("organizationname", connectionObject.getAttr("organizationname"));
			}
			if (!StringUtils.isEmpty(connectionObject.getAttr("RecordToFile"))) {
				autoCloud.setAttr("recordtofile", connectionObject.getAttr("RecordToFile"));
			}	
			if (!StringUtils.isEmpty(connectionObject.getAttr("CaseSensitiveTableNames"))) {
			  autoCloud.setAttr("CaseSensitiveTableNames", connectionObject.getAttr("CaseSensitiveTableNames"));
			}
			if (!StringUtils.isEmpty(connectionObject.getAttr("devicename"))) {
			  autoCloud.setAttr("devicename", connectionObject.getAttr("devicename"));
			}
			if (!StringUtils.isEmpty(connectionObject.getAttr("devicepassword"))) {
			  autoCloud.setAttr("devicepassword", connectionObject.getAttr("devicepassword"));
			}
			// A non-empty callerId input on the operation takes precedence; the connection's
			// callerid is used only when that input is empty.
			String callerId = connectionObject.getAttr("callerid");
			String callerIdInput = context.getInput("callerId");
			if (!StringUtils.isEmpty(callerIdInput)) {
				autoCloud.setAttr("callerid", callerIdInput);
			} else if (!StringUtils.isEmpty(callerId)) {
				autoCloud.setAttr("callerid", callerId);
			}
			if (!StringUtils.isEmpty(connectionObject.getAttr("GetLookUpFields"))) {
			  autoCloud.setAttr("getlookupfields", connectionObject.getAttr("getlookupfields"));
			}
		}
		// Everything from here on is copied in both modes. defaultprecision is copied as given,
		// and setupDefaultPrecision can set pricingdecimalprecision again.
		if (!StringUtils.isEmpty(connectionObject.getAttr("defaultprecision"))) {
			autoCloud.setAttr("pricingdecimalprecision", connectionObject.getAttr("defaultprecision"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("devicecredentiallocation"))) {
			autoCloud.setAttr("devicecredentiallocation", connectionObject.getAttr("devicecredentiallocation"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("devicecredentialpassword"))) {
			autoCloud.setAttr("devicecredentialpassword", connectionObject.getAttr("devicecredentialpassword"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("pagesize"))) {
			autoCloud.setAttr("pagesize", connectionObject.getAttr("pagesize"));
		}
		if (!StringUtils.isEmpty(crmVersion)) {
			autoCloud.setAttr("crmversion", crmVersion);
		}
		// A Charset of "default", in any letter case, is not passed on.
		if (!StringUtils.isEmpty(connectionObject.getAttr("Charset")) && !connectionObject.getAttr("Charset").toLowerCase().equals("default")) {
			autoCloud.setAttr("charset", connectionObject.getAttr("charset"));
		}
		// other is parsed as a settings string. Only a key equal to "CRM 4.0 Services", ignoring
		// case, is used; it becomes usev4services, which setupAuthentication reads for
		// CRM_VERSION_2011. Any parse failure is rethrown as a QueryException carrying its
		// message.
		if (!StringUtils.isEmpty(connectionObject.getAttr("other"))) {
			try {
				Hashtable table = ExpressionUtils.parseSettings(connectionObject.getAttr("other"));
				Enumeration keys = table.keys();
				while (keys.hasMoreElements()) {
					String str = (String) keys.nextElement();
					if (str.equalsIgnoreCase("CRM 4.0 Services")) {
						autoCloud.setAttr("usev4services", table.get(str).toString());
					}
				}
			} catch (Exception ex) {
				throw new QueryException(StringUtils.getExceptionMessage(ex));
			}
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("SSLCert"))) {
			autoCloud.setAttr("SSLCert", connectionObject.getAttr("SSLCert"));
		}
		// Verbosity defaults to 1 and is always set. logfile is passed on only when verbosity is
		// above 1: for example, verbosity 3 with a logfile sends both, while an empty verbosity
		// sends 1 and drops the logfile.
		int verbose = 1;
		if (!StringUtils.isEmpty(connectionObject.getAttr("verbosity"))) {
			verbose = StringUtils.parseInteger(connectionObject.getAttr("verbosity"));
		}
		autoCloud.setAttr("Verbosity", "" + verbose);
		if (!StringUtils.isEmpty(connectionObject.getAttr("logfile")) && verbose > 1) {
			autoCloud.setAttr("Logfile", connectionObject.getAttr("logfile"));
		}
		
		// Firewall and proxy settings are renamed to snake_case keys. Firewall type, proxy
		// auto-detect and proxy auth scheme are upper-cased; the other values are copied as given.
		if (!StringUtils.isEmpty(connectionObject.getAttr("FirewallServer"))) {
			autoCloud.setAttr("firewall_server", connectionObject.getAttr("FirewallServer"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("FirewallType"))) {
			autoCloud.setAttr("firewall_type", connectionObject.getAttr("FirewallType").toUpperCase());
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("FirewallUser"))) {
			autoCloud.setAttr("firewall_user", connectionObject.getAttr("FirewallUser"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("FirewallPassword"))) {
			autoCloud.setAttr("firewall_password", connectionObject.getAttr("FirewallPassword"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("FirewallPort"))) {
			autoCloud.setAttr("firewall_port", connectionObject.getAttr("FirewallPort"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("ProxyAutoDetect"))) {
			autoCloud.setAttr("proxy_auto", connectionObject.getAttr("ProxyAutoDetect").toUpperCase());
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("ProxyAuthScheme"))) {
			autoCloud.setAttr("proxy_authscheme", connectionObject.getAttr("ProxyAuthScheme").toUpperCase());
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("ProxySSLType"))) {
			autoCloud.setAttr("proxy_ssltype", connectionObject.getAttr("ProxySSLType"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("ProxyServer"))) {
			autoCloud.setAttr("proxy_server", connectionObject.getAttr("ProxyServer"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("ProxyUser"))) {
			autoCloud.setAttr("proxy_user", connectionObject.getAttr("ProxyUser"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("ProxyPassword"))) {
			autoCloud.setAttr("proxy_password", connectionObject.getAttr("ProxyPassword"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("ProxyPort"))) {
			autoCloud.setAttr("proxy_port", connectionObject.getAttr("ProxyPort"));
		}
		if (!StringUtils.isEmpty(connectionObject.getAttr("Timeout"))) {
			autoCloud.setAttr("timeout", connectionObject.getAttr("Timeout"));
		}
		// Precedence is an explicit stsurl, then the value cached as _persist_stsurl, then a
		// lookup through ExtraActions for the online and IFD versions. For any other version with
		// neither value present, stsurl is not set at all.
		if (!StringUtils.isEmpty(connectionObject.getAttr("stsurl"))) {
             autoCloud.setAttr("stsurl", connectionObject.getAttr("stsurl"));
		} else if (!StringUtils.isEmpty(connectionObject.getAttr("_persist_stsurl"))) {
             autoCloud.setAttr("stsurl", connectionObject.getAttr("_persist_stsurl"));
		} else {
			// Look up the STS URL for online and IFD deployments and remember it on the connection
			if (!StringUtils.isEmpty(crmVersion) && (crmVersion.equals(CRM_VERSION_ONLINE) || crmVersion.equals(CRM_VERSION_ONLINE_WLID) || crmVersion.equals(CRM_VERSION_ONLINE_OFFICE365)
				|| crmVersion.equals(CRM_VERSION_2011_IFD) || crmVersion.equals(CRM_VERSION_2013_IFD))) {
				ExtraActions ex = new ExtraActions();
				ex.getStsUrl(context, autoCloud);
				// Caching the looked-up value as _persist_stsurl makes later calls on this
				// connection take the second branch instead of repeating the lookup.
				connectionObject.setAttr("_persist_stsurl", ex.stsUrl);
				autoCloud.setAttr("stsurl", ex.stsUrl);
			}
        }
		String key = connectionObject.getAttr(ConnectionContext.connectionObjectKey);
		if (!StringUtils.isEmpty(key)) {
			autoCloud.setAttr(ConnectionContext.connectionObjectKey, key);
		}
	}
	
	 /**
	  * Reuses cached tokens from the connection item unless they are missing or expired. now is
	  * formatted with a literal Z suffix and compared as a string with _expiredtime, so the order
	  * is chronological only when both use the same yyyy-MM-dd'T'HH:mm:ssZ layout.
	  */
	 public static void setupAuthentication(RSBContext context, RSBItem autoCloud, RSBItem connectionObject, String crmVersion) throws RSBException {
		boolean newLogin = false;
	  	String expiredTime = connectionObject.getAttr("_expiredtime");
	  	String crmticket = connectionObject.getAttr("_crmticket");
	  	String securityData = connectionObject.getAttr("_securitydata");
	  	String assertionId = connectionObject.getAttr("_assertionid");
	  	String proofToken = connectionObject.getAttr("_proofToken");
	  	String now = DateTimeBuilder.create().format("yyyy-MM-dd'T'HH:mm:ss") + "Z";
	  	// An empty or past expiry always forces a login. Otherwise, CRM_VERSION_4_0_IFD needs a
	  	// crmticket. The online versions and CRM_VERSION_2011/CRM_VERSION_2013 need securitydata,
	  	// and CRM_VERSION_2011 also logs in again whenever usev4services is true. The 2011/2013
	  	// IFD versions need securitydata, assertionid and prooftoken. CRM_VERSION_4_0 logs in
	  	// every time, and any other version reuses the cache. crmVersion must be non-null unless
	  	// the expiry check has already forced a login.
	  	if (StringUtils.isEmpty(expiredTime) || now.compareTo(expiredTime) > 0) {
	  	  newLogin = true;
	  	} else if (crmVersion.equals(CRM_VERSION_4_0_IFD) && StringUtils.isEmpty(crmticket)) { 
	  	  newLogin = true;
	  	} else if (crmVersion.equals(Connection.CRM_VERSION_ONLINE) || crmVersion.equals(CRM_VERSION_ONLINE_WLID) || crmVersion.equals(CRM_VERSION_ONLINE_OFFICE365) || crmVersion.equals(CRM_VERSION_2011) || crmVersion.equals(CRM_VERSION_2013)) {
	  	  if (StringUtils.isEmpty(securityData) || StringUtils.isEmpty(expiredTime)) {
	  	    newLogin = true;
	  	  } else if (crmVersion.equals(CRM_VERSION_2011) && StringUtils.parseBooleanOr(autoCloud.getAttr("usev4services"), false)) {
	  	    newLogin = true;
	  	  }
	  	} else if (crmVersion.equals(CRM_VERSION_2011_IFD) || crmVersion.equals(CRM_VERSION_2013_IFD)) {
	      if (StringUtils.isEmpty(securityData) || StringUtils.isEmpty(assertionId) || StringUtils.isEmpty(proofToken) || StringUtils.isEmpty(expiredTime)) {
			newLogin = true;
	  	  }	
	    } else if (crmVersion.equals(CRM_VERSION_4_0)) {
	      newLogin = true;
	    }
		// Fresh tokens are stored on the connection under the underscore-prefixed names that this
		// method reads on its next call.
		if (newLogin) {
		  ExecuteLogin login = new ExecuteLogin();	
          login.authenticate(context, autoCloud);
	  	  expiredTime = login.expiredTime;
				crmticket = login.crmTicket;
				securityData= login.securityData;
				assertionId = login.assertionId;
				proofToken = login.proofToken;
				connectionObject.setAttr("_securitydata", securityData);
				connectionObject.setAttr("_assertionid", assertionId);
				connectionObject.setAttr("_expiredtime", expiredTime);
				connectionObject.setAttr("_crmticket", crmticket);
				connectionObject.setAttr("_proofToken", proofToken);
		}
		// Copied whether or not a login happened, so the request item always carries the current
		// tokens, including empty ones.
		autoCloud.setAttr("expiredtime", expiredTime);
		autoCloud.setAttr("securitydata", securityData);
		autoCloud.setAttr("assertionid", assertionId);
		autoCloud.setAttr("expiredtime", expiredTime);
		autoCloud.setAttr("crmticket", crmticket);
		autoCloud.setAttr("prooftoken", proofToken);
	}
	 
	 public static void setupDefaultPrecision(RSBContext context, RSBItem autoCloud, RSBItem connectionObject) throws RSBException {
		 // Precedence is the cached _defaultprecision, then the connection's defaultprecision,
		 // then 2.
		 String defaultPrecision = connectionObject.getAttr("_defaultprecision");
		 if (StringUtils.isEmpty(defaultPrecision)) {
		   defaultPrecision = connectionObject.getAttr("defaultprecision");
		   if (StringUtils.isEmpty(defaultPrecision)) {
			 defaultPrecision = "2";
		   }
		 }
		 // "auto", in any case, queries the organization metadata and caches the result as
		 // _defaultprecision, so later calls find it in the first lookup and skip the query. For
		 // example, with auto configured and the organization reporting 4, the first call queries
		 // and sets 4, and later calls set 4 directly.
		 if (defaultPrecision.toLowerCase().equals("auto")) {
			 ExecuteDescribeOrganization describeOrganization = new ExecuteDescribeOrganization();
			 describeOrganization.getOrganizationMetadata(context, autoCloud);
			 defaultPrecision = describeOrganization.pricingDecimalPrecision;
			 autoCloud.setAttr("pricingdecimalprecision", defaultPrecision);
			 connectionObject.setAttr("_defaultprecision", defaultPrecision);
		 } else {
			 autoCloud.setAttr("pricingdecimalprecision", defaultPrecision);
		 }
	 }
}
