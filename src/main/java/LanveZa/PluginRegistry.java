package LanveZa;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import belvomex.dynamicscrm.RSBFeedFormatter;
import belvomex.dynamicscrm.RSBFormatter;
import belvomex.dynamicscrm.RSBItemFormatter;
import belvomex.dynamicscrm.RSBOperation;
import belvomex.dynamicscrm.rsbops.TypeEntry;

public class PluginRegistry {

	public static final String binDirKey = "bin_dir";

	public static final String rootDirKey = "root_dir";

	public static final String operationsKey = "BELVOMEX_OPERATIONS";

	public static final String formattersKey = "BELVOMEX_FORMATTERS";

	public static final String itemFormattersKey = "BELVOMEX_ITEM_FORMATTERS";

	public static final String feedFormattersKey = "BELVOMEX_FEED_FORMATTERS";

	public static final String connectorsKey = "BELVOMEX_CONNECTORS";

	/**
	 * Keys are lower-cased full and short class names, so most entries are stored twice.
	 * initFromContext may swap these tables for shared ones.
	 */
	private Hashtable operations = new Hashtable();

	private Hashtable formatters = new Hashtable();

	private Hashtable itemFormatters = new Hashtable();

	private Hashtable feedFormatters = new Hashtable();

	private Hashtable connectors = new Hashtable();

	/**
	 * Static, so it is shared by every registry. Keyed by absolute jar path; entries are never
	 * removed.
	 */
	private static final Hashtable loaders = new Hashtable();

	/**
	 * Shares the registry tables through the current context attributes: takes
	 * the stored tables if present, otherwise stores this registry's tables.
	 * 
	 * @param req
	 */
	public void initFromContext(RequestContext req) {
		ContextAttributes attrs = (ContextAttributes) ContextHolder.current();
		// Without context attributes nothing is shared, and this registry keeps its own tables.
		if (attrs != null) {
			// Only the operations key is checked; the other four tables are stored alongside it.
			// The first registry publishes its tables and later ones adopt them, dropping what
			// they scanned.
			if (attrs.getAttribute(operationsKey) != null) {
				this.operations = (Hashtable) attrs.getAttribute(operationsKey);
				this.formatters = (Hashtable) attrs.getAttribute(formattersKey);
				this.itemFormatters = (Hashtable) attrs.getAttribute(itemFormattersKey);
				this.feedFormatters = (Hashtable) attrs.getAttribute(feedFormattersKey);
				this.connectors = (Hashtable) attrs.getAttribute(connectorsKey);
			} else {
				RsbUtils.resolveFile(req.getApplication().rootDir, "WEB-INF");
				attrs.setAttribute(operationsKey, this.operations);
				attrs.setAttribute(formattersKey, this.formatters);
				attrs.setAttribute(itemFormattersKey, this.itemFormatters);
				attrs.setAttribute(feedFormattersKey, this.feedFormatters);
				attrs.setAttribute(connectorsKey, this.connectors);
			}
		}
	}

	public static String libraryPath(RequestContext req, String libraryName) {
		String webInfPath = RsbUtils.resolveFile(req.getApplication().rootDir, "WEB-INF");
		String libPath = RsbUtils.resolveFile(webInfPath, "lib");

		File libNativeDir = new File(libPath, libraryName);
		return libNativeDir.getAbsolutePath();
	}

	/**
	 * Returns the class entry for the given operation name.
	 */
	public synchronized TypeEntry getOperation(String name) {
		return (TypeEntry) operations.get(name);
	}

	/**
	 * Returns the class entry for the given formatter name.
	 */
	public synchronized TypeEntry getFormatter(String name) {
		return (TypeEntry) formatters.get(name);
	}

	/**
	 * Returns the class entry for the given item formatter name.
	 */
	public synchronized TypeEntry getItemFormatter(String name) {
		return (TypeEntry) itemFormatters.get(name);
	}

	/**
	 * Returns a feed formatter for the specified name.
	 * 
	 * @return A class entry.
	 */
	public synchronized TypeEntry getFeedFormatter(String name) {
		return (TypeEntry) feedFormatters.get(name);
	}

	/**
	 * Returns the connector for the given name.
	 */
	public synchronized ConnectorInfo getConnector(String name) {
		return (ConnectorInfo) connectors.get(name);
	}

	/**
	 * Returns the operations found by this scanner.
	 * 
	 * @return An array of class entries.
	 */
	public TypeEntry[] getOperations() {
		return toArray(operations);
	}

	/**
	 * Returns the formatters found by this scanner.
	 * 
	 * @return An array of class entries.
	 */
	public TypeEntry[] getFormatters() {
		return toArray(formatters);
	}

	/**
	 * Returns the item formatters found by this scanner.
	 * 
	 * @return An array of class entries.
	 */
	public TypeEntry[] getItemFormatters() {
		return toArray(itemFormatters);
	}

	/**
	 * Returns the feed formatters found by this scanner.
	 * 
	 * @return An array of class entries.
	 */
	public TypeEntry[] getFeedFormatters() {
		return toArray(feedFormatters);
	}

	/**
	 * Returns the connectors found by this scanner.
	 * 
	 * @return An array of connector info objects.
	 */
	public synchronized ConnectorInfo[] getConnectors() {
		ConnectorInfo[] connectorList = new ConnectorInfo[connectors.size()];
		int i = 0;
		for (Enumeration e = connectors.elements(); e.hasMoreElements();)
			connectorList[i++] = (ConnectorInfo) e.nextElement();

		return connectorList;
	}

	/**
	 * Scans the specified directory for .jar files and belvomex classes.
	 * 
	 * @param dirPath
	 *            The name of the top level directory.
	 * @param packageName
	 *            The current package name.
	 */
	public void scanDirectory(String dirPath, String packageName) {

		File topDir = new File(dirPath);
		scanClasses(topDir, packageName);
	}

	/**
	 * Scans the specified directory for .jar files and belvomex classes.
	 * 
	 * @param dir
	 *            a File object for the top level directory
	 * @param packageName
	 *            the current package name
	 */
	public void scanClasses(File dir, String packageName) {
		File[] files = dir.listFiles();
		// listFiles returns null for a non-directory or an I/O error; either case is skipped
		// silently.
		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				// The package name grows by directory, for example "" then "a" then "a.b".
				String subPackageName = packageName;
				if (subPackageName.length() > 0) {
					subPackageName += ".";
				}
				subPackageName += files[i].getName();

				scanClasses(files[i], subPackageName);
			}

			String name = files[i].getName().toLowerCase();
			// Matching ignores case, and only jars whose names start with "belvomex" are opened.
			if (name.endsWith(".jar") && name.startsWith("belvomex"))
				loadJar(files[i]);
			else if (name.endsWith(".class")) {
				// Get the class name
				name = files[i].getName();
				// Strips ".class" (6 chars), so "Foo.class" becomes "Foo".
				name = name.substring(0, name.length() - 6);
				loadClass(packageName + "." + name, "");
			}
		}
	}

	/**
	 * Registers the classes of a given .jar file and a connector for each
	 * operation class in it.
	 */
	public void loadJar(File file) {
		// Any failure stops the rest of this jar. Classes registered before the failure stay
		// registered.
		try (JarFile jar = new JarFile(file.getAbsolutePath())) {
			for (Enumeration e = jar.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();

				// For example "a/b/C.class" becomes "a.b.C" after the suffix is cut.
				String className = entry.getName().replace('/', '.');
				if (className.endsWith(".class")) {
					className = className.substring(0, className.length() - ".class".length());

					// Null means the class is not on the class path, is an interface, or matches
					// no base type.
					Class registeredType = loadClass(className, file.getName());
					if (registeredType == null) {
						// not on the class path: registered from the jar, which is the connector of its operations
						try {
							Class outside = jarLoader(file).loadClass(className);
							// The loader check accepts only classes defined by this jar, not ones
							// its parent supplies. register runs only after both earlier checks
							// pass, and only operations get a connector.
							if (outside.getClassLoader() == jarLoader(file) && !outside.isInterface()
									&& register(outside, file.getName()) == RSBOperation.class
									&& !connectors.containsKey(ConnectorInfo.nameFromClass(className)))
								registerConnector(ConnectorInfo.nameFromClass(className), file);
						} catch (Throwable t) {
							// not loadable from the jar either
						}
						continue;
					}
					if (registeredType == RSBOperation.class) {
						Class cls = Class.forName(className);
						if (!cls.equals(ClassInstance.class)) {
							// The containsKey check means the first jar to provide a connector
							// name keeps it.
							String connectorName = ConnectorInfo.nameFromClass(className);
							if (!connectors.containsKey(connectorName))
								registerConnector(connectorName, file);
						}
					}
				}
			}
		} catch (Throwable t) {
			// Ignore problem
		}
	}

	/**
	 * Loads the specified class and registers it.
	 * 
	 * @param className
	 *            The name of the class to load.
	 * @param jarFile
	 *            The jar file name.
	 */
	public Class loadClass(String className, String jarFile) {
		try {
			Class loadedClass = Class.forName(className);

			// Interfaces are not registered
			if (loadedClass.isInterface()) {
				return null;
			}

			return register(loadedClass, jarFile);
		} catch (Throwable t) {
			// Any failure, including linkage errors, is reported like a non-matching class.
			return null;
		}
	}

	/**
	 * Registers the class under the first matching base type and returns that
	 * base type, or null if none matches.
	 */
	public Class register(Class loadedClass, String jarFile) {
		Class registeredType = null;

		// Op class
		Class baseClass = RSBOperation.class;

		// Formatter class
		Class formatterClass = RSBFormatter.class;

		// Item formatter class
		Class itemFormatterClass = RSBItemFormatter.class;

		// Feed formatter class
		Class feedFormatterClass = RSBFeedFormatter.class;

		// The order matters. A class matching several base types is registered only under the
		// first: operation, then formatter, item formatter, feed formatter.
		if (baseClass.isAssignableFrom(loadedClass)) {
			registerOperation(loadedClass, jarFile);
			registeredType = baseClass;
		} else if (formatterClass.isAssignableFrom(loadedClass)) {
			registerFormatter(loadedClass, jarFile);
			registeredType = formatterClass;
		} else if (itemFormatterClass.isAssignableFrom(loadedClass)) {
			registerItemFormatter(loadedClass, jarFile);
			registeredType = itemFormatterClass;
		} else if (feedFormatterClass.isAssignableFrom(loadedClass)) {
			registerFeedFormatter(loadedClass, jarFile);
			registeredType = feedFormatterClass;
		}

		return registeredType;
	}

	private synchronized void registerOperation(Class newClass, String jarFile) {
		TypeEntry entry = new TypeEntry(newClass, jarFile, TypeEntry.TYPE_OPERATION);
		// A later class with the same lower-cased short name replaces the earlier entry under that
		// key.
		operations.put(entry.getFullName().toLowerCase(), entry);
		operations.put(entry.getShortName().toLowerCase(), entry);
	}

	private synchronized void registerFormatter(Class newClass, String jarFile) {
		TypeEntry entry = new TypeEntry(newClass, jarFile, TypeEntry.TYPE_ATTRIBUTE);
		formatters.put(entry.getFullName().toLowerCase(), entry);
		formatters.put(entry.getShortName().toLowerCase(), entry);
	}

	private synchronized void registerItemFormatter(Class newClass, String jarFile) {
		TypeEntry entry = new TypeEntry(newClass, jarFile, TypeEntry.TYPE_ITEM);
		itemFormatters.put(entry.getFullName().toLowerCase(), entry);
		itemFormatters.put(entry.getShortName().toLowerCase(), entry);
	}

	private synchronized void registerFeedFormatter(Class newClass, String jarFile) {
		TypeEntry entry = new TypeEntry(newClass, jarFile, TypeEntry.TYPE_FEED);
		feedFormatters.put(entry.getFullName().toLowerCase(), entry);
		feedFormatters.put(entry.getShortName().toLowerCase(), entry);
	}

	/**
	 * Registers a connector with the given file.
	 */
	private synchronized void registerConnector(String name, File jarFile) {
		ConnectorInfo info = new ConnectorInfo(name, jarFile);
		connectors.put(info.getName(), info);
	}

	/**
	 * Registers the engine's own classes (the belvomex packages next to RSBOperation), then shares the tables.
	 */
	public void load(RequestContext req) {
		try {
			// A null code source or a bad URI lands in the catch below. Scanning is then skipped,
			// but the tables are still shared.
			File src = new File(RSBOperation.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (src.isDirectory()) {
				scanClasses(new File(src, "belvomex"), "belvomex");
			} else {
				try (JarFile jar = new JarFile(src)) {
					for (Enumeration e = jar.entries(); e.hasMoreElements();) {
						String n = ((ZipEntry) e.nextElement()).getName();
						// Names containing '$' (nested classes) are skipped here, but not when
						// scanning a directory.
						if (n.startsWith("belvomex/") && n.endsWith(".class") && n.indexOf('$') < 0)
							loadClass(n.substring(0, n.length() - 6).replace('/', '.'), src.getName());
					}
				}
			}
			// Operations that no jar has claimed get a connector pointing at the engine's own
			// source.
			TypeEntry[] ops = getOperations();
			for (int i = 0; i < ops.length; i++) {
				String connector = ConnectorInfo.nameFromClass(ops[i].getFullName());
				if (!connectors.containsKey(connector))
					registerConnector(connector, src);
			}
		} catch (Exception ex) {
			// no code source to scan
		}
		// Runs after scanning, so the first registry publishes populated tables.
		initFromContext(req);
	}
	/**
	 * Returns the class of the given kind (1 operation .. 4 feed formatter), registering it on first use: its type,
	 * but for an operation registered from a jar outside the class path, that jar (its connector's) and its name.
	 */
	public synchronized ClassRef lookup(String name, int kind) {
		// Any kind other than 1, 2 or 3 selects the feed formatter table.
		Hashtable table = kind == 1 ? operations : kind == 2 ? formatters : kind == 3 ? itemFormatters : feedFormatters;
		if (table.get(name.toLowerCase()) == null) {
			// A miss loads the name exactly as given. Only a correctly cased, fully qualified name
			// can register a class on demand.
			loadClass(name, "");
		}
		TypeEntry entry = (TypeEntry) table.get(name.toLowerCase());
		if (entry == null)
			return null;
		try {
			// Failure here means the entry came from a jar outside the class path.
			return new ClassRef(Class.forName(entry.getFullName()), null, null);
		} catch (ClassNotFoundException ex) {
			for (Enumeration e = connectors.elements(); e.hasMoreElements();) {
				File source = new File(((ConnectorInfo) e.nextElement()).getPath());
				// Matched on the jar file name stored in the entry, not its path; the first
				// connector that matches wins. Operations return the jar and class name instead of
				// a loaded class.
				if (source.getName().equals(entry.getLibrary())) {
					try {
						return kind == 1 ? new ClassRef(null, source, entry.getFullName())
								: new ClassRef(jarLoader(source).loadClass(entry.getFullName()), null, null);
					} catch (Exception notLoaded) {
						return null;
					}
				}
			}
			return null;
		}
	}

	/**
	 * The class loader of a jar outside the class path, one per jar, over the engine's loader.
	 */
	static synchronized ClassLoader jarLoader(File jar) throws java.net.MalformedURLException {
		ClassLoader loader = (ClassLoader) loaders.get(jar.getAbsolutePath());
		if (loader == null) {
			// The parent is this class's loader, so shared engine types resolve to the same Class
			// objects.
			loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, PluginRegistry.class.getClassLoader());
			loaders.put(jar.getAbsolutePath(), loader);
		}
		return loader;
	}
	private synchronized TypeEntry[] toArray(Hashtable h) {
		// Counts keys, so an entry stored under both names appears twice in the array.
		TypeEntry[] ret = new TypeEntry[h.size()];
		int i = 0;
		for (Enumeration e = h.elements(); e.hasMoreElements();)
			ret[i++] = (TypeEntry) e.nextElement();

		return ret;
	}
}
