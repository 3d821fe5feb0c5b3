/*
 * Static helper routines shared across request handling: namespace and item-name parsing,
 * query-string and URL handling, choosing a UrlTarget for a URL, resolving paths against a
 * request's root and folder stack, and PKCS#7-style signing and verification. Most methods hold no
 * state; the exceptions are debugEnabled, sharedTable, sharedList and two user-agent patterns that
 * are compiled on first use. The path helpers share one rule: a leading "~" is expanded through
 * ContextHolder.current() when a service context exists, and otherwise against the host's root
 * path. resolveResourceUrl chains resolveFileInContext, resolveWithAlias and openResource to pick
 * a target. createSignature builds a ContentInfo/SignedData block that verifySignature decodes and
 * checks against a certificate.
 */
package LanveZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFileService;

// Shared helper routines.
//
public class RsbUtils
{

	// Returns true if the field is null or empty
	public static boolean isEmpty(String str)
	{
		// Only null and the zero-length string count as empty; a string of spaces is not, and
		// isNotEmpty is the exact negation.
		return str == null || str.length() <= 0;
	}

	/**
	 * Delegates with FORMAT_OPS, so "myTable" gives "myops.Table"; input that convertNamespaceForm
	 * rejects gives null.
	 */
	public static String toOpsForm(String namespace)
	{
		return convertNamespaceForm(namespace, FORMAT_OPS);
	}

	/**
	 * Same conversion with FORMAT_COLON, which lowercases both halves: "myTable" gives "my:table".
	 */
	public static String toColonForm(String namespace)
	{
		return convertNamespaceForm(namespace, FORMAT_COLON);
	}

	// Convert a namespace in the form namespace.Ops or namespacePackage in the colon form, namespacePackage:
	//
	static String convertNamespaceForm(String namespace, int format)
	{
		// The do/while(false) block is a breakable scope: every rejection breaks out with nsResult
		// still null, so null means the name could not be converted.
		String nsResult = null;

		do
		{
			if (namespace == null || namespace.length() == 0)
				break;

			int pkgSep = namespace.lastIndexOf('.');

			char[]Namespace = namespace.toCharArray();

			// A dot anywhere, or an uppercase first letter, rejects the name.
			if (pkgSep != -1 || Namespace[0] >= 'A' && Namespace[0] <= 'Z')
				break;

			int opsIndex = -1;

			for (int i = 0; i < Namespace.length; i++)
			{
				char ch = Namespace[i];

				if (ch >= 'A' && ch <= 'Z')
				{
					opsIndex = i;
					break;
				}
			}

			// An uppercase letter must appear after position 0, so an all-lowercase name such as
			// "mytable" is rejected.
			if (opsIndex == -1 || opsIndex == 0)
				break;

			// Trace for "myTable": opsIndex is 2, the array becomes "MyTable", and the prefix "My"
			// is lowercased back to "my". The suffix comes from the untouched input, giving
			// "myops.Table" or "my:table".
			Namespace[0] -= 32;

			if (format == FORMAT_OPS)
				nsResult = new String(Namespace, 0, opsIndex).toLowerCase() + "ops." + namespace.substring(opsIndex);
			else if (format == FORMAT_COLON)
				nsResult = new String(Namespace, 0, opsIndex).toLowerCase() + ":" + namespace.substring(opsIndex).toLowerCase();
			else
				break;
		}
		while (false);

		return nsResult;
	}

	// Convert a string "MyOps.SearchTable" to "mySearchTable"
	public static String toFormatterName(String formatter, int behavior)
	{
		// Only the last two dot-separated parts are used. The second-to-last must contain "Ops"
		// after at least two characters that begin with an uppercase letter. "MyOps.SearchTable"
		// gives "mySearchTable", while "AOps.X" and "myOps.X" are returned unchanged. A null
		// formatter throws at split.
		String frameworkName = formatter;
		String[]Parts = formatter.split("\\.");

		if (Parts.length > 1)
		{
			int opsPos = Parts[Parts.length - 2].indexOf("Ops");
			char[]Name;

			if (
				opsPos != -1 &&
				(Name = Parts[Parts.length - 2].substring(0, opsPos).toCharArray()).length > 1 &&
				Name[0] >= 'A' && Name[0] <= 'Z'
				)
			{
				Name[0] += 32;
				frameworkName = new String(Name) + Parts[Parts.length - 1];
			}
		}

		// Behaviors 2, 3 and 4 cut everything through the formatters package prefix and lowercase
		// the rest. This runs on the possibly rewritten name; names without that prefix pass
		// through.
		if (behavior == 2 || behavior == 3 || behavior == 4)
		{
			int startPos;
			if ((startPos = frameworkName.indexOf("belvomex.formatters.")) != -1)
				frameworkName = frameworkName.substring(startPos + "belvomex.formatters.".length()).toLowerCase();
		}

		return frameworkName;
	}

	// Appends a single line of text to a text buffer.
	static void appendLine(String text, RequestContext.Options TextEntry)
	{
		// Each call adds a tab and then the text, with no line break, so two calls on a fresh
		// entry leave "\ta\tb". A null text or entry is ignored, and a null text field starts out
		// empty.
		if (text == null || TextEntry == null)
			return;

		if (TextEntry.text == null)
			TextEntry.text = "";

		TextEntry.text += "\t" + text;
	}

	static boolean containsText(String subText, RequestContext.Options TextEntry)
	{
		// Case-insensitive substring test on the accumulated text; any null gives false instead of
		// throwing.
		if (subText == null || TextEntry == null || TextEntry.text == null)
			return false;

		if (TextEntry.text.toLowerCase().indexOf(subText.toLowerCase()) != -1)
			return true;

		return false;
	}

	// Escapes char in the charEscapes[] using escapeChar and returns the resulting string.
	static String escapeChars(String Data, char[]charEscapes, char escapeChar)
	{
		// The escape character itself is doubled, and each listed character is prefixed with it.
		// With escape '\' and list {','}, "a,b\" becomes "a\,b\\". A null Data throws.
		String result = "";

		for (int i = 0; i < Data.length(); i++)
		{
			char ch = Data.charAt(i);

			if (ch == escapeChar)
				result += escapeChar;

			else
				for (int j = 0; j < charEscapes.length; j++)
					if (ch == charEscapes[j])
					{
						result += escapeChar;
						break;
					}

			result += ch;
		}

		return result;
	}

	// Escapes a single XML quoted value.
	static String xmlEscape(String RawValue)
	{
		// Null input returns null rather than throwing.
		if (RawValue == null)
			return null;

		StringBuffer b = new StringBuffer(RawValue.length());

		for (int i = 0; i < RawValue.length(); i++)
		{
			char ch = RawValue.charAt(i);

			// Every character above 0x7F becomes a decimal character reference. Values 0x80 to
			// 0xFF always use their own value; a surrogate pair is checked for only from 256 up.
			if (ch > '\u007f')
			{
				boolean doEscape = true;

				if (ch >= 256)
				{
					// A high surrogate in the last position cannot start a pair, so it is escaped
					// as its own value.
					if (i < RawValue.length() - 1)
					{
						char nextCh = RawValue.charAt(i + 1);

						// multi-byte character escape
						if (Character.isSurrogatePair(ch, nextCh))
						{
							// The pair is combined into one code point and i skips the low
							// surrogate, so U+1F600 becomes "&#128512;" rather than two
							// references.
							b.append("&#" + Character.toCodePoint(ch, nextCh) + ";");
							i++;
							doEscape = false;
						}
					}
				}

				if (doEscape)
					b.append("&#" + (int)ch + ";");
			}

			// chars less than 0x20 are not allowed in XML except for 0x9, 0xa, and 0xd
			else if (ch < 0x20 && (ch == '\t' || ch == '\n' || ch == '\r'))
				b.append(ch);

			else
			{
				// The five markup characters become named entities, so the result fits inside
				// single- or double-quoted attribute values.
				switch (ch)
				{
				case '<':
					b.append("&lt;");
					break;

				case '>':
					b.append("&gt;");
					break;

				case '&':
					b.append("&amp;");
					break;

				case '"':
					b.append("&quot;");
					break;

				case '\'':
					b.append("&apos;");
					break;

				default:
					b.append(ch);
					break;
				}
			}
		}

		return b.toString();
	}

	public static String resolveResource(String resName) throws RSBException
	{
		// Looks the name up among the default MetadataProvider's scripts. resolveResourceUrl makes
		// the same lookup with an uppercased name to treat a missing file as a resource.
		return MetadataProvider.getDefault().getScript(resName);
	}

	/**
	 * States for parseItemSpec. NAME reads the plain name, PREFIX follows ':', FRAGMENT follows
	 * '#' and accepts only digits, and AT follows a leading '@' and keeps most characters
	 * literally.
	 */
	static int STATE_FRAGMENT = 2;
	static int STATE_PREFIX = 1;
	static int STATE_AT = 3;
	static int STATE_NAME = 0;

	/**
	 * Output selectors for convertNamespaceForm; any other value makes it return null.
	 */
	static int FORMAT_OPS = 0;
	static int FORMAT_COLON = 1;

	// Stores the path portion of the URL in ParamList[0] and adds all query string values to the item specified.
	public static void parseQueryString(String targetUrl, PropertyBag targetBag, String[] ParamList)
	{
		// ParamList, when given, is filled in place: slot 0 starts as the whole URL and then
		// becomes the path, and slot 1 gets a fragment. targetUrl must not be null.
		String queryStr = "";
		String frag = "";

		if (ParamList != null && ParamList.length > 0)
			ParamList[0] = targetUrl;

		int questionPos = targetUrl.indexOf('?');
		int separatorPos = targetUrl.indexOf('#');

		// A fragment is recognised only when '#' comes before '?' with at least one character
		// between them; otherwise separatorPos is reset. Trace for "page#sec?x=1": frag is "sec";
		// with two slots both end as "sec", and with one slot, slot 0 is "page#sec".
		if (separatorPos != -1 && separatorPos + 1 < questionPos)
		{
			frag = targetUrl.substring(separatorPos + 1, questionPos);

			if (ParamList != null && ParamList.length > 1)
				ParamList[1] = frag;
		}

		else
			separatorPos = -1;

		if (questionPos != -1)
		{
			if (ParamList != null && ParamList.length > 0)
			{
				if (separatorPos != -1 && ParamList.length > 1)
					ParamList[0] = targetUrl.substring(separatorPos + 1, questionPos);

				else
					ParamList[0] = targetUrl.substring(0, questionPos);
			}

			// Pairs are split on '&' and then on the first '=' only, so "a=b=c" gives name "a" and
			// value "b=c". Both parts are decoded with Base64 mode 3, the mode buildQueryString
			// encodes with.
			queryStr = targetUrl.substring(questionPos + 1);
			String[]params = queryStr.split("&");
			for (int i = 0; i < params.length; i++)
			{
				String[]namepair = params[i].split("=", 2);
				String name = Base64.decodeText(3, namepair[0]);
				String val = "";
				// Empty names, such as those from "&&" or "=v", are skipped; a pair without '='
				// gets an empty value.
				if (name.equals(""))
					continue;
				if(namepair.length > 1) 
					val = Base64.decodeText(3, namepair[1]);
				// Each name is stored with a trailing '#': "x=1" sets attribute "x#" to "1".
				targetBag.trySetAttribute(name + "#",val);
			}
		}
	}

	static String currentTimestamp()
	{
		// Formats the current UTC time as YYYY-MM-DDTHH:MM:SSZ. Calendar months start at 0, hence
		// the +1; every field but the year is padded to two digits.
		String timestampStr = "";
		Date now = new Date();
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTime(now);

		timestampStr += cal.get(cal.YEAR) + "-";
		timestampStr += padLeft(cal.get(cal.MONTH) + 1, 2) + "-";
		timestampStr += padLeft(cal.get(cal.DAY_OF_MONTH), 2) + "T";
		timestampStr += padLeft(cal.get(cal.HOUR_OF_DAY), 2) + ":";
		timestampStr += padLeft(cal.get(cal.MINUTE), 2) + ":";
		timestampStr += padLeft(cal.get(cal.SECOND), 2) + "Z";

		return timestampStr;
	}

	static String formatTimestamp(long val)
	{
		String timestampStr = "";
		// Same layout for an epoch-millisecond value: 0 gives "1970-01-01T00:00:00Z".
		Date now = new Date(val);
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTime(now);

		timestampStr += cal.get(cal.YEAR) + "-";
		timestampStr += padLeft(cal.get(cal.MONTH) + 1, 2) + "-";
		timestampStr += padLeft(cal.get(cal.DAY_OF_MONTH), 2) + "T";
		timestampStr += padLeft(cal.get(cal.HOUR_OF_DAY), 2) + ":";
		timestampStr += padLeft(cal.get(cal.MINUTE), 2) + ":";
		timestampStr += padLeft(cal.get(cal.SECOND), 2) + "Z";

		return timestampStr;
	}

	// URLencode a list of query parameters in the info item.
	static String buildQueryString(PropertyBag bag)
	{
		// Each key contributes only its first value. Pairs are joined with '&' and no leading '?',
		// and an empty bag gives "". Both sides use Base64 mode 3, which parseQueryString decodes.
		StringBuffer query = new StringBuffer();

		// build the query string
		Vector Keys = bag.matchKeys(null, false);
		String val;

		for (int i = 0; i < Keys.size(); i++)
		{
			String key = (String)Keys.elementAt(i);

			val = bag.getFirstValue(key, false);

			if (i != 0)
				query.append('&');

			query.append(Base64.encode(3, key));
			query.append('=');
			query.append(Base64.encode(3, val));
		}

		return query.toString();
	}

	// Creates a target for the specified URL.
	public static UrlTarget openResource(String targetUrl, String pageType) throws RSBException
	{
		// Runs the full dispatch of resolveResourceUrl with no host, so resource and alias lookups
		// are skipped and script paths become PlainUrlTarget. The argument order there is host,
		// pageType, targetUrl.
		return resolveResourceUrl(null, pageType, targetUrl);
	}

	public static UrlTarget openResource(RequestContext host, String targetUrl) throws RSBException
	{
		// The secure target is chosen only when a host is given and its config sets useSecureUrls.
		boolean secure_urls = false;
		if (host != null)
		{
			secure_urls = host.getConfig().useSecureUrls;
		}
		
		if (secure_urls)
		return new SecureUrlTarget(targetUrl);
		else
			return new PlainUrlTarget(targetUrl);
	}

	public static UrlTarget openResource(RequestContext host, String targetUrl, String pageType) throws RSBException
	{
		boolean secure_urls = false;
		if (host != null)
		{
			secure_urls = host.getConfig().useSecureUrls;
		}
		
		if (secure_urls)
			return new SecureUrlTarget(targetUrl, pageType);
		else
			return new PlainUrlTarget(targetUrl, pageType);
	}

	public static UrlTarget resolveResourceUrl(RequestContext host, String pageType, String targetUrl) throws RSBException
	{
		// Null and empty URLs both end in the same "rsb:url_check" error from the trailing else
		// branches.
		if (targetUrl != null)
		{
			if (targetUrl.length() > 0)
			{
				int questionPos = targetUrl.indexOf("?");
				int queryPos;
				int UrlSignPos = targetUrl.indexOf("#");

				// Compute the position of the query string ? and the url symbol #.
				if (UrlSignPos != -1 && UrlSignPos < questionPos)
					queryPos = UrlSignPos;

				else
					queryPos = questionPos;

				//calculate the pure name use to match the real file name.
				String pureName = targetUrl.toLowerCase();
				// pureName is the lowercased URL without its query, and every scheme and extension
				// test below uses it. Matching is therefore case-insensitive, while targetUrl
				// keeps its case.
				if (queryPos != -1)
					pureName = pureName.substring(0,questionPos);
				
				UrlTarget disp;
				if (host != null && host.getConfig().useResources)
				{	
					boolean isFound = false;
					//Resolve the resources file. 
					if(host.getConfig().resourceRoot != null && host.getConfig().resourceRoot.length() > 0)
					{
						String targetFile = RsbUtils.resolveFile(host.getConfig().resourceRoot, pureName);
						File f = new File(targetFile);
						isFound = f.exists();
						
					}
					if(!isFound && ((MetadataProvider.getDefault().getScript(pureName.toUpperCase())) != null))
					{
							targetUrl = "resource://" + targetUrl.toUpperCase();
							pureName = targetUrl.toLowerCase();
					}
				}
				// Scheme checks run before extension checks, so an http URL ending in .rsb becomes
				// an HTTP target. The secure choice here reads the global RsbConfig.secureMode,
				// not the host's useSecureUrls.
				if (pureName.startsWith("http://") || pureName.startsWith("https://"))
				{
					// check the SecureMode flag.
					if (RsbConfig.secureMode)
						return new SecureHttpTarget(targetUrl);
					else
						return new HttpTarget(targetUrl);
				}
				else if (pureName.startsWith("rsbcache://local/"))
				{
					return new CacheUrlTarget(targetUrl);
				}

				// for file://filename
				else if (pureName.startsWith("file://"))
				{
					String absPath = resolveFileInContext(host, pageType, stripQuery(targetUrl).substring("file://".length()));
					return new FileUrlTarget("file://" + absPath);
				}
				else if(pureName.startsWith("resource://"))
				{
					if(pureName.endsWith(".rsb") || pureName.endsWith(".rsd"))
					{
						disp = openResource(host, targetUrl);
						return disp;
					}
					else
						throw new RSBException("rsb:call", "Only .rsb resources can be executed using a resource:// call.");
				}
				else if (pureName.endsWith(".rsb") || pureName.endsWith(".rst") || pureName.endsWith(".rsd") || pureName.endsWith(".rsc"))
				{
					// Script files are resolved against pageType. With a host, resolveWithAlias
					// may redirect the path into an "@@" folder, and a ".rst" file in the folder
					// can take over .rst requests.
					String absPath = resolveFileInContext(host, pageType, targetUrl);
					if(host != null)
					{
						ResolvedPath rPath = resolveWithAlias(host, absPath);
						DefaultFileService fa = new DefaultFileService(host);
						boolean fileExist;
						// RSTDir is a file literally named ".rst" in the resolved directory.
						String RSTDir = resolveFileInContext(host, rPath.directory, ".rst");
						try
						{
							//if a new .rst can be found ,then use it. 
							if(!fa.getFileName(absPath).equals(".rst") && fa.fileExists(RSTDir, null))
							{
								if(pureName.endsWith(".rst"))
								{
									PropertyBag info = host.getItem("_master");
									host.state.sections.add("_master");
									info.setSingleValue("content", rPath.path);
									rPath.path = RSTDir;
								}
							}
							// The page type passed on is rPath.directory, which resolveWithAlias
							// leaves as the folder of the unredirected path.
							fileExist = fa.fileExists(rPath.path, "");
							if(fileExist)
							{
								disp = RsbUtils.openResource(host, rPath.path, rPath.directory);
								return disp;
							}
						}
						catch (IOException e)
						{
						}
						catch (RSBException e)
						{
						}
					}
					// Lookup errors, a missing file and a null host all end here, opening absPath
					// with no page type.
					disp = RsbUtils.openResource(host, absPath);
					return disp;
				}

				else
					disp = new GenericUrlTarget(targetUrl);
				return disp;
			}
			else
				throw new RSBException("rsb:url_check", "The URL was null or empty.");
		}
		else
			throw new RSBException("rsb:url_check", "The URL was null or empty.");
	}

	public static String parentDirectory(String filepath)
	{
		// Returns the parent's absolute form, resolved against the working directory for relative
		// paths. A bare name such as "x.rsb" has no parent and is returned unchanged.
		String ppath = filepath;
		File file = new File(filepath);
		if(file.getParentFile() != null)
			ppath = file.getParentFile().getAbsolutePath();
		return  ppath;
	}
	
	// Resolves a script path; if it does not exist, looks for it under the "@@" alias folders of its top folder.
	public static ResolvedPath resolveWithAlias(RequestContext host, String absPath) throws RSBException 
	{
		String path = absPath;
		String queryString = "";
		// The query is split off before testing and appended again to whichever path is returned.
		int queryPos = absPath.indexOf("?");
		if(queryPos != -1)
		{
			path = absPath.substring(0, queryPos);
			queryString = absPath.substring(queryPos);
		}
		String sPath = path.replaceAll("\\\\", "/");
		String rootNode = host.state.rootPath.replaceAll("\\\\", "/");
		DefaultFileService fa = new DefaultFileService(host);
		ResolvedPath resolvedPath = new ResolvedPath();
		resolvedPath.path = sPath + queryString;
		// directory is not updated when an alias is found, so callers get the original folder.
		resolvedPath.directory = RsbUtils.parentDirectory(sPath);
		try
		{
			boolean fileExist = fa.fileExists(sPath, "");
			if(!fileExist)
			{
				// The path must start with the root path. With root "/app/", "/app/site/x.rsb"
				// gives iPath "site/x.rsb" and top folder "site". With root "/app", iPath starts
				// with '/', iPathPos is 0, and no alias search happens.
				String iPath = sPath.substring(rootNode.length());
				if(iPath.startsWith("~/"))
					iPath = iPath.substring(2);		
				int iPathPos = iPath.indexOf("/");
				if(iPathPos > 0)
				{
					String iPathPart = iPath.substring(0, iPathPos);
					iPathPart = RsbUtils.resolveFileInContext(host, host.state.rootPath, iPathPart); 
					// Entries of the top folder whose names start with "@@" are tried in listing
					// order, and the first that holds the rest of the path wins.
					RemoteFileEntry[] entries = fa.listFiles(iPathPart, "*", "file");
					for(int i = 0; entries != null && i < entries.length; ++i)
					{
						if(entries[i].name.startsWith("@@"))
						{
							// Trace with root "/app/": entry "@@v2" resolves against the root to
							// "/app/@@v2", and tmpPath is "x.rsb". "/app/@@v2/x.rsb" is returned
							// if it exists.
							String targetDir = RsbUtils.resolveFileInContext(host, host.state.rootPath, entries[i].name);
							String tmpPath = sPath.substring(iPathPart.length() + 1); 
							targetDir = RsbUtils.resolveFileInContext(host, targetDir, tmpPath);
							if(fa.fileExists(targetDir, ""))
							{
								resolvedPath.path = targetDir + queryString;
								return resolvedPath;
							}
						}
					}	
				}
			}
		}
		catch (IOException e)
		{
		}
		// Reached when the path exists, no alias matched or an I/O error occurred; each case
		// returns the unredirected path.
		return resolvedPath;
	}
	
	
	public static String getServerUrl()
	{
		String Url = "";

		if (ContextHolder.current() != null)
		{
			try
			{
				ServerInfo si = ContextHolder.current().getServerInfo();
				UrlParts url = new UrlParts(si.getBaseUrl());

				String portString = url.hasDefaultPort() ? "" : ":" + url.getPort();
				Url = url.getScheme() + "://" + url.getHost() + portString + url.getPath();
			}
			catch (Exception e)
			{
			}
		}

		return Url;
	}

	public static String getServerUrlWithPath()
	{
		// Takes the path from getBasePath. getServerInfo is called outside the try here, so its
		// exceptions reach the caller.
		String Url = "";

		if (ContextHolder.current() != null)
		{
			ServerInfo si = ContextHolder.current().getServerInfo();
			try
			{

				UrlParts url = new UrlParts(si.getBaseUrl());

				String portString = url.hasDefaultPort() ? "" : ":" + url.getPort();

				Url = url.getScheme() + "://" + url.getHost() + portString + si.getBasePath();
			}
			catch (Exception e)
			{
			}
		}

		return Url;
	}
	public static String fetchText(String url)
	{
		// Uses a DefaultFileService with no host; any exception yields null.
		DefaultFileService fa = new DefaultFileService(null);
		try
		{
			return fa.getFolder(url);
		}
		catch (Exception e)
		{
		}
		return null;
	}
	// Returns true if the items in the binary block of data match.
	//
	public static boolean bytesEqual(byte[]left, byte[]right)
	{
		// Two nulls are equal and one null is not. Otherwise lengths, then bytes, are compared,
		// returning at the first difference.
		if (left == null && right == null)
			return true;

		if (left == null || right == null)
			return false;

		if (left.length != right.length)
			return false;

		for (int i = 0; i < left.length; i++)
			if (left[i] != right[i])
				return false;

		return true;
	}

	// Verify the signature of a binary block of code. The contents of the block are
	// not modified. The value of the 0.9.2342.19200300.100.1.1 attribute is returned, if it exists.
	public static byte[]verifySignature(byte[]sigBytes, ScriptCertificate signingId, byte[]rgContent) throws RSBException
	{
		// Stays null unless the signer's authenticated attributes carry 0.9.2342.19200300.100.1.1,
		// where createSignature stores its lastUpdate bytes.
		byte[]rgSignatureBytes = null;

		ContentInfo contentBlock = new ContentInfo();

		contentBlock.decode(sigBytes);

		byte[]rgCertificateBytes = signingId.getCertificate();

		// The outer ContentInfo must wrap SignedData with exactly one signer and one digest
		// algorithm, and the signer must name that same algorithm. Each failed check throws
		// "rsb:verify".
		if (!(contentBlock.content.value instanceof SignedData))
			throw new RSBException("rsb:verify", "Signature is not a correct PKCS7 signature.");

		SignedData sdBlock = (SignedData)contentBlock.content.value;

		if (sdBlock.signerInfos.size() != 1)
			throw new RSBException("rsb:verify", "Message was signed by multiple signers, or none.");

		if (sdBlock.digestAlgorithms.items.size() != 1)
			throw new RSBException("rsb:verify", "Signed message contained multiple message digests, or else none.");

		IdentifierSerializer msgDigestAlgorithm = (IdentifierSerializer)sdBlock.digestAlgorithms.items.get(0);

		SignerInfo signerInf = sdBlock.signerInfos.get(0);

		// Signer fields are raw ASN.1 values, so fromDer re-encodes them into an
		// IdentifierSerializer to read the identifier.
		if (!fromDer(signerInf.digestAlgorithm, new IdentifierSerializer()).algorithm.value.equals(msgDigestAlgorithm.algorithm.value))
			throw new RSBException("rsb:verify", "Mismatch in message digest algorithm information.");

		// Only this encryption identifier is accepted; it is the one createSignature writes.
		if (!fromDer(signerInf.encryptionAlgorithm, new IdentifierSerializer()).algorithm.value.equals("1.2.840.113549.1.1.1"))
			throw new RSBException("rsb:verify", "Message digest was encrypted with unknown algorithm.");

		byte[]rgSerialBytes = signerInf.issuerAndSerial.second.data;

		// The serial is read as an unsigned number and printed in hex, but only for the mismatch
		// message: bytes {0x01, 0x0A} print "10a".
		String serialNumberDesc = new BigInteger(1, rgSerialBytes).toString(16);
		byte[]rgDigestHashEncrypted = signerInf.encryptedDigest.data;

		Certificate2 certBlock;

		Certificate2 verificationCert = null;

		// A certificate is required, and its serial must equal the signer's serial byte for byte
		// before its public key is used.
		if (rgCertificateBytes == null || rgCertificateBytes.length == 0)
			throw new RSBException("rsb:verify", "A certificate must be provided to verify a signature.");

		else
		{
			certBlock = new Certificate2();

			certBlock.decode(rgCertificateBytes);

			if (!bytesEqual(certBlock.tbsCertificate.serial.value, rgSerialBytes))
				throw new RSBException("rsb:verify", "The certificate specified does not match the signature. The expected certificate's serial number is: " + serialNumberDesc + ".");

			verificationCert = certBlock;
		}

		PublicKeyInfo publicKeyInfo = (PublicKeyInfo)verificationCert.tbsCertificate.subjectPublicKeyInfo.key;

		// The encrypted digest is processed with the certificate's public key; SignedContent
		// decodes the result below.
		byte[]rgBytesDecrypted = RsaEngine.process(rgDigestHashEncrypted, publicKeyInfo.algorithm.value, publicKeyInfo.publicKey.value);

		// The content is hashed with sha1Digest, which matches the SHA-1 identifier that
		// createSignature declares.
		byte[]rgThisDigest = sha1Digest(rgContent);
		byte[]rgCorrectDigest = null;

		if (signerInf.authenticatedAttributes.present)
		{
			// Inside SignerInfo the attributes sit under a context tag, but PKCS#7 hashes them as
			// a SET. The first byte is therefore rewritten to 0x31 before hashing, as in
			// createSignature.
			byte[]rgAuthenticatedAttributesBytes = toDer(signerInf.authenticatedAttributes);

			rgAuthenticatedAttributesBytes[0] = (byte)0x31; // SET tag
			rgCorrectDigest = sha1Digest(rgAuthenticatedAttributesBytes);

			boolean hashFound = false;

			for (int i = 0; i < signerInf.authenticatedAttributes.getChildCount(); i++)
			{
				HeaderBodyCodec nextAttribute = fromDer(signerInf.authenticatedAttributes.getChild(i), new HeaderBodyCodec());

				if (nextAttribute.headerCodec.value.equals("1.2.840.113549.1.9.4"))
				{
					BodyCodec Body = nextAttribute.bodyCodec;
					// Each handled attribute must hold exactly one value. The digest value must
					// equal the SHA-1 of rgContent; attributes with other identifiers are skipped.
					if(Body.items.size() == 1) 
					{
						BaseSerializer valSet =  Body.items.get(0);
						OctetString TempOb = new OctetString();
						TempOb.decode(valSet.getValue());
						if(!bytesEqual(TempOb.value, rgThisDigest))
							throw new RSBException("rsb:verify", "Message digest mismatch in signature.");
						hashFound = true;
						// The loop stops at the digest attribute, so the lastUpdate attribute is
						// returned only if it comes first. createSignature writes it before the
						// digest.
						break;
					}
					else
						throw new RSBException("rsb:verify", "Could not find Message Digest in authenticatedAttributes.");
				}
				else if (nextAttribute.headerCodec.value.equals("0.9.2342.19200300.100.1.1"))
				{
					BodyCodec Body = nextAttribute.bodyCodec;
					if(Body.items.size() == 1) 
					{
						BaseSerializer valSet =  Body.items.get(0);
						OctetString TempOb = new OctetString();
						TempOb.decode(valSet.getValue());
						rgSignatureBytes = TempOb.value;
					}
					else
						throw new RSBException("rsb:verify", "Could not find authentication parameters in authenticatedAttributes.");
					
				}
			}

			// Attributes without a digest attribute are rejected, even if the outer hash matches.
			if (!hashFound)
				throw new RSBException("rsb:verify", "Unable to find message digest in signature.");
		}

		else
			rgCorrectDigest = rgThisDigest;

		boolean bSignatureVerifies = false;

		SignedContent signedContent = new SignedContent();

		signedContent.decode(rgBytesDecrypted);

		byte[]rgHashDecrypted = signedContent.content.value;

		if (bytesEqual(rgCorrectDigest, rgHashDecrypted))
			bSignatureVerifies = true;

		if (!bSignatureVerifies)
			throw new RSBException("rsb:verify", "Signature is not valid!");

		return rgSignatureBytes;
	}

	// SignerInfo's fields (Asn1Value) to and from the BaseSerializer fields, through their DER.
	static byte[] toDer(Asn1Value value)
	{
		// DER bridges the two ASN.1 models. toDer encodes an Asn1Value, and each fromDer overload
		// encodes one side, decodes it into the supplied target and returns that target for
		// chaining. The overload is chosen by static argument types.
		ByteWriter w = new ByteWriter();
		value.encode(w);
		return w.toByteArray();
	}

	static <T extends BaseSerializer> T fromDer(Asn1Value value, T field)
	{
		field.decode(toDer(value));
		return field;
	}

	static <T extends Asn1Value> T fromDer(BaseSerializer field, T value)
	{
		value.decode(field.encode(), 0);
		return value;
	}

	public static byte[] createSignatureUnsupported(byte[] rgContent) throws RSBException
	{
		// Always throws; the content is not examined.
		throw new RSBException("rsb:signatureGeneration", "Unable to compute hash. The type of signature requested cannot be created by this version of Quillon.");
	}
	
	public static void verifyScriptSignature(byte[] sigBytes, byte[]script) throws RSBException
	{
		byte[]	t = new byte[16];
		
		// A 16-byte key buffer is filled by LicenseManager.GET_DTKEY and an HMAC of the script is
		// computed with it. t is then reused to hold the MAC.
		LicenseManager.GET_DTKEY(t);
		
		try
		{
			HmacEngine  hmac = new HmacEngine(t);
			
			hmac.init();
			
		   t = hmac.compute(script);
		   
			// The mismatch is thrown inside the try, so it and any HMAC failure surface as one
			// "rsb:signatureVerifcation" RSBException, with the cause's message appended.
			if (!bytesEqual(t, sigBytes))
				throw new Exception("The script has been tampered with.");
		}
		catch(Exception e)
		{
			throw new RSBException("rsb:signatureVerifcation", "Quillon cannot execute this script. The signature in the script could not be verified." + CodedException.messageOf(e));
		}		
	}
	
	// Create a signature for a binary block of code.
	public static byte[]createSignature(byte[]signature, ScriptCertificate signingId, byte[]lastUpdate) throws RSBException
	{
		try
		{
			// signature is a precomputed digest, signed directly or placed in the digest
			// attribute. For verifySignature to accept the block, it must equal sha1Digest of the
			// content later passed there.
			byte[] attrSignature = null;
			Certificate2 certBlock = new Certificate2();
			try
			{
				// A certificate that fails to decode becomes an "rsb:sign" error.
				certBlock.decode(signingId.getCertificate());
			}
			catch (Exception e)
			{
				throw new RSBException("rsb:sign", "Unable to parse certificate.");
			}

			IdentifierSerializer algHash = new IdentifierSerializer();

			algHash.algorithm.value = "1.3.14.3.2.26";

			SignerInfo signerInf = new SignerInfo();

			// add authenticated attributes and sign their digest instead of the content
			if(lastUpdate  != null && lastUpdate.length != 0)
			{
			    signerInf.authenticatedAttributes.setPresent(true);
			    HeaderBodyCodec contentType = new HeaderBodyCodec();
				contentType.headerCodec.value = "1.2.840.113549.1.9.3";
				ObjectId ContentType = new ObjectId();
				ContentType.value = "1.2.840.113549.1.7.1";
				contentType.bodyCodec.add(ContentType);
				signerInf.authenticatedAttributes.addChild(fromDer(contentType, new SequenceCodec()));

			    HeaderBodyCodec authenticatedAttribute2 = new HeaderBodyCodec();
			    authenticatedAttribute2.headerCodec.value = "0.9.2342.19200300.100.1.1";
			    OctetString Value2 = new OctetString(lastUpdate);
			    authenticatedAttribute2.bodyCodec.add(Value2);
			    signerInf.authenticatedAttributes.addChild(fromDer(authenticatedAttribute2, new SequenceCodec()));

			    HeaderBodyCodec authenticatedAttribute3 = new HeaderBodyCodec();
			    authenticatedAttribute3.headerCodec.value = "1.2.840.113549.1.9.4";
			    OctetString Values3 = new OctetString();
			    Values3.value = signature;
			    authenticatedAttribute3.bodyCodec.add(Values3);
			    signerInf.authenticatedAttributes.addChild(fromDer(authenticatedAttribute3, new SequenceCodec()));

			    byte[] rgAuthenticatedAttributesBytes = toDer(signerInf.authenticatedAttributes);

			    // This is the same SET re-tag as in verifySignature (49 is 0x31). The SHA-1 of the
			    // re-tagged attributes becomes the value that is signed.
			    rgAuthenticatedAttributesBytes[0] = 49; // SET tag

			    attrSignature = sha1Digest(rgAuthenticatedAttributesBytes);
			}

			// The algorithm and the value are wrapped in SignedContent, encoded and processed with
			// the private key. verifySignature decodes the same structure after applying the
			// public key.
			SignedContent scBlock = new SignedContent();
			scBlock.digestAlgorithm.algorithm = algHash.algorithm;
			if(lastUpdate  != null && lastUpdate.length != 0)
				scBlock.content.value = attrSignature;
			else
				scBlock.content.value = signature;

			byte[]rgSignatureBytes = RsaEngine.process(scBlock.encode(), signingId.getPrivateKey(), signingId.getKeyAlgorithm(), true);

			// create signer info block
			signerInf.version.value = 1;
			// Issuer, serial and the two algorithm identifiers are copied by round-tripping
			// through DER into DefaultTag values.
			signerInf.issuerAndSerial.first = fromDer(certBlock.tbsCertificate.issuer, new DefaultTag());
			signerInf.issuerAndSerial.second = fromDer(certBlock.tbsCertificate.serial, new DefaultTag());
			signerInf.digestAlgorithm = fromDer(algHash, new DefaultTag());
			IdentifierSerializer algRsa = new IdentifierSerializer();
			algRsa.algorithm.value = "1.2.840.113549.1.1.1";
			signerInf.encryptionAlgorithm = fromDer(algRsa, new DefaultTag());
			signerInf.encryptedDigest = fromDer(new OctetString(rgSignatureBytes), new DefaultTag());

			SignedData sdBlock = new SignedData();

			sdBlock.version.value = 1;
			sdBlock.digestAlgorithms.add(algHash);
			sdBlock.contentInfo.contentType.value = "1.2.840.113549.1.7.1";
			// The signed bytes are not embedded, so verifySignature must receive them separately
			// as rgContent.
			sdBlock.contentInfo.content.value = new NullValue(); // NULL, not omitted
			sdBlock.contentInfo.content.setConstructed(false);
			sdBlock.certificates.setConstructed(false);
			sdBlock.signerInfos.add(signerInf);

			ContentInfo Block = new ContentInfo();
			Block.contentType.value = "1.2.840.113549.1.7.2";
			Block.content.value = sdBlock;

			return Block.encode();

		}
		catch (Exception e)
		{
			// CodedException instances pass through unchanged; anything else is wrapped as
			// "rsb:sign".
			if (e instanceof CodedException)
				throw (CodedException)e;
			else
				throw new RSBException("rsb:sign", "Unable to prepare signature: " + CodedException.messageOf(e));
		}		
	}

	public static byte[]sha1OfString(String text) throws RSBException
	{
		// The text becomes bytes through Base64.toBytes before hashing. A missing SHA-1 provider
		// becomes an "rsbSignScript" error, and the result is the 20-byte digest.
		MessageDigest hasher = null;

		byte[]bInput = Base64.toBytes(text);

		try
		{
			hasher = MessageDigest.getInstance("SHA1");
		}
		catch (Exception excHash)
		{
			throw new RSBException("rsbSignScript", "Could not compute hash.");
		}

		return hasher.digest(bInput);
	}

	public static byte[]sha1Digest(byte[]bInput) throws RSBException
	{
		MessageDigest hasher = null;

		try
		{
			hasher = MessageDigest.getInstance("SHA1");
		}
		catch (Exception excHash)
		{
			throw new RSBException("rsbSignScript", "Could not compute hash.");
		}

		return hasher.digest(bInput);
	}

	// Reads the contents of a file into a string and returns the result.
	public static String readFileText(RSBContext Context, String fileName, boolean bestGuess) throws RSBException
	{
		InputStream r = null;
		String sTemp = "";

		try
		{
			RequestContext host = null;
			// A non-null Context must be a ConnectorContext or the cast throws; with null, the
			// file service gets no host.
			if (Context != null)
				host = ((ConnectorContext)Context).getHost();

			r = new DefaultFileService(host).open(fileName, "r", false);

			// The file is read in 10240-byte blocks, and each block is converted alone. bestGuess
			// uses Base64.toText; otherwise ISO-8859-1 maps each byte to one char, so blocks join
			// without loss.
			byte[]rgBlockBytes = new byte[10240];

			int cbBytesRead = 0;
			String sBlock = null;

			while ((cbBytesRead = r.read(rgBlockBytes, 0, rgBlockBytes.length)) > 0)
			{
				if (bestGuess)
					sBlock = Base64.toText(rgBlockBytes, 0, cbBytesRead);

				else
					sBlock = StringUtils.bytesToString(rgBlockBytes, 0, cbBytesRead, "ISO-8859-1");

				sTemp += sBlock;
			}
		}
		catch (IOException e)
		{
			// Read failures are wrapped with the file name; the finally block closes the stream
			// and ignores close errors.
			throw new RSBException("CRSBUtils", "Could not read the file " + fileName + ". " + CodedException.messageOf(e));
		}
		finally
		{
			try
			{
				if (r != null)
					r.close();
			}
			catch (Exception e)
			{
			}
		}

		return sTemp;
	}

	public static String readFileText(RSBContext Context, String fileName) throws RSBException
	{
		return readFileText(Context, fileName, false);
	}

	// Returns a cache key for the item specified.
	//
	static String hashedCacheKey(RequestContext host, String fileName, String cacheKey)
	{
		// The file name and key are joined and hashed with MD5 over the default byte encoding,
		// then given to hexDigest8. Without MD5 the raw bytes are used, so the key stays
		// deterministic.
		String key = fileName + cacheKey;
		byte[]keyBytes = null;

		try
		{
			keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes());
		}
		catch (NoSuchAlgorithmException excCrypto)
		{
		}

		if (keyBytes == null)
			keyBytes = key.getBytes();

		return hexDigest8(keyBytes);
	}

	static String cacheKey(RequestContext host, String  fileName)
	{
		String key = "";
		// The host must provide "file.service". Its last-modified value is appended so the key
		// changes when the file does; if that call throws, only the file name counts.
		RSBFileService fsService=(RSBFileService)host.getObject("file.service");
		try
		{
			key += fsService.getLastModified(fileName);
		}
		catch (Exception e)
		{
		}

		return hashedCacheKey(host, fileName, key);
	}

	// Returns the extension from a file path.
	//
	public static String getFileExtension(String filePath)
	{
		// Returns the text after the last dot, so "a/b.tar.gz" gives "gz". A dot at index 0, as in
		// ".rst", or no dot at all gives null.
		int extPos = filePath.lastIndexOf('.');

		if (extPos > 0)
			return filePath.substring(extPos + 1);

		return null;
	}

	// Strips off the directory from the filePath specified.
	public static String getFileName(String filepath)
	{
		ServiceContext ctx = ContextHolder.current();
		// '~' is expanded only when a service context exists; getName then keeps the last segment.
		if (ctx != null && filepath.startsWith("~"))
			filepath = ctx.expandPath(filepath);  
	
		File f = new File(filepath);
		return f.getName();
	}

	public static String canonicalPath(String path)
	{
		File f = new File(path);

		try
		{
			return f.getCanonicalPath();
		}
		catch (IOException eFile)
		{
			// Falls back to the absolute path, which resolves neither links nor "..".
			return f.getAbsolutePath();
		}
	}

	static int parseIntSafe(String intString)
	{
		int result = 0;

		try
		{
			// Any failure, including null or out-of-range text, gives 0, which looks the same as a
			// parsed "0".
			result = Integer.parseInt(intString);
		}
		catch (Exception e)
		{
		}
		;

		return result;
	}

	public static String replaceExtension(String fileName, String newExtension)
	{
		String newFileName = null;
		String oldFileName = getFileName(fileName);

		// Only names ending in lowercase ".rsb" are handled, and the directory is dropped:
		// "/x/page.rsb" with "rsd" gives "page.rsd". Anything else gives null.
		if (oldFileName != null && oldFileName.endsWith(".rsb"))
			newFileName = oldFileName.substring(0, oldFileName.length() - 4) + "." + newExtension;

		return newFileName;
	}

	// Returns the topmost ancestor of the specified path, or an empty string if it has no parent.
	public static String rootOfPath(String filePath)
	{
		File f = new File(filePath);
		String rootPath = "";

		if (f.getParentFile() != null)
		{
			// Climbs to the top ancestor: "a/b/c" gives "a" and "/a/b" gives "/".
			while (f.getParentFile() != null)
				f = f.getParentFile();

			rootPath = f.getPath();
		}

		return rootPath;
	}

	public static String stackTraceToString(Throwable e)
	{
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter, true);

		e.printStackTrace(pWriter);
		pWriter.flush();
		sWriter.flush();

		return sWriter.toString();
	}

	// Returns url without the query portion.
	public static String stripQuery(String url)
	{
		// Cuts at the first '?'; a '#' before it is kept.
		int pos = url.indexOf("?");
		if(pos != -1)
			return url.substring(0, pos);
		else
			return url;
	}

	/**
	 * Thin wrappers over the project's Base64 class. Mode 8 is used here and in hexDigest8, which
	 * builds cache keys; the remaining wrappers use mode 1.
	 */
	static String hexEncodeString8(String text)
	{
		return Base64.encode(8, text);
	}

	static String hexDigest8(byte[]rgBytes)
	{
		return Base64.toText(Base64.encode(8, rgBytes));
	}

	static String encodeString1(String text)
	{
		return Base64.encode(1, text);
	}

	static String decodeString1(String text)
	{
		return Base64.decodeText(1, text);
	}

	public static String hexDigest1(byte[]rgBytes) throws RSBException
	{
		return Base64.toText(Base64.encode(1, rgBytes));
	}

	public static byte[]decodeBytes1(byte[]rgBytes)
	{
		return Base64.decode(1, rgBytes);
	}

	public static String padLeft(int value, int size)
	{
		// Zero-pads on the left: padLeft(7, 2) gives "07", and 123 with size 2 stays "123".
		String numString = "" + value;
		if (numString.length() >= size)
			return numString;

		String suffix = "";

		for (int i = 0; i < size - numString.length(); i++)
			suffix += "0";

		return suffix + numString;
	}

	/*
	 * Alphanumeric names, lowercase only; returns null for any other character.
	 */
	public static String toLowerAlphanumeric(String Name)
	{
		// ASCII letters are lowercased by adding 32 and digits are kept. Any other character,
		// including non-ASCII letters, makes the result null. "Ab1" gives "ab1", "a-b" gives null
		// and "" gives "".
		if (Name == null)
			return null;

		String ProperName = "";

		for (int i = 0; i < Name.length(); i++)
		{
			char nextChar = Name.charAt(i);

			if (nextChar >= 'A' && nextChar <= 'Z')
				ProperName += (char)(nextChar + 32);

			else if ((nextChar >= 'a' && nextChar <= 'z') || (nextChar >= '0' && nextChar <= '9'))
				ProperName += nextChar;

			else
				return null;
		}

		return ProperName;
	}

	/*
	 * convert a name into lowercase, alphanumeric and/or underscore.
	 */
	public static String sanitizeName(String Name)
	{
		// Never fails: an invalid first character becomes 'a' and later ones '_'. "#id" gives
		// "aid" and "My Name" gives "my_name"; a leading digit is allowed.
		if (Name == null)
			return null;

		String ProperName = "";

		for (int i = 0; i < Name.length(); i++)
		{
			char nextChar = Name.charAt(i);

			if (nextChar >= 'A' && nextChar <= 'Z')
				ProperName += (char)(nextChar + 32);

			else if ((nextChar >= 'a' && nextChar <= 'z') || (nextChar >= '0' && nextChar <= '9'))
				ProperName += nextChar;

			else {
				if(i == 0)	
					ProperName += 'a';
				else
					ProperName += '_';
			}
		}

		return ProperName;
	}

	static boolean isInteger(String valueString)
	{
		boolean result = false;

		try
		{
			// True only if Integer.parseInt accepts the text, so values outside the int range give
			// false.
			Integer.parseInt(valueString);
			result = true;
		}
		catch (Exception e)
		{
		}
		;

		return result;
	}

	static boolean isNotEmpty(String str)
	{
		if (str == null || str.equals(""))
			return false;

		return true;
	}

	static ColumnInfo parseItemName(String itemName)
	{
		return parseItemNameWithCase(itemName, false);
	}

	static ColumnInfo parseItemNameWithCase(String itemName, boolean isCaseSensitive)
	{
		return parseItemSpec(itemName, isCaseSensitive);
	}

	static ColumnInfo parseItemSpec(String itemName, boolean isCaseSensitive)
	{
		// Parses [@][prefix:]name[#index] and returns null on any syntax error. Trace for
		// "ns:Name#2", case-insensitive: ':' makes "ns" the prefix, "Name" is read as "name", '#'
		// stores it and switches to FRAGMENT, and '2' is the index. fullName is "ns:name#2".
		StringBuffer namePart = new StringBuffer(32);
		ColumnInfo info = new ColumnInfo();
		int state = STATE_NAME;

		if (itemName == null || itemName.equals(""))
			return null;

		for (int i = 0; i < itemName.length(); i++)
		{
			char ch = itemName.charAt(i);

			if (ch >= 'a' && ch <= 'z' || ch == '_' || ch == '-' || ch == '@')
			{
				// Only an '@' at index 0 enters STATE_AT; later '@' characters belong to the name.
				if (i == 0 && ch == '@')
				{
					state = STATE_AT;
					info.atPrefix = true;
					continue;
				}

				else
				{
					if (state == STATE_FRAGMENT)
						return null;

					else
						namePart.append(ch);
				}
			}

			else if (ch >= 'A' && ch <= 'Z')
			{
				if (state == STATE_FRAGMENT)
					return null;

				else
				{
					// In STATE_AT uppercase is kept as written; the text is normalised later when
					// it is re-parsed.
					if (state != STATE_AT)
						namePart.append(isCaseSensitive ? ch : (char)(ch + 32));

					else
						namePart.append(ch);
				}
			}

			else if (ch >= '0' && ch <= '9')
				namePart.append(ch);

			else if (ch == ':')
			{
				// A second ':', or a ':' after '#', is rejected. An empty prefix, as in ":x",
				// leaves prefix null.
				if (state != STATE_NAME && state != STATE_AT)
					return null;

				info.prefix = namePart.length() > 0 ? namePart.toString() : null;
				namePart.setLength(0);
				state = STATE_PREFIX;
			}

			else if (ch == '#')
			{
				// '#' must follow a non-empty name, may appear only once and cannot follow a
				// wildcard. In STATE_AT it is kept literally.
				if (state == STATE_AT)
					namePart.append(ch);

				else if (namePart.length() == 0)
					return null;
				else if (state == STATE_FRAGMENT)
					return null;
				else if (info.wildcard)
					return null;

				else
				{
					info.name = namePart.toString();
					info.indexed = true;
					namePart = new StringBuffer();
					state = STATE_FRAGMENT;
				}
			}

			else if (ch == '*')
			{
				if (state == STATE_FRAGMENT)
					return null;
				if (state == STATE_AT)
					namePart.append(ch);
				else
				{
					// '*' marks a wildcard and stays in the name, so "col*" gives name "col*".
					info.wildcard = true;
					namePart.append(ch);
				}
			}

			else
			{
				// Spaces, dots and other punctuation are rejected except in STATE_AT.
				if (state != STATE_AT)
					return null;
				else
					namePart.append(ch);
			}
		}

		if (namePart.length() > 0)
		{
			if (state == STATE_AT)
			{
				// The text after a leading '@' is re-parsed case-insensitively, and its name gets
				// '@' back, so "@Ab" gives "@ab". A failed re-parse rejects the whole name.
				ColumnInfo atValue = parseItemName(namePart.toString());

				if (atValue == null)
					return null;

				info.name = '@' + atValue.name;
			}

			else if (state == STATE_FRAGMENT)
			{
				// The index must parse as a non-zero int, so "x#0" and "x#99999999999" give null.
				// "x#" alone keeps name "x", with indexed set and no index text.
				info.indexText = namePart.toString();

				try
				{
					info.index = Integer.parseInt(info.indexText);
					if (info.index == 0)
						return null;
				}
				catch (Exception e)
				{
					return null;
				}
			}

			else
				info.name = namePart.toString();
		}

		// A parse that ends without a name, such as "ns:" or a lone "@", is rejected. Otherwise
		// fullName rebuilds prefix, name and index in canonical form.
		if (info.name != null)
		{
			info.fullName = info.prefix == null ? "" : info.prefix + ":";

			info.fullName += info.name;

			info.fullName += info.indexText == null ? "" : "#" + info.indexText;
		}
		else
			return null;	
		
		return info;
	}

	static String normalizeItemName(String itemName) throws RSBException
	{
		// Stricter than parseItemSpec: only letters, digits and '_' are allowed, and uppercase is
		// lowercased, so "My_Col1" gives "my_col1". Null, empty or any other character throws
		// "rsb:name_check".
		StringBuffer realName = new StringBuffer();

		if (itemName == null || itemName.equals(""))
			throw new RSBException("rsb:name_check", "The item name was null or empty.");

		for (int i = 0; i < itemName.length(); i++)
		{
			char ch = itemName.charAt(i);

			if (ch >= 'A' && ch <= 'Z')
				realName.append((char)(ch + 32));

			else
				if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9'))
					realName.append(ch);

				else
					if (ch == '_')
						realName.append(ch);

					else
						throw new RSBException("rsb:name_check", "The item name '" + itemName + "' is not a valid Quillon item name.");
		}

		return realName.toString();
	}

	public static Vector listMatchingFiles(String filePath, String pattern)
	{
		Vector matchingFiles = new Vector();

		File f = new File(filePath);
		// File.list returns bare names in no guaranteed order. It returns null for a missing path
		// or a non-directory, which leaves the result empty.
		String[]fileList = f.list();

		if (fileList != null)
		{

			for (int i = 0; i < fileList.length; i++)
			{
				String nextFile = fileList[i];

				if (WildcardMatcher.matches(nextFile, pattern))
					matchingFiles.add(nextFile);
			}
		}

		return matchingFiles;
	}

	// Turns a path into an absolute path.
	public static String resolvePath(RequestContext host, String filePath)
	{
		String result = filePath;

		do
		{
			// Null or empty input becomes "".
			if (result == null || result.length() <= 0)
			{
				result = "";
				break;
			}

			// A '~' path is expanded by the service context when one exists. Otherwise, with a
			// host, resolveFileInContext maps it onto the host's root path rather than the current
			// folder.
			if (result.charAt(0) == '~')
			{
				ServiceContext ctx = ContextHolder.current();
				if (ctx != null)
					result = ctx.expandPath(result);  
				else if (host != null)
					result = RsbUtils.resolveFileInContext(host, (String)host.folderStack.peek(), result);
			}
			else if (host != null && !filePath.startsWith("http://") && !filePath.startsWith("https://"))
			{
				result = RsbUtils.resolveFileInContext(host, (String)host.folderStack.peek(), result);
			}
		}
		while (false);

		return result;
	}

	public static String removeTilde(String filePath)
	{
		// Removes the first occurrence of the home directory without putting '~' back: with home
		// "/srv/home", "/srv/home/a.rsb" gives "/a.rsb". Empty input gives "", an empty home
		// leaves the path as is, and null throws.
		String filePathWithoutTilde="";
		ServiceContext ctx = ContextHolder.current();
		do
		{
			if (filePath.length() > 0)
			{
				String homeDirPath = "";
				if(ctx != null)
					homeDirPath = ctx.expandPath("~");
				else
					homeDirPath = RsbSession.getHomeDirectory();
				if(homeDirPath.length() > 0)
				{
					int idxHomeDir = filePath.indexOf(homeDirPath);
					if(idxHomeDir != -1)
						filePathWithoutTilde = filePath.substring(0, idxHomeDir) + filePath.substring(idxHomeDir + homeDirPath.length());
					else
						filePathWithoutTilde = filePath;

				}
				else
					filePathWithoutTilde = filePath;	
			}
			
		} while (false);

		return filePathWithoutTilde;
	}
	
	// Helper function to combine two paths.
	public static String resolveFile(String rootPath, String relativePath)
	{
		return resolveFileInContext(null, rootPath, relativePath);
	}

	// Helper function to combine two paths.
	public static String resolveFileInContext(RequestContext host, String parentPath, String filePath)
	{
		// Null passes through; an empty filePath throws at charAt(0).
		String result = filePath;
		if (result == null)
			return null;

		do
		{
			String queryString = "";
			int queryPos = -1;
			if (result.charAt(0) == '~')
			{
				ServiceContext ctx = ContextHolder.current();
				if (ctx != null)
				{
					// With a service context, the query string is split off and reattached after
					// expansion.
					if ((queryPos = result.indexOf("?")) != -1)
					{
						queryString = result.substring(queryPos);
						result = result.substring(0, queryPos);
					}
					
					String replacedPath = ctx.expandPath(result);
					result = replacedPath + queryString;
					break;
				}
				else if (host != null && filePath.length() > 1)
				{
					// Without a context but with a host, every "~/" is removed and the rest
					// resolves against the host's root path. A lone "~" falls through to the
					// relative case.
					result = RsbUtils.resolveFileInContext(host, host.state.rootPath, filePath.replaceAll("~/", ""));
					break;
				}

			}

			File f = new File(filePath);

			if (isEmpty(parentPath) || f.isAbsolute())
				break;

			File BaseFile = new File(parentPath);

			// A parent that names an existing file is replaced by its folder, so a page path can
			// serve as the base.
			if (BaseFile.isFile())
				BaseFile = BaseFile.getParentFile();

			// getAbsolutePath does not normalise, so parent "/app/p/index.rsb" with "../x.rsb"
			// gives "/app/p/../x.rsb". Any query text stays in the path.
			result = new File(BaseFile, filePath).getAbsolutePath();
		}
		while (false);

		return result;
	}

	// Converts a filename path into a forward slash version.
	public static String toForwardSlashes(String filename)
	{
		return filename.replaceAll("\\\\", "/");
	}

	// Declares input namespaces used in a given method call.
	public static String declareNamespaces(PropertyBag params, Hashtable namespaceTable, boolean addData)
	{
		// namespaceTable is updated in place, so across calls each prefix is declared once. The
		// returned string holds only new declarations, each with a leading space.
		String namespaceSection = "";
		NamespaceInfo Info = new NamespaceInfo();
		Vector Keys = params.matchKeys(null, false);

		for (int i = 0; i < Keys.size(); i++)
		{
			int splitPos = 0;
			String colName = (String)Keys.elementAt(i);

			if ((splitPos = colName.indexOf(":")) != -1)
			{
				String namespace = colName.substring(0, splitPos);

				// The "rss" prefix is never declared here.
				if (namespace.equals("rss"))
					continue;

				if (namespaceTable.get(namespace) != null)
					continue;

				String nsUrl = "";

				// With addData, every prefix is bound to the fixed data-services URI. Otherwise
				// the bag's own URI is used, and a prefix without one gets the anonymous URI.
				if (addData)
					nsUrl = "http://schemas.microsoft.com/ado/2007/08/dataservices";

				else
					nsUrl = params.getNamespaceUri(namespace);

				if (nsUrl != null)
				{
					Info.addNamespace(namespace, nsUrl);
					namespaceTable.put(namespace, Info.declaration);
					namespaceSection += " " + Info.declaration;
				}

				else
				{
					namespaceTable.put(namespace, "xmlns:" + namespace + "=\"" + "http://www.belvomex.com/ns?RsbOps/v2/anonymous/" + "\"");
					namespaceSection += " xmlns:" + namespace + "=\"" + "http://www.belvomex.com/ns?RsbOps/v2/anonymous/" + "\"";
				}
			}

			else
			{
				// Keys without a prefix cause prefix "x" to be declared once per table with the
				// anonymous URI.
				if (namespaceTable.get("x") == null)
				{
					namespaceTable.put("x", "xmlns:x=\"http://www.belvomex.com/ns?RsbOps/v2/anonymous/\"");
					namespaceSection += " xmlns:x=\"http://www.belvomex.com/ns?RsbOps/v2/anonymous/\"";
				}
			}
		}

		return namespaceSection;
	}

	public static Vector splitTokens(String targetString, String characters)
	{
		// Splits on any of the given characters, by default space, comma and tab. Runs of
		// separators yield no empty tokens and tokens are trimmed, so "a, b,,c" gives [a, b, c].
		int i = 0;
		String partialToken = "";
		Vector result;
		char chCurrent;
		boolean isPartOfToken;

		if (characters == null)
			characters = " ,\t";

		result = new Vector();

		for (i = 0; i < targetString.length(); i++)
		{
			chCurrent = targetString.charAt(i);
			isPartOfToken = true;

			for (int j = 0; j < characters.length(); j++)
				if (chCurrent == characters.charAt(j))
				{
					if (!partialToken.equals(""))
					{
						result.add(partialToken.trim());
						partialToken = "";
					}

					isPartOfToken = false;
					break;
				}

			if (isPartOfToken)
				partialToken += chCurrent;
		}

		if (!partialToken.equals(""))
			result.add(partialToken.trim());

		return result;
	}

	static void setContentTypeHeader(RequestContext host) throws RSBException
	{
		// Does nothing without an "_httpheaders" section, or when the state holds a cached result.
		if (host.getSection("_httpheaders") == null)
			return;

		if (host.state.cachedResult != null)
			return;

		String contentFormat = host.state.format;

		if (contentFormat != null)
		{
			// Only the JSON formats add a charset; "null" or an unknown format leaves the header
			// untouched.
			if (contentFormat.equals("rss"))
				host.getSection("_httpheaders").setHeader("Content-Type", "application/xml");

			else if (contentFormat.equals("json") || contentFormat.equals("odata_json") || contentFormat.equals("dsdefault_json"))
				host.getSection("_httpheaders").setHeader("Content-Type", "application/json" + ";charset=utf-8");

			else if (contentFormat.equals("jsonp"))
				host.getSection("_httpheaders").setHeader("Content-Type", "application/javascript");

			else if (contentFormat.equals("atom") || contentFormat.equals("odata"))
				host.getSection("_httpheaders").setHeader("Content-Type", "application/atom+xml");

			else if (contentFormat.equals("html") || contentFormat.equals("phone") || contentFormat.equals("phoneinfo"))
				host.getSection("_httpheaders").setHeader("Content-Type", "text/html");

			else if (contentFormat.equals("csv"))
				host.getSection("_httpheaders").setHeader("Content-Type", "application/vnd.ms-excel");

			else if (contentFormat.equals("tsv"))
				host.getSection("_httpheaders").setHeader("Content-Type", "text/tsv");

			else if (contentFormat.equals("infoxml") || contentFormat.equals("dsmetadata") || contentFormat.equals("dsdefault"))
				host.getSection("_httpheaders").setHeader("Content-Type", "application/xml");

			else if (contentFormat.equals("iqy"))
				host.getSection("_httpheaders").setHeader("Content-Type", "application/force-download");

			else if (contentFormat.equals("wsdl"))
				host.getSection("_httpheaders").setHeader("Content-Type", "text/xml");

			else if (contentFormat.equals("soap"))
				host.getSection("_httpheaders").setHeader("Content-Type", "text/xml");

			else if (contentFormat.equals("null"))
			{
			}
		}
	}

	// Takes an item containing params value to be URLencoded and mapped in the
	// order that they appear.
	static String encodeFormParams(PropertyBag source) throws RSBException
	{
		// Keys matching "*" are taken in order. Each value of a key becomes its own pair, with key
		// and value passed through encodeComponent.
		Vector Keys = source.matchKeys("*", true);
		String key;
		String val;

		StringBuffer result = new StringBuffer();

		for (int i = 0; i < Keys.size(); i++)
		{
			if (i != 0)
				result.append("&");

			key = (String)Keys.elementAt(i);

			Vector Values = source.findValues(key, true);

			String rawKey;
			for (int j = 0; j < Values.size(); j++)
			{
				if (j != 0)
					result.append("&");

				rawKey = key;
				rawKey = encodeComponent(rawKey);
				result.append(rawKey);
				val = encodeComponent((String)Values.elementAt(j));
				// An empty value is replaced by one unencoded space, so it is written as "key= ".
				if (val.equals(""))
						val = " ";
				if (!val.equals("")) {				 
					 result.append("=");
					 result.append(val);
				}
			}
		}

		return result.toString();
	}

	public static String encodeComponent(String text) throws RSBException
	{
		// Null and empty text return unchanged; other text goes through Base64 mode 3, which
		// decodeComponent reverses.
		if (text != null && text.length() > 0) 
			text = Base64.encode(3, text);
		return text;
	}

	public static String decodeComponent(String text) throws RSBException
	{
		if (text != null && text.length() > 0)
			text = Base64.decodeText(3, text);
		return text;
	}

	static String sanitizeFileName(String name)
	{
		int i = 0;
		int j = 0;
		char[]invalidSymbolsInFileName = { '"', '/', '*', '<', '>', '?', '\\', '|' };
		String result = "";

		if (name == null || name.equals(""))
			return result;
		int pos = name.indexOf("\\");
		if (pos != -1)
			name = name.substring(0, pos) + "." + name.substring(pos + 1);
		for (i = 0; i < name.length(); i++)
		{
			for (j = 0; j < invalidSymbolsInFileName.length; j++)
				if (name.charAt(i) == invalidSymbolsInFileName[j])
				{
					result += "_";
					break;
				}
			if (j == invalidSymbolsInFileName.length)
				result += name.charAt(i);
		}
		return result;
	}



/**
 * Function determines if the regular expression specified is found within an input String specified
 * 
 * Parameter	String searchString 	Description: regular expression
 * Parameter	String sourceString	Description: input string
 * Return value	Boolean
 */

public static boolean matchesRegex(String searchString, String sourceString) {

		// find accepts a match anywhere in sourceString. The pattern is compiled on each call, and
		// an invalid one throws PatternSyntaxException.
		boolean isMatched = false;
		Pattern regEx = Pattern.compile(searchString);
		Matcher matcher = regEx.matcher(sourceString);
		if(matcher.find())
			isMatched = true;
		return isMatched;
}

	/**
	 * Static and off by default; once set, writeDebugLog appends for every caller in the process.
	 */
	public static boolean debugEnabled = false;
	
	public static void writeDebugLog(String message) {
		
		if(debugEnabled) {
			OutputStream f = null;
			byte [] dbgMessage = Base64.toBytes(message + "\n");
		try
		    {
				// The file is opened in append mode on each call and closed in finally, and write
				// errors are ignored. "\debug.txt" is a relative path whose meaning depends on the
				// platform.
				f = new FileOutputStream("\\debug.txt", true);		
			    f.write(dbgMessage, 0, dbgMessage.length);
		    }
		    catch (Exception e)
		    {
		    }
		    finally
		    {
		    	try {
		    		if(f != null)
		    			f.close();
		    	}catch(Exception ex)
		    	{
		    	}
		    }
		}
		}
	
	/**
	 * Static collections shared by every user of the class. Each call is synchronised, but a
	 * sequence of calls is not.
	 */
	static Hashtable sharedTable = new Hashtable();

	static Vector sharedList = new Vector();

	public static String stripPrefix(String ifName)
	{
		int prefixPos;

		String keyName = ifName;
		// Drops everything through the first ':', so "ns:a:b" gives "a:b".
		if((prefixPos = keyName.indexOf(":")) > -1)
		{
			keyName = ifName.substring(prefixPos + 1);
		}
		return keyName;
	}

	/**
	 * Reads between the last '(' and the last ')'. It returns false and leaves Header untouched
	 * for null input, missing parentheses or an empty "()".
	 */
	public static boolean parseFunctionArgs(String TPath, PropertyBag Header)
	{
		String[]ArgList;
		String argPart = null;
		boolean bArgs = true;

		if(TPath == null)
		{
			bArgs = false;
			return bArgs; 
		}

		int oStart = TPath.lastIndexOf("(");
		int oEnd = TPath.lastIndexOf(")");

		if(oStart == -1 || oEnd == -1 || oEnd <= oStart + 1)
		{
			bArgs = false; //Do nothing.
			return bArgs;
		}

		argPart = TPath.substring(oStart + 1, oEnd);

		int i;
		int equalPos;

		// drop single quotes
		if(argPart.indexOf('\'') != -1)
		{
			// All single quotes are removed before splitting, so quoted commas still split:
			// "f('a,b')" yields two bare arguments.
			String[] tmpStrs = argPart.split("'");
			argPart = "";
			for(int n = 0; n < tmpStrs.length; n++)
				argPart += tmpStrs[n];
		}
		ArgList = null;
		if(argPart.indexOf(',') > -1)
		{   
			ArgList = argPart.split(",");
		}
		else
		{
			ArgList = new String[1];
			ArgList[0] = argPart;
		}

		String key;
		String val;
		for(i = 0; i < ArgList.length; i++)
		{
			// Each argument splits at its first '=', without trimming: "get(id='5',x)" sets "id"
			// to "5" and "_defaultVALUE" to "x".
			equalPos= ArgList[i].indexOf("=");
			if(equalPos != -1)
			{
				key = ArgList[i].substring(0,equalPos);
				val = ArgList[i].substring(equalPos + 1);
				Header.setSingleValue(key, val);
			}
			else
			{
				Header.setSingleValue("_defaultVALUE", ArgList[i]);
			}	
		}
		return bArgs;
	}

	public static void setOutputsForFile(String path, RSBContext context, boolean needSchema)
	{   
		boolean phoneFlag = false;
		String serverUrl = "";
		// context must be a ConnectorContext. Any failure while loading or setting outputs skips
		// pushItem silently.
		RequestContext host = ((ConnectorContext)context).getHost();
		try
		{
			String format = host.state.format;
			boolean isNotEmpty = !isEmpty(format);
			if(isNotEmpty)
			{
				// The phone flag comes from the "phone" format or a mobile user agent, and it
				// switches info links to "phoneinfo".
				phoneFlag = format.equals("phone");				
			}
			if(!phoneFlag)
			{
				String useragent = host.getRequestBag().getValue("data:useragent");
				phoneFlag = isMobileUserAgent(useragent);					
			}
		}
		catch(Exception e)
		{
		}
		
		String rootPath = host.state.rootPath;
		serverUrl = getServerUrlWithPath();		
		// A trailing '/' is dropped so the "/" joined below is not doubled.
		if(serverUrl.endsWith("/"))
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1); 
		
		try
		{
			File rsbFile = new File(path);
			ScriptHandler script = new ScriptHandler(path);
			script.loadFile();

			// get the operation declared by the loaded script
			Operation scriptNode = script.scriptNode.getOperation();

			if(scriptNode != null)
			{
				String requestUrl;
				boolean urlTemplate = false;
				// Any parameter ending in '*' or '#', or any optional one, makes rss:link point at
				// the info page.
				for(int i = 0; i < scriptNode.params.size(); i++)
				{
					ParamInfo param = (ParamInfo)scriptNode.params.elementAt(i);
					String pNames = param.name;
					if(pNames.endsWith("*") || pNames.endsWith("#") || !param.required)
					{
						urlTemplate = true;
						break;
					}
				}
				
				// The operation's own path is used when it has a root path. Otherwise the part of
				// path after rootPath, with backslashes turned to '/', is appended to the server
				// URL: root "C:\site\" and "C:\site\a\b.rsb" give server URL plus "/a/b.rsb".
				if(!isEmpty(scriptNode.rootPath))
					requestUrl = scriptNode.path;
				else if(path.toLowerCase().indexOf(rootPath.toLowerCase()) != -1)
				{
					requestUrl =serverUrl + "/" + path.substring(rootPath.length()).replace('\\', '/'); 
				}
				else
					requestUrl = "";
					
				context.setOutput("title", scriptNode.title);
				context.setOutput("rss:title", scriptNode.title);
				context.setOutput("description", scriptNode.getDescription());
				context.setOutput("methods",scriptNode.methods);
				context.setOutput("properties", scriptNode.properties);

				if(needSchema)
					context.setOutput("infoxml", scriptNode.getInfoXml());
				
				context.setOutput("url", requestUrl);
				// A missing file has lastModified 0, which formats as "1970-01-01T00:00:00Z".
				context.setOutput("mdate", "" + formatTimestamp(rsbFile.lastModified()));
				context.setOutput("infourl", requestUrl + "?@" + (phoneFlag ? "phoneinfo" : "infoxml"));
				context.setOutput("filename", getFileName(path));
																
				// rss:title is overwritten with the title, or with the file name when the title is
				// empty.
				if(!scriptNode.title.equals(""))
					context.setOutput("rss:title", scriptNode.title);
				else
					context.setOutput("rss:title", rsbFile.getName());

				if(urlTemplate)
					context.setOutput("rss:link",requestUrl+ "?@" + (phoneFlag ? "phoneinfo" : "infoxml"));
				else
					context.setOutput("rss:link",requestUrl);
				
				context.pushItem();
			}
		}
		catch(Exception e)
		{

		}
	}

	// Parse post data. Currently, only url-form-encoded and JSON is supported.
	// isJson is true if the data is JSON, false otherwise
	public static void parsePostData(RequestContext host, PropertyBag params, String content, boolean isJson)
	{
		// Null or empty content does nothing. Parse errors are logged as "InvalidPOSTData", and
		// mapping continues with whatever was parsed.
		if (content != null && !content.equals(""))
		{
			try
			{
				if(isJson)
				{
					JsonPostParser parser = new JsonPostParser();
					parser.parse(params, content);
				}
				else
				{
					FormPostParser parser = new FormPostParser();
					parser.parse(params, content);
				}
			}
			catch (RSBException e)
			{
				host.logger.error("InvalidPOSTData", e);
			}

			// Now, check the namespace of the parsed data and check if it points to
			// the OData namespace and set the values to the correct item
			try
			{		
				Enumeration iter = params.getNamespaces().keys();				
				while(iter.hasMoreElements())
				{
					String key = (String) iter.nextElement();		
					// For each prefix bound to the data-services URI, each "prefix:name" key moves
					// to "name" with all its values, so "d:Title" becomes "Title". Failures are
					// logged as "FailedToMapOdataProperties".
					if (params.getNamespaceUri(key).equals("http://schemas.microsoft.com/ado/2007/08/dataservices"))						
					{
						Vector Keys = params.findValues("*");
						for(int i = 0; i < Keys.size(); i++)
						{
							String name = (String)Keys.elementAt(i);
							if(name.startsWith(key + ":"))
							{
								Vector Values = params.findValues(name, false);
								String newName = name.substring(key.length() + 1);							
								// Now delete the namespace*
								params.removeAttribute(name);
								
								// Now, set it with the new name
								params.putValues(newName, Values);
							}							
						}						
					}
				}
			}
			catch (RSBException e)
			{
				host.logger.error("FailedToMapOdataProperties", e);
			}
		}
	}

	public static boolean matchesWildcard(String p, String v)
	{
		return WildcardMatcher.matches(p, v);
	}

	public static boolean matchesWildcardIgnoreCase(String p, String v)
	{
		// Lowercases both arguments before matching; null throws.
		return WildcardMatcher.matches(p.toLowerCase(), v.toLowerCase());
	}

	// Return true if running in Google App Engine.
	public static boolean isGoogleAppEngine()
	{
		boolean result = false;

		// True only when the App Engine runtime version property is set and non-empty.
		if (!isEmpty(System.getProperty("com.google.appengine.runtime.version")))
			result = true;
		
		return result;
	}

	// Throws an exception if an unsupported feature is found by using GAE. All
	// parameters
	// in the fixedNames array are not supported in GAE platform.
	public static void checkGaeUnsupported(RSBContext host, String[]dynamicNames) throws RSBException
	{
		// Fixed names are checked first, then dynamicNames in order. The first non-empty input
		// throws an RSBException with an empty code.
		String[]fixedNames = { "cachefile", "proxy_server", "proxy_user", "proxy_password", "proxy_port" };

		String value;

		for (int i = 0; i < fixedNames.length; i++)
		{
			value = host.getInput(fixedNames[i]);
			
			if (value != null && !value.equals(""))
				throw new RSBException("", fixedNames[i] + " doesn't support in GAE platform.");
		}
		
		if (dynamicNames != null)
			for (int i = 0; i < dynamicNames.length; i++) {
				value = host.getInput(dynamicNames[i]);
				
				if (value != null && !value.equals(""))
					throw new RSBException("", dynamicNames[i] + " doesn't support in GAE platform.");
			}

	}

	/**
	 * The first expression must match the whole agent, hence the ".*" at both ends. The second is
	 * applied only to the first six characters.
	 */
	private static final String mobileAgentRegex = ".*(android|avantgo|blackberry|blazer|compal|elaine|fennec|hiptop|iemobile|ip(hone|od|ad)|iris|kindle|lge |maemo|midp|mmp|opera m(ob|in)i|palm( os)?|phone|p(ixi|re)\\/|plucker|pocket|psp|symbian|treo|up\\.(browser|link)|vodafone|wap|windows (ce|phone)|xda|xiino).*";
	private static final String handsetPrefixRegex = "(htc|lg|mot|nokia|samsun|sonyer|zte).*";

	/**
	 * Both patterns are compiled case-insensitively on first use and reused afterwards.
	 */
	private static Pattern mobileAgentPattern = null;
	private static Pattern handsetPattern = null;

	/**
	 * Return whether the specified user-agent string is from a mobile device.
	 * 
	 * @param userAgent
	 *            the user-agent string
	 * @return Is this a mobile user agent
	 */
	public static boolean isMobileUserAgent(String userAgent)
	{
		if (isEmpty(userAgent))
			return false;

		if (mobileAgentPattern == null)
			mobileAgentPattern = Pattern.compile(mobileAgentRegex, Pattern.CASE_INSENSITIVE);

		if (mobileAgentPattern.matcher(userAgent).matches())
			return true;

		// Agents longer than six characters are also checked by prefix: "Nokia6300" gives
		// "Nokia6", which matches "nokia.*".
		if (userAgent.length() > 6)
		{
			if (handsetPattern == null)
				handsetPattern = Pattern.compile(handsetPrefixRegex, Pattern.CASE_INSENSITIVE);

			String prefix = userAgent.substring(0, 6);
			if (handsetPattern.matcher(prefix).matches())
				return true;
		}
		return false;
	}

	public static String encodeBytes(byte[] data)
	{
		// Fully qualified because Base64 in this class names the project's own codec.
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static String packageNameOf(String className)
	{
		// With no dot, Math.max turns -1 into 0 and the result is "". "a.b.C" gives "a.b".
		return className.substring(0, Math.max(0, className.lastIndexOf('.')));
	}

	public static String packageNameOf(Object obj)
	{
		Class clazz = obj.getClass();
		return clazz.getPackage().getName();
	}
}
