/*
 * Static helpers shared across the program: file reading, writing, moving and size-based log
 * rotation (mostly through the file service held by an RSBContext), text escaping and encoding for
 * XML, HTML, JSON, URLs, base64 and hex, lenient parsing of numbers, booleans and dates with
 * defaults, date and time-span formatting, and copying of RSBItem attributes. Most methods stand
 * alone and keep no state. writeFileLimited ties several together: it reads the maxlogfilesize
 * input, sizes it with parseSizeBytes, writes slices with writeFileRange and renames full files
 * with rotateFile. The only mutable shared state is the lazily built XML entity table and the
 * shared backup-suffix date formatter.
 */
package LanveZa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFileService;
import belvomex.dynamicscrm.RSBHttpService;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBUtils;

public class StringUtils {

	/** The default line separator for the current platform */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/** US-ASCII charset name */
	public static final String US_ASCII_CHARSET = "US-ASCII";
	/** UTF-8 charset name */
	public static final String UTF8_CHARSET = "utf-8";
	/** The empty String <code>""</code>. */
	private static final String EMPTY = "";
	/** Default date time pattern used when converting dates to strings. */
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/** ISO date format with time zone offset */
	public static final String ISO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/** Formatter used to append the date and time to file names. */
	private static final SimpleDateFormat BACKUP_SUFFIX_FORMAT = new SimpleDateFormat("yyyyMMddHH-mmss");
	/**
	 * Byte multipliers for the size suffixes accepted by parseSizeBytes; GIGABYTE is 1073741824,
	 * which still fits in an int.
	 */
	private static final int KILOBYTE = 1024;
	private static final int MEGABYTE = 1024 * KILOBYTE;
	private static final int GIGABYTE = 1024 * MEGABYTE;
	/**
	 * Parallel arrays: the suffix at index i selects the multiplier at index i. Suffixes are tried
	 * in this order and the first one that ends the input wins; "k" cannot swallow "kb" because
	 * "10kb" does not end with "k".
	 */
	private static final String[] SIZE_SUFFIXES = { "k", "kb", "m", "mb", "g", "gb" };
	private static final int[] SIZE_MULTIPLIERS = { KILOBYTE, KILOBYTE, MEGABYTE, MEGABYTE, GIGABYTE, GIGABYTE };
	/** Map of chars to entity names. */
	private static java.util.Hashtable XML_ENTITY_MAP = null;
	/**
	 * Lookup tables for encodeHex; a nibble value 0-15 indexes its digit.
	 */
	private static final char HEX_DIGITS_LOWER[] =
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	private static final char HEX_DIGITS_UPPER[] =
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * Keys passed to RSBContext.getService to look up the HTTP and file services.
	 */
	private static final String HTTP_SERVICE = "http.service";
	private static final String FILE_SERVICE = "file.service";

	/**
	 * Opens an input stream reading from the file.
	 * 
	 * @param context The RSBContext instance.
	 * @param fileName The file path.
	 * @exception QueryException If an error occurs while loading the file.
	 * @return The opened file stream.
	 */
	public static InputStream openInputStream(RSBContext context, String fileName) throws RSBException {
		// The file is opened through the context's file service in "r" mode; any failure,
		// including a missing file service, is rethrown as a QueryException wrapping the cause.
		try {
			return getFileService(context).open(fileName, "r", false);
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Opens an output stream writing to the file.
	 * 
	 * @param context The RSBContext instance.
	 * @param fileName The file path.
	 * @exception QueryException If an error occurs while output stream opens.
	 * @return The opened file stream.
	 */
	public static OutputStream openOutputStream(RSBContext context, String fileName) throws RSBException {
		// Delegates with append false.
		return openOutputStream(context, fileName, false);
	}

	/**
	 * Opens an output stream writing to the file.
	 * 
	 * @param context The RSBContext instance.
	 * @param fileName The file path.
	 * @param append Open for appending.
	 * @exception QueryException If an error occurs while output stream opens.
	 * @return The opened file stream.
	 */
	public static OutputStream openOutputStream(RSBContext context, String fileName, boolean append) throws RSBException {
		try {
			// Unlike the other writers this opens in "frw" mode, and errors keep only their
			// message, not the cause.
			return getFileService(context).openWrite(fileName, "frw", append);
		} catch (Exception e) {
			throw new QueryException(e.getMessage());
		}
	}

	/**
	 * Asks the file service for the name part of the path; findUniqueFileName relies on it through
	 * getFileNameWithoutExtension.
	 */
	public static String getFileName(RSBContext context, String path) throws IOException, RSBException {
		return getFileService(context).getFileName(path);
	}

	/**
	 * Reads the contents of this file into a byte array.
	 * 
	 * @param context The RSBContext instance.
	 * @param fileName The file path.
	 * @exception QueryException If an error occurs while reading the file.
	 * @return The content of the file.
	 */
	public static byte[] readAllBytes(RSBContext context, String fileName) throws RSBException {
		// Reads the whole stream into memory in 10240-byte chunks; the loop ends when read returns
		// zero or -1. The stream is closed in finally and close errors are ignored, so they cannot
		// replace the result or the exception already in flight.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream fis = null;

		try {
			fis = getFileService(context).open(fileName, "r", false);
			byte buf[] = new byte[10240];
			for (int r = 0; (r = fis.read(buf, 0, buf.length)) > 0;)
				baos.write(buf, 0, r);
		} catch (Exception e) {
			throw new QueryException(e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {
			}
		}

		// An empty file gives an empty array, never null.
		return baos.toByteArray();
	}

	/**
	 * Writes the contents of the specified byte array to this file, creates a new file if file doesn't exist.
	 * 
	 * @param context The RSBContext instance.
	 * @param data The data to write to the file.
	 * @param fileName The file path.
	 * @exception QueryException If an error occurs while writing the file.
	 */
	public static void writeFile(RSBContext context, byte[] data, String fileName) throws RSBException {
		// The three-argument form appends by default.
		writeFile(context, data, fileName, true);
	}

	/**
	 * Writes the contents of the specified byte array to this file, creates a new file if file doesn't exist.
	 * 
	 * @param context The RSBContext instance.
	 * @param data The data to write to the file.
	 * @param fileName The file path.
	 * @param append Open for appending.
	 * @exception QueryException If an error occurs while writing the file.
	 */
	public static void writeFile(RSBContext context, byte[] data, String fileName, boolean append) throws RSBException {
		// Without rotateLog the file is opened in plain "fw" mode.
		writeFile(context, data, fileName, append, false);
	}

	/**
	 * Writes the contents of the specified byte array to this file, creates a new file if file doesn't exist.
	 * 
	 * @param context The RSBContext instance.
	 * @param data The data to write to the file.
	 * @param fileName The file path.
	 * @param append Open for appending.
	 * @param rotateLog Whether the file is opened with the "fw+" mode instead of "fw".
	 * @exception QueryException If an error occurs while writing the file.
	 */
	public static void writeFile(RSBContext context, byte[] data, String fileName, boolean append, boolean rotateLog) throws RSBException {
		// Writes the whole array; data must not be null since its length is read here.
		writeFileRange(context, data, fileName, append, rotateLog, 0, data.length);
	}

	/**
	 * Opens the file through the file service in "fw" mode, or "fw+" when rotateLog is set, writes
	 * count bytes starting at offset and always closes the stream. Only IOExceptions are wrapped
	 * into QueryException; runtime exceptions pass through. writeFile uses it for the whole array
	 * and writeFileLimited for slices.
	 */
	private static void writeFileRange(RSBContext context, byte[] data, String fileName, boolean append, boolean rotateLog, int offset, int count) throws RSBException {
		OutputStream os = null;

		try {
			RSBFileService fs = getFileService(context);
			String fileMode = "fw";
			if (rotateLog) {
				fileMode += "+";
			}

			os = fs.openWrite(fileName, fileMode, append);
			os.write(data, offset, count);
		} catch (IOException e) {
			throw new QueryException(e);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	public static void writeFileLimited(RSBContext context, byte[] data, String fileName, boolean append, boolean rotateLog) throws RSBException {
		// An unset or unparsable maxlogfilesize yields -1 from parseSizeBytes, which selects a
		// single unlimited write below.
		Long rotateSize = parseSizeBytes(context.getInput("maxlogfilesize"));
		int nLeft = data.length;

		if (rotateSize <= 0) {
			writeFile(context, data, fileName, append, rotateLog);
		} else {
			// Each pass fills the file up to the limit, then rotates it. Example with a limit of
			// 1000, a 900-byte file and 250 bytes of data: 100 bytes are written, the full file is
			// renamed, the next pass sees length 0 for the now missing file and writes the other
			// 150, and rotateFile leaves the 150-byte file alone.
			for (int nPos = 0; nLeft > 0;) {
				long nLength = fileLength(fileName);
				// The room left is the limit minus the current size; it is zero or negative once
				// the file is at or over the limit.
				int nWrite = (int) Math.min(rotateSize - nLength, nLeft);
				if (nWrite > 0) {
					writeFileRange(context, data, fileName, append, rotateLog, nPos, nWrite);
					nPos += nWrite;
					nLeft -= nWrite;
				}
				rotateFile(fileName, rotateSize);
				// When there was no room and rotation did not shrink the file, the remaining bytes
				// go to the oversized file at once, so the loop cannot spin without progress.
				if (nWrite <= 0 && fileLength(fileName) >= rotateSize) {
					// the file could not be rotated, write the remaining data to it
					writeFileRange(context, data, fileName, append, rotateLog, nPos, nLeft);
					break;
				}
			}
		}
	}

	public static void rotateFileIfLarger(String fileName, String rotateSize) {
		// The size string is parsed as in parseSizeBytes, so an empty or invalid value turns
		// rotation off.
		long rotateSizeBytes = parseSizeBytes(rotateSize);
		rotateFile(fileName, rotateSizeBytes);
	}

	/**
	 * Renames fileName to a name carrying a date-time suffix once its size reaches rotateSize; a
	 * limit of zero or less turns rotation off. A missing file has length 0 and is never renamed.
	 */
	public static void rotateFile(String fileName, long rotateSize) {
		// if the current log file reached the size limit, rename it
		// using a date-time suffix
		if (rotateSize <= 0) {
			return;
		}

		File logFile = new File(fileName);

		if (logFile.length() >= rotateSize) {
			File newFile;
			// The suffix goes before the first dot, so "app.log.txt" becomes
			// "app-<suffix>.log.txt". The suffix has one-second resolution; if that name already
			// exists the loop repeats until the clock moves on to a free name.
			do {
				String suffix = "-" + BACKUP_SUFFIX_FORMAT.format(new Date());
				String name = logFile.getName();
				String ext = "";
				int pos = name.indexOf(".");
				if (pos > -1) {
					ext = name.substring(pos + 1);
					name = name.substring(0, pos);
				}
				String newName = name + suffix;
				if (ext.length() > 0) {
					newName += "." + ext;
				}

				// getParent is null for a bare file name; File(String, String) then resolves the
				// new name like a plain relative path.
				newFile = new File(logFile.getParent(), newName);
			} while (newFile.exists());

			// Callers that need to know whether the rename happened recheck the length, as
			// writeFileLimited does.
			logFile.renameTo(newFile);
		}

	}

	/**
	 * Turns strings like "500", "10k", "10KB", "2m" or "1gb" into a byte count; suffixes match
	 * case-insensitively through lowercasing. Null or empty input and anything Long.parseLong
	 * rejects give -1. Example: "10kb" gives 10 × 1024 = 10240, "5" gives max(100, 5) = 100, and
	 * "1.5m" gives -1 because "1.5" is not a long.
	 */
	public static long parseSizeBytes(String sizeArg) {
		long result = -1;
		// check if the size limitation was specified. if not,
		// just use the default size.
		if (sizeArg != null && sizeArg.length() > 0) {
			String number = sizeArg.toLowerCase();
			int multiplier = 1;
			// check suffixes
			for (int i = 0; i < SIZE_SUFFIXES.length; i++) {
				if (number.endsWith(SIZE_SUFFIXES[i])) {
					// Strips the suffix before parsing, e.g. "2mb" becomes "2" with multiplier
					// 1048576.
					number = number.substring(0, number.length() - SIZE_SUFFIXES[i].length());
					multiplier = SIZE_MULTIPLIERS[i];
					break;
				}
			}
			try {
				// The floor of 100 also applies to zero and negative numbers, so "-5" yields 100
				// rather than a disabled limit.
				result = Math.max(100, multiplier * Long.parseLong(number));
			} catch (Exception ex) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Reads the contents of the file into a string.
	 * 
	 * @param fileName The file path.
	 * @exception QueryException If an error occurs while reading the file.
	 * @return The content of the file
	 */
	public static String readTextFile(String fileName) throws RSBException {
		// Reads line by line with the platform default charset and rebuilds the text with the
		// platform line separator, so "\r\n" and "\n" endings are normalized and a separator
		// follows the last line even if the file had none. Errors keep only their message.
		try {
			BufferedReader br = new BufferedReader(new FileReader(fileName));

			try {
				String s;
				StringBuffer sb = new StringBuffer();

				while ((s = br.readLine()) != null) {
					sb.append(s);
					sb.append(System.getProperty("line.separator"));
				}
				return sb.toString();
			} finally {
				br.close();
			}
		} catch (Exception e) {
			throw new QueryException(e.getMessage());
		}
	}

	/**
	 * Writes the contents of the specified string to this file, creates a new file if file doesn't exist.
	 * 
	 * @param context The RSBContext instance.
	 * @param text The string to write to the file.
	 * @param fileName The file path.
	 * @exception QueryException If an error occurs while writing the file.
	 */
	public static void writeText(RSBContext context, String text, String fileName) throws RSBException {
		// Appends by default.
		writeText(context, text, fileName, true);
	}

	/**
	 * Writes the contents of the specified string to this file, creates a new file if file doesn't exist.
	 * 
	 * @param context The RSBContext instance.
	 * @param text The string to write to the file.
	 * @param fileName The file path.
	 * @param append Open for appending.
	 * @exception QueryException If an error occurs while writing the file.
	 */
	public static void writeText(RSBContext context, String text, String fileName, boolean append) throws RSBException {
		// Text is always encoded as UTF-8. Here the append flag sets both the append argument and
		// the "fw+" mode, whereas writeFileRange ties the "+" to rotateLog.
		byte[] data = getBytes(text, UTF8_CHARSET);
		OutputStream stream = null;

		try {
			RSBFileService fs = getFileService(context);
			String fileMode = "fw";
			if (append) {
				fileMode += "+";
			}
			stream = fs.openWrite(fileName, fileMode, append);
			stream.write(data, 0, data.length);
		} catch (IOException e) {
			throw new QueryException(e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Appends the contents of the specified string to the end of the file.
	 * 
	 * @param text The string to write to the file.
	 * @param fileName The file path.
	 * @exception QueryException
	 */
	public static void appendLine(String text, String fileName) throws RSBException {
		// Bypasses the file service and writes straight to the local file system with a FileWriter
		// in append mode and the platform default charset, followed by the platform line
		// separator. Closing the writer in finally also flushes the buffered text.
		java.io.BufferedWriter writer = null;

		try {
			FileWriter fstream = new FileWriter(fileName, true);
			writer = new BufferedWriter(fstream);
			writer.write(text);
			writer.write(System.getProperty("line.separator"));
		} catch (Exception e) {
			throw new QueryException(e.getMessage());
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Creates the directory using the supplied file path, including any missing parent directories.
	 * 
	 * @param fileDir the directory to be created
	 * @throws <code>QueryException</code> if the directory couldn't be created
	 */
	public static void createDirectory(String fileDir) throws RSBException {
		// mkdirs also returns false when the directory already exists, so calling this for an
		// existing directory throws; createDirectoryIfMissing checks first.
		String exMsg = "The specified directory \"" + fileDir + "\" could not be created.";
		if (!new File(fileDir).mkdirs()) {
			throw new QueryException(exMsg);
		}
	}

	/**
	 * Resolves the input file path against the basePath folder. If the base path is empty or the supplied file path is absolute, the file path is returned unchanged.
	 * Otherwise it is resolved against the base (or the parent folder of the base if the base is a file), and a separator is appended when the supplied path ends with a slash.
	 * 
	 * @param base The base path.
	 * @param filePath The file path that will be resolved to the local representation.
	 * @return The resolved file path.
	 */
	public static String resolvePath(String base, String filePath) {
		// A null file path passes through as null, and an empty base returns the path untouched.
		if (filePath == null)
			return null;

		if (isEmpty(base))
			return filePath;

		String result = filePath;
		File f = new File(filePath);

		// Example: base "/data/in" naming a directory and filePath "out/" resolve through
		// getCanonicalPath to "/data/in/out", and the separator is added back to give
		// "/data/in/out/". If base names an existing file, its folder is used instead.
		if (base != null && !f.isAbsolute()) {
			f = new File(base);
			if (f.isFile())
				f = f.getParentFile();

			f = new File(f, filePath);

			try {
				// Canonicalization also collapses "." and ".." segments; if it fails with an I/O
				// error, the absolute but unnormalized path is used.
				result = f.getCanonicalPath();
			} catch (IOException e) {
				result = f.getAbsolutePath();
			}

			// getCanonicalPath drops a trailing separator, so it is restored to keep the result
			// marked as a folder.
			if (filePath.endsWith("\\") || filePath.endsWith("/"))
				result += File.separator;
		}
		return result;
	}

	/**
	 * Gets the length of the file.
	 * 
	 * @param fileName Name of the file.
	 * 
	 * @return The length of the file.
	 */
	public static long fileLength(String fileName) {
		// A missing file reports length 0, which rotateFile and writeFileLimited treat as an empty
		// file.
		return new File(fileName).length();
	}

	/**
	 * Returns the last extension of the name part including its dot, e.g. "dir/a.tar.gz" gives
	 * ".gz". A dot at position 0 does not count, so ".profile" and "README" both give "".
	 */
	public static String getFileExtension(String fileName) {
		String result = "";

		fileName = new File(fileName).getName();
		int lastDot = fileName.lastIndexOf('.');
		if (lastDot > 0) {
			result = fileName.substring(lastDot);
		}

		return result;
	}

	/**
	 * Any exception from the existence check, such as a SecurityException, is reported as false.
	 */
	public static boolean fileExists(String fileName) {
		try {
			return new File(fileName).exists();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Needs a path with a parent component; for a bare name getParentFile returns null and the
	 * call throws.
	 */
	public static String getParentDirectory(String fileName) {
		return new File(fileName).getParentFile().getAbsolutePath();
	}

	/**
	 * Checks locally with File.isDirectory but creates through the file service, so an existing
	 * directory is not an error here.
	 */
	public static void createDirectoryIfMissing(RSBContext context, String dir) throws RSBException, IOException {
		RSBFileService fs = getFileService(context);

		if (!new File(dir).isDirectory()) {
			fs.createDir(dir);
		}
	}

	/**
	 * First tries a rename: into dirName keeping the file name when dirName is an existing
	 * directory, otherwise to dirName as the new path. If renaming fails, for example across file
	 * systems, the bytes are copied in 4096-byte blocks and the source is deleted; the result is
	 * then whether that delete succeeded. Any exception during the copy gives false.
	 */
	public static boolean moveFile(String fileName, String dirName) {
		File destDir = new File(dirName);
		File f = new File(fileName);
		boolean result = true;

		if (destDir.isDirectory()) {
			result = f.renameTo(new File(destDir, f.getName()));
		} else {
			result = f.renameTo(destDir);
		}

		if (!result) {
			FileInputStream in = null;
			FileOutputStream out = null;

			try {
				in = new java.io.FileInputStream(f);
				// The destination is worked out again the same way because the failed rename left
				// both paths as they were.
				out = new java.io.FileOutputStream(destDir.isDirectory() ? new File(destDir, f.getName()) : destDir);

				int b;
				byte[] buf = new byte[4096];

				while ((b = in.read(buf)) != -1)
					out.write(buf, 0, b);

				// The source is removed only after the whole copy succeeded.
				result = f.delete();
			} catch (Exception e) {
				result = false;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (java.io.IOException e) {
					}
				}

				if (out != null) {
					try {
						out.close();
					} catch (java.io.IOException e) {
					}
				}
			}
		}

		return result;
	}

	/**
	 * Builds a path under path that does not exist yet by inserting a counter before the
	 * extension. Example: name "report.csv" tries "report.csv", then "report1.csv", "report2.csv"
	 * and so on.
	 */
	public static String findUniqueFileName(RSBContext context,	String name, String path) throws IOException,	RSBException {
		String root = getFileNameWithoutExtension(context,	name);
		String ext = getFileExtension(name);
		String result = root + ext;

		int nSeed = 0;
		result = resolvePath(path, result);

		while (fileExists(result)) {
			// The counter is pre-incremented, so the first retry uses 1.
			result = resolvePath(path,	root + ++nSeed + ext);
		}

		return result;
	}

	/**
	 * The name part comes from the file service and loses the text from its last dot on; a leading
	 * dot as in ".env" is kept because lastDot must be above 0.
	 */
	public static String getFileNameWithoutExtension(RSBContext context, String path) throws IOException, RSBException {
		String result = getFileName(context, path);
		int lastDot = result.lastIndexOf('.');
		if (lastDot > 0) {
			result = result.substring(0, lastDot);
		}
		return result;
	}

	/**
	 * dirName must name a readable directory: otherwise File.listFiles returns null and the length
	 * access throws. Entries are limited to plain files whose names match fileMask and returned as
	 * canonical paths in the order the file system lists them.
	 */
	public static String[] listFiles(String dirName, String fileMask) throws IOException {
		File dir = new File(dirName);
		File[] files = dir.listFiles(new NameTypeFilter(fileMask));
		String[] fileNames = new String[files.length];

		for (int i = 0; i < files.length; i++) {
			fileNames[i] = files[i].getCanonicalPath();
		}

		return fileNames;
	}

	/**
	 * Same as listFiles but the filter keeps only directories.
	 */
	public static String[] listDirectories(String dirName, String dirMask) throws IOException {
		File dir = new File(dirName);
		File[] files = dir.listFiles(new NameTypeFilter(dirMask, NameTypeFilter.DIRECTORY_TYPE));
		String[] fileNames = new String[files.length];

		for (int i = 0; i < files.length; i++) {
			fileNames[i] = files[i].getCanonicalPath();
		}

		return fileNames;
	}

	/**
	 * Returns a new Vector holding target's elements ordered by the numeric keys at the same
	 * positions in sortby, using insertion sort, which is quadratic in the list size. Every key
	 * must be a Number and keys are compared as doubles. Ties put the later element first because
	 * insertion happens before the first key that is not smaller. Example: targets [a, b, c] with
	 * keys [3, 1, 3] give [b, c, a].
	 */
	public static Vector sortByKeys(Vector target, Vector sortby) throws QueryException {
		if (target == null) {
			throw new QueryException("The target list can not be null.");
		}

		if (sortby == null) {
			throw new QueryException("The sortby list can not be null.");
		}

		if (target.size() != sortby.size()) {
			throw new QueryException("The target list and sortby list must have the same length.");
		}

		Vector result = new Vector();
		Vector values = new Vector();

		for (int i = 0; i < sortby.size(); i++) {
			Object obj = sortby.get(i);

			Number sortVal = null;
			// Keys are checked as they are reached, so a non-numeric key stops the whole call with
			// a QueryException and no partial list is returned.
			if (!(obj instanceof java.lang.Number)) {
				throw new QueryException("Non-numeric value can not be used to sort the list.");
			} else {
				sortVal = (Number) obj;
			}

			int nPos = 0;
			// Finds the first position whose key is greater than or equal to the new key.
			while (nPos < values.size() && ((Number) values.get(nPos)).doubleValue() < sortVal.doubleValue())
				nPos++;

			// A key at least as large as every key seen so far is appended.
			if (nPos >= values.size()) {
				result.add(target.get(i));
				values.add(sortVal);
			} else {
				result.insertElementAt(target.get(i), nPos);
				values.insertElementAt(sortVal, nPos);
			}
		}

		return result;
	}

	/**
	 * The delete result is ignored, so a missing file is not an error.
	 */
	public static void deleteFile(String fileName) {
		new File(fileName).delete();
	}

	/**
	 * Deletes children depth first, then the path itself; only the final delete decides the
	 * returned value, so a child that could not be removed shows up as false when its non-empty
	 * parent refuses to go.
	 */
	public static boolean deleteRecursively(String dirname) {
		File f = new File(dirname);
		if (f.exists()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteRecursively(files[i].getPath());
				} else {
					files[i].delete();
				}
			}
		}
		return f.delete();
	}

	public static boolean isDirectory(String filePath) {
		File f = new File(filePath);
		return f.isDirectory();
	}

	public static String getAbsolutePath(String filePath) {
		if (filePath != null && filePath.length() > 0) {
			try {
				filePath = new File(filePath).getAbsolutePath();
			} catch (Exception ex) {
			}
		}
		return filePath;
	}

	/**
	 * Climbs getParentFile to the top of the path as written, without resolving it: "/x/y" gives
	 * "/", the relative "a/b/c" gives "a", and a bare name with no parent gives "".
	 */
	public static String getRootPath(String filePath) {
		File f = new File(filePath);
		String root = "";
		if (f.getParentFile() != null) {
			do {
				f = f.getParentFile();
			} while (f.getParentFile() != null);
			root = f.getPath();
		}
		return root;
	}

	public static boolean isAbsolutePath(String filePath) {
		return new File(filePath).isAbsolute();
	}

	/**
	 * Accepts anything Double.parseDouble takes, including "NaN", "Infinity", surrounding
	 * whitespace and a trailing "d" or "f"; null gives false through the caught exception.
	 */
	public static boolean isDoubleValue(String value) {
		try {
			Double.parseDouble(value);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Only ASCII A-Z and a-z count; accented letters return false.
	 */
	public static boolean isAsciiLetter(char value) {
		try {
			if ((value >= 'A' && value <= 'Z') || (value >= 'a' && value <= 'z'))
				return true;
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the named input, trims it and converts it with RSBUtils.getAsLong, then narrows to
	 * int, which keeps only the low 32 bits of larger values. Any exception along the way ends in
	 * the same QueryException naming the input.
	 */
	public static int getIntInput(RSBContext context, String inputName, String type) throws RSBException {
		try {
			return (int) RSBUtils.getAsLong(context.getInput(inputName).trim());
		} catch (Exception e) {
		}
		throw new QueryException("You must provide an integer value for " + inputName);
	}

	/**
	 * Same as getIntInput for the value at index row; the error names the input as name#row.
	 */
	public static int getIndexedIntInput(RSBContext context, String inputName, int row, String type) throws RSBException {
		try {
			return (int) RSBUtils.getAsLong(context.getInput(inputName, row).trim());
		} catch (Exception e) {
		}
		throw new QueryException("You must provide an integer value for " + inputName + "#" + row);
	}

	/**
	 * Strict parse without trimming or grouping: " 5" and "1,000" are rejected.
	 */
	public static int parseInteger(String value) throws RSBException {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			throw new QueryException("The value " + value + " is not a valid integer.");
		}
	}

	/**
	 * The parse helpers below return the default only for null or empty input. Non-empty input
	 * goes through NumberFormat for the default locale, which reads a leading number and ignores
	 * trailing text, so "12abc" gives 12, and where commas group digits "1,234" gives 1234. Text
	 * that does not start with a number throws a QueryException.
	 */
	public static double parseDoubleOr(String inputVal, double defaultVal) throws RSBException {
		if (isEmpty(inputVal)) {
			return defaultVal;
		}
		try {
			return java.text.NumberFormat.getInstance().parse(inputVal).doubleValue();
		} catch (Throwable e) {
			throw new QueryException("Error parsing double value [" + inputVal + "].");
		}
	}

	/**
	 * Uses the BigDecimal string constructor, which ignores the locale: "1.5e3" is accepted, while
	 * grouping commas and surrounding spaces are not.
	 */
	public static BigDecimal parseBigDecimalOr(String inputVal, BigDecimal defaultVal) throws RSBException {
		if (isEmpty(inputVal)) {
			return defaultVal;
		}
		try {
			return new BigDecimal(inputVal);
		} catch (Throwable e) {
			throw new QueryException("Error parsing BigDecimal value [" + inputVal + "].");
		}
	}

	/**
	 * The parsed Number is narrowed to float, so precision beyond float is rounded away.
	 */
	public static float parseFloatOr(String inputVal, float defaultVal) throws RSBException {
		if (isEmpty(inputVal)) {
			return defaultVal;
		}
		try {
			return java.text.NumberFormat.getInstance().parse(inputVal).floatValue();
		} catch (Throwable e) {
			throw new QueryException("Error parsing float value [" + inputVal + "].");
		}
	}

	/**
	 * shortValue narrows without a range check: 70000 wraps to 4464 (70000 − 65536).
	 */
	public static short parseShortOr(String inputVal, short defaultVal) throws RSBException {
		if (isEmpty(inputVal)) {
			return defaultVal;
		}
		try {
			return java.text.NumberFormat.getInstance().parse(inputVal).shortValue();
		} catch (Throwable e) {
			throw new QueryException("Error parsing short value [" + inputVal + "].");
		}
	}

	/**
	 * byteValue narrows the same way: 300 becomes 44.
	 */
	public static byte parseByteOr(String inputVal, byte defaultVal) throws RSBException {
		if (isEmpty(inputVal)) {
			return defaultVal;
		}
		try {
			return java.text.NumberFormat.getInstance().parse(inputVal).byteValue();
		} catch (Throwable e) {
			throw new QueryException("Error parsing short value [" + inputVal + "].");
		}
	}

	/**
	 * Fractions are truncated toward zero, so "3.9" gives 3 and "-3.9" gives -3; larger values are
	 * narrowed by Number.intValue.
	 */
	public static int parseIntOr(String inputVal, int defaultVal) throws RSBException {
		if (isEmpty(inputVal)) {
			return defaultVal;
		}
		try {
			return java.text.NumberFormat.getInstance().parse(inputVal).intValue();
		} catch (Throwable e) {
			throw new QueryException("Error parsing int value [" + inputVal + "].");
		}
	}

	public static long parseLongOr(String inputVal, long defaultVal) throws RSBException {
		if (isEmpty(inputVal)) {
			return defaultVal;
		}
		try {
			return java.text.NumberFormat.getInstance().parse(inputVal).longValue();
		} catch (Throwable e) {
			throw new QueryException("Error parsing long value [" + inputVal + "].");
		}
	}

	/**
	 * Accepts 1, y, yes and true or 0, n, no and false after trimming and lowercasing; any other
	 * non-empty text throws, with the lowercased value in the message.
	 */
	public static boolean parseBooleanOr(String inputVal, boolean defaultVal) throws RSBException {
		if (isEmpty(inputVal)) {
			return defaultVal;
		}
		inputVal = inputVal.trim().toLowerCase();
		// The comparison uses the trimmed lowercase copy, so " YES " counts as true.
		if (inputVal.equals("1") || inputVal.equals("y") || inputVal.equals("yes") || inputVal.equals("true")) {
			return true;
		}
		if (inputVal.equals("0") || inputVal.equals("n") || inputVal.equals("no") || inputVal.equals("false")) {
			return false;
		}
		throw new QueryException("Error parsing boolean value [" + inputVal + "].");
	}

	public static Date parseDateOr(String inputVal, Date defaultVal) throws RSBException {
		return parseDateOr(inputVal, defaultVal, null);
	}

	public static Date parseDateOr(String inputVal, Date defaultVal, String format) throws RSBException {
		return parseDateOr(inputVal, defaultVal, format, false);
	}

	/**
	 * An empty format selects the multi-pattern parseDate; otherwise only the given pattern is
	 * used, with parseDateWithFormat's own fallback. Any failure, unchecked ones included, becomes
	 * a QueryException.
	 */
	public static Date parseDateOr(String inputVal, Date defaultVal, String format, boolean useGmt) throws RSBException {
		if (isEmpty(inputVal)) {
			return defaultVal;
		}
		try {
			return isEmpty(format) ? parseDate(inputVal, useGmt) : parseDate(inputVal, format, useGmt);
		} catch (Throwable e) {
			throw new QueryException("Error parsing Date value [" + inputVal + "].");
		}
	}

	public static DateTimeBuilder parseObjectOr(String inputVal, DateTimeBuilder defaultVal) throws RSBException {
		return parseObjectOr(inputVal, defaultVal, null);
	}

	public static DateTimeBuilder parseObjectOr(String inputVal, DateTimeBuilder defaultVal, String format) throws RSBException {
		return parseObjectOr(inputVal, defaultVal, format, false);
	}

	/**
	 * Empty input returns the default; otherwise parsing and its errors are left to
	 * DateTimeBuilder.parse, with the format possibly null.
	 */
	public static DateTimeBuilder parseObjectOr(String inputVal, DateTimeBuilder defaultVal, String format, boolean useGmt) throws RSBException {
		if (isEmpty(inputVal)) {
			return defaultVal;
		}
		return DateTimeBuilder.parse(inputVal, format, useGmt);
	}

	public static String defaultIfEmpty(String str, String defaultValue) {
		return isEmpty(str) ? defaultValue : str;
	}

	public static String toText(Object obj) {
		return objectToString(obj);
	}

	/**
	 * Null becomes ""; Date values, which include java.sql.Timestamp, are printed with
	 * DATE_TIME_PATTERN in the default time zone without milliseconds; everything else uses
	 * toString.
	 */
	public static String objectToString(Object obj) {
		if (obj == null) {
			return EMPTY;
		}
		if (obj instanceof java.util.Date || obj instanceof java.sql.Timestamp) {
			return new java.text.SimpleDateFormat(DATE_TIME_PATTERN).format(obj);
		} else {
			return obj.toString();
		}
	}

	/**
	 * Gives the capitalized words "True" and "False", unlike Boolean.toString.
	 */
	public static String booleanToString(boolean value) {
		return value ? "True" : "False";
	}

	/**
	 * Default-locale NumberFormat without grouping, so 1234567 prints as "1234567" rather than
	 * "1,234,567".
	 */
	public static String intToString(int value) {
		if (value == 0) {
			value = 0;
		}
		java.text.NumberFormat fmt = java.text.NumberFormat.getInstance();
		fmt.setGroupingUsed(false);
		return fmt.format(value);
	}

	public static String longToString(long value) {
		if (value == 0) {
			value = (long) 0;
		}
		java.text.NumberFormat fmt = java.text.NumberFormat.getInstance();
		fmt.setGroupingUsed(false);
		return fmt.format(value);
	}

	/**
	 * Allows up to 100 fraction digits so the value is not rounded to NumberFormat's default of
	 * three; whole numbers print without a fraction, e.g. 2.0 gives "2" and 0.125 gives "0.125".
	 * The decimal separator follows the default locale.
	 */
	public static String doubleToString(double value) {
		if (value == 0) {
			value = (double) 0;
		}
		java.text.NumberFormat fmt = java.text.NumberFormat.getInstance();
		fmt.setMinimumFractionDigits(0);
		fmt.setMaximumFractionDigits(100);
		fmt.setGroupingUsed(false);
		return fmt.format(value);
	}

	public static String identity(String str) {
		return str;
	}

	/**
	 * Needs at least one character: an empty string makes substring(0, 1) throw.
	 */
	public static String capitalize(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() <= 0;
	}

	/**
	 * The method encode a string to the application/x-www-form-urlencoded MIME format, using UTF-8 encoding.
	 * 
	 * @param src The string to encode.
	 * @return Encoded string, or the input if UTF-8 is not supported.
	 */
	public static String urlEncode(String src) {
		// URLEncoder turns spaces into '+' and escapes reserved characters as %XX; the fallback to
		// the raw string only applies if UTF-8 were unsupported.
		try {
			return java.net.URLEncoder.encode(src, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return src;
		}
	}

	/**
	 * The method decodes a application/x-www-form-urlencoded string using UTF-8 encoding.
	 * 
	 * @param src The url encoded string.
	 * 
	 * @return Decoded string.
	 */
	public static String urlDecode(String src) throws RSBException {
		// '+' decodes to a space; a malformed escape such as "%zz" makes URLDecoder throw
		// IllegalArgumentException, which is not caught here.
		try {
			return java.net.URLDecoder.decode(src, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * The method encode a string to the application/x-www-form-urlencoded MIME format (using UTF-8), optionally making the hex part of escape sequences uppercase.
	 * 
	 * @param input The string to encode.
	 * @param upperHex Whether the hex digits of escape sequences are made uppercase.
	 * @return Encoded string.
	 */
	public static String urlEncodeUpperHex(String input, boolean upperHex) throws RSBException {
		// The loop stops two characters before the end so ch[i + 2] stays in range; it uppercases
		// the two characters after each '%', turning "%2f" into "%2F".
		String result = urlEncode(input);

		if (isEmpty(result))
			return result;

		if (upperHex) {
			char[] ch = result.toCharArray();

			for (int i = 0; i < ch.length - 2; i++) {
				if (ch[i] == '%') {
					ch[i + 1] = Character.toUpperCase(ch[i + 1]);
					ch[i + 2] = Character.toUpperCase(ch[i + 2]);
				}
			}

			result = new String(ch);
		}

		return result;
	}

	/**
	 * The method converts a string to standard XML ids in general (also including the namespace prefix).
	 */
	public static String toSafeXmlName(String value) {
		// replace all invalid characters in the string, only allow
		// A-Z, a-z, 0-9, -, _, and a single : (namespace prefix separator)
		StringBuffer sb = new StringBuffer();
		// Keeps A-Z, a-z, 0-9, '-', '_' and the first ':'. Each run of other characters becomes a
		// single '_', and later colons also become '_' unless one was just written.
		// bRemoveLastUnderscore marks that the last output was a literal '_', so repeated literal
		// underscores collapse to one. Examples: "x:y:z" gives "x:y_z", "a..b" gives "a_b", "a__b"
		// gives "a_b", while "a _b" gives "a__b" because the first underscore came from the space.
		boolean bNsPrefix = false;
		boolean bRemoveLastUnderscore = false;
		char previous = '.';

		for (int nPos = 0; nPos < value.length(); nPos++) {
			char c = value.charAt(nPos);

			// The colon is allowed yet handled on its own branch, since only its first occurrence
			// survives.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '-') || (c == '_') || (c == ':')) {
				if (c == ':') {
					// only one colon is allowed
					if (!bNsPrefix) {
						bNsPrefix = true;
						sb.append(c);
						previous = c;
					} else {
						if (previous != '_') {
							previous = '_';
							sb.append(previous);
							bRemoveLastUnderscore = false;
						}
					}
				} else if (c == '_') {
					if (previous != '_' || !bRemoveLastUnderscore) {
						bRemoveLastUnderscore = true;
						sb.append(c);
					} else {
						bRemoveLastUnderscore = true;
					}
					previous = c;

				} else {
					previous = c;
					sb.append(c);
					bRemoveLastUnderscore = false;
				}
			} else if (previous != '_') {
				previous = '_';
				sb.append(previous);
				bRemoveLastUnderscore = false;
			}
		}

		return sb.toString();
	}

	/**
	 * The method converts a string to standard non-nested XML names (not including a namespace prefix).
	 */
	public static String toIdentifier(String name) {
		// Stricter than toSafeXmlName: colons and hyphens are replaced as well, and any two
		// adjacent underscores collapse, whether literal or produced by replacement. Example:
		// "a-b__c" gives "a_b_c" and "x:y" gives "x_y".
		StringBuffer sb = new StringBuffer();
		char previous = '.';

		for (int pos = 0; pos < name.length(); pos++) {
			char c = name.charAt(pos);

			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '_')) {
				if (!(previous == '_' && c == '_'))
					sb.append(c);

				previous = c;
			} else if (previous != '_') {
				previous = '_';
				sb.append(previous);
			}
		}

		return sb.toString();
	}

	/**
	 * The method replaces brackets and single quotes in a string with underscores.
	 */
	public static String stripBrackets(String str) {
		// Each run of '[', ']' and '\'' becomes one '_', and a replaced character right after a
		// literal '_' adds nothing. Example: "[a]['b']" gives "_a_b_".
		StringBuffer sb = new StringBuffer();
		char previous = '.';

		for (int pos = 0; pos < str.length(); pos++) {
			char c = str.charAt(pos);

			if (c == '[' || c == ']' || c == '\'') {
				if (previous != '_') {
					sb.append('_');
					previous = '_';
				}
			} else {
				sb.append(c);
				previous = c;
			}
		}

		return sb.toString();
	}

	/**
	 * Null becomes ""; otherwise trim removes leading and trailing characters up to U+0020.
	 */
	public static String trimNullSafe(String src) {
		if (src == null) {
			return EMPTY;
		}
		return src.trim();
	}

	/**
	 * Replace all characters that may interfere with XML encoding (',",&,<,>) with their respective XML entities.
	 */
	public static String escapeXml(String src) {
		// The entity table is filled on first use; its keys are the decimal char code as a string,
		// e.g. '&' (38) is looked up as "38". Only these five characters are replaced, so "a<b &
		// c" becomes "a&lt;b &amp; c".
		if (XML_ENTITY_MAP == null) {
			XML_ENTITY_MAP = new java.util.Hashtable();
			XML_ENTITY_MAP.put("39", "&apos;");
			XML_ENTITY_MAP.put("34", "&quot;");
			XML_ENTITY_MAP.put("38", "&amp;");
			XML_ENTITY_MAP.put("60", "&lt;");
			XML_ENTITY_MAP.put("62", "&gt;");
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < src.length(); i++) {
			char ch = src.charAt(i);
			// Each char is turned into its decimal code string for the table lookup; unmatched
			// chars are copied through.
			if (XML_ENTITY_MAP.containsKey("" + (int) ch)) {
				sb.append(XML_ENTITY_MAP.get("" + (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Remove XML entities
	 */
	public static String unescapeXml(String xml) {
		// Decodes the five named entities and numeric references; after a match i is moved onto
		// the ';' so the loop increment steps past it. Example: "abc&#x0D;def" reads hex "0D" as
		// 13 and yields "abc\rdef", and "&#82;" yields 'R'. The "&#x" test is case-insensitive
		// through toLowerCase. An '&' that starts none of these forms is copied as is.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < xml.length(); i++) {
			if (xml.charAt(i) == '&') {
				// Each length check comes before its substring so an '&' near the end cannot index
				// past the string.
				if (xml.length() >= i + 4 && xml.substring(i, i + 4).equals("&lt;")) {
					sb.append('<');
					i += 3;
				} else if (xml.length() >= i + 4 && xml.substring(i, i + 4).equals("&gt;")) {
					sb.append('>');
					i += 3;
				} else if (xml.length() >= i + 5 && xml.substring(i, i + 5).equals("&amp;")) {
					sb.append('&');
					i += 4;
				} else if (xml.length() >= i + 6 && xml.substring(i, i + 6).equals("&apos;")) {
					sb.append('\'');
					i += 5;
				} else if (xml.length() >= i + 6 && xml.substring(i, i + 6).equals("&quot;")) {
					sb.append('"');
					i += 5;
				} else if (xml.length() >= i + 3 && xml.substring(i, i + 3).toLowerCase().equals("&#x")) {
					if (i + 3 < xml.length()) {
						int end = xml.indexOf(';', i + 3);
						if (end != -1) {
							String hexstr = xml.substring(i + 3, end);
							if (hexstr.length() != 0) {
								// parseHexLong parses through Integer.parseInt, so a non-hex value
								// throws NumberFormatException out of this method, while the
								// decimal branch below catches its own parse errors.
								char c = (char) StringUtils.parseHexLong(hexstr);
								sb.append(c);
								i = end;
							}
						}
					}
				} else if (xml.length() > i + 1 && xml.charAt(i + 1) == '#') {
					if (i + 2 < xml.length()) {
						int end = xml.indexOf(';', i + 2);
						if (end != -1) {
							try {
								String str = xml.substring(i + 2, end);
								if (str.length() == 0)
									continue;

								char c = (char) Integer.parseInt(str);
								sb.append(c);
							} catch (Exception ex) {
							}

							i = end;
						}
					}
				} else {
					sb.append('&');
				}
			} else {
				sb.append(xml.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Wraps the text in double quotes and escapes quote, backslash and the usual control escapes;
	 * null gives an unquoted empty string, while the empty string gives two quote characters. A
	 * '/' is escaped only right after '<', so "</" becomes "<\/".
	 */
	public static String toJsonString(String inputStr) {
		if (inputStr == null) {
			return "";
		}
		char ch = 0;
		StringBuffer sb = new StringBuffer();
		sb.append('"');
		for (int pos = 0; pos < inputStr.length(); pos++) {
			char lastCh = ch;
			ch = inputStr.charAt(pos);
			switch (ch) {
			case '"':
			case '\\':
				sb.append('\\').append(ch);
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '/':
				// lastCh holds the previous input char, so only a '/' directly after '<' gets the
				// backslash.
				if (lastCh == '<')
					sb.append('\\');
				sb.append(ch);
				break;
			default:
				// control characters and the ranges 0x80-0x9F and 0x2000-0x20FF are written as \\uXXXX escapes
				if (ch < ' ' || (ch >= (char) 0x80 && ch < (char) 0xa0) || (ch >= (char) 0x2000 && ch < (char) 0x2100)) {
					String hex = "000" + longToHex(ch, 4, false);
					sb.append("\\u" + hex.substring(hex.length() - 4));
				} else {
					sb.append(ch);
				}
				break;
			}
		}
		sb.append('"');
		return sb.toString();
	}

	public static String unescapeJson(String jsonStr) {
		StringBuffer sb = new StringBuffer();
		if (jsonStr == null)
			return sb.toString();
		for (int i = 0; i < jsonStr.length(); i++) {
			char c = jsonStr.charAt(i);
			// The index check leaves a backslash in the last position as a plain character.
			if (c == '\\' && i < jsonStr.length() - 1) {
				char cNext = jsonStr.charAt(i + 1);
				switch (cNext) {
				case '"':
					sb.append('"');
					i++;
					break;
				case '/':
					sb.append('/');
					i++;
					break;
				case '\\':
					sb.append('\\');
					i++;
					break;
				case 'b':
					sb.append('\b');
					i++;
					break;
				case 'f':
					sb.append('\f');
					i++;
					break;
				case 'n':
					sb.append('\n');
					i++;
					break;
				case 'r':
					sb.append('\r');
					i++;
					break;
				case 't':
					sb.append('\t');
					i++;
					break;
				case 'u':
					// Needs i + 5 inside the string. With four valid digits the case breaks;
					// otherwise control falls through to default, which copies only the backslash.
					if (i < jsonStr.length() - 5) {
						char c1 = jsonStr.charAt(i + 2);
						char c2 = jsonStr.charAt(i + 3);
						char c3 = jsonStr.charAt(i + 4);
						char c4 = jsonStr.charAt(i + 5);

						if (isHexDigit(c1) && isHexDigit(c2) && isHexDigit(c3) && isHexDigit(c4)) {
							sb.append((char) ((hexDigitValue(c1) << 12) + (hexDigitValue(c2) << 8) + (hexDigitValue(c3) << 4) + (hexDigitValue(c4))));
							i += 5;
							break;
						}
					}
				default:
					sb.append(c);
					break;
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isHexDigit(char c) {
		return ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'));
	}

	/**
	 * Maps a hex digit to 0-15 by offset arithmetic. Example 'c': 'c' − '0' is 51; the lowercase
	 * step subtracts 'a' − 'A' (32), giving 19; 19 exceeds 9, so 'A' − '0' (17) is removed and 10
	 * added, giving 12. Callers must check isHexDigit first.
	 */
	private static int hexDigitValue(char c) {
		int value = c - '0';
		if (c >= 'a' && c <= 'f') {
			value = value - 'a' + 'A'; // lower case to upper case
		}
		if (value > 9) {
			value = value - ('A' - '0') + 10; // letters A-F
		}

		return value;
	}

	/**
	 * Replaces in the input the first instance of search with replacer. The search string is looked up in the lower-cased input.
	 * 
	 * @param src The string to search in.
	 * @param search The string to replace.
	 * @param replacer The string to replace the first instance of target-string with.
	 * 
	 * @return The string after the replace operation.
	 */
	public static String replaceFirstIgnoreCase(String src, String search, String replacer) {

		// Only src is lowercased, so search has to be given in lower case to match; the text
		// around the match keeps its case. Example: src "Hello World", search "world", replacer
		// "There" gives "Hello There".
		if (isEmpty(src) && isEmpty(search))
			return src;

		// A null replacer deletes the match.
		if ((replacer == null))
			replacer = "";

		String lowerSrc = src.toLowerCase();
		int index = lowerSrc.indexOf(search);

		if (index == -1) {
			return src;
		}

		String start = src.substring(0, index);
		String end = src.substring(index + search.length());
		return start + replacer + end;
	}

	/**
	 * Replaces in the input the all matches with specified pattern with the replacement string.
	 * 
	 * @param input The input string.
	 * @param pattern The regular pattern to replace.
	 * @param replacement The string use to replace.
	 * 
	 * @return The string after the replace operation.
	 */

	public static String replaceAllRegex(String input, String pattern, String replacement) {
		// pattern and replacement follow String.replaceAll syntax, so '$' and '\\' in the
		// replacement refer to groups or escapes; null or empty input is returned without
		// compiling the pattern.
		String result = input;

		// using regular expression
		if (input != null && input.length() > 0) {
			result = input.replaceAll(pattern, replacement);
		}

		return result;
	}

	public static String[] splitTrimmed(String value, String delimiter) {
		return splitTrimmed(value, false, delimiter);
	}

	public static String[] splitComma(String value, boolean RemoveEmpty) {
		return splitTrimmed(value, RemoveEmpty, ",");
	}

	/**
	 * Splits on the literal delimiter (quoted by quoteRegex) with limit -1 so trailing empty
	 * fields survive, then trims each piece. Empty removal happens before the per-piece trim, so
	 * whitespace-only pieces stay as "". Example: " a, ,b, " with "," and removal on gives ["a",
	 * "", "b"]. Null input gives null.
	 */
	public static String[] splitTrimmed(String value, boolean bRemoveEmptys, String delimiter) {
		if (value == null)
			return null;

		String str = value;

		// Trimming the whole value first removes blanks before the first and after the last piece.
		String[] params = trimNullSafe(value).split(quoteRegex(delimiter), -1);

		Vector v = new Vector();

		for (int p = 0; p < params.length; p++) {
			if (bRemoveEmptys && !isEmpty(params[p]) || !bRemoveEmptys)
				v.add(params[p]);
		}

		// Reached only when removal dropped every piece, e.g. for "" or ",,".
		if (v.size() == 0)
			return new String[0];

		params = new String[v.size()];
		v.toArray(params);

		for (int p = 0; p < params.length; p++) {
			params[p] = trimNullSafe(params[p]);
		}

		return params;
	}

	public static String joinStrings(String delimiter, String[] value) {
		return joinStrings(delimiter, value, 0, (value != null) ? value.length : 0);
	}

	/**
	 * The delimiter goes only between items. Example: delimiter "-", items ["a", "b", "c"], start
	 * 1, count 5 gives "b-c". Null items print as "null".
	 */
	public static String joinStrings(String delimiter, String[] value, int startIdx, int count) {
		if (value == null)
			return "";

		// A count larger than what remains is cut at the array end.
		int endIdx = Math.min(startIdx + count, value.length);
		StringBuffer sb = new StringBuffer();

		for (int i = startIdx; i < endIdx; i++) {
			if (i != startIdx)
				sb.append(delimiter);
			sb.append(value[i]);
		}

		return sb.toString();
	}

	/**
	 * Decodes with the platform default charset, unlike bytesToUtf8String.
	 */
	public static String bytesToString(byte[] bytes) {
		return decodeBytes(bytes, 0, bytes.length);
	}

	static String decodeBytes(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length);
	}

	/**
	 * Fills names and values in parallel from "name=value" pairs separated by ';', after clearing
	 * both. A pair is kept only if '=' splits it into exactly two non-empty parts. Example:
	 * "a=1;b=;c=3=4;d=5" yields names [a, d] and values [1, 5]. Names and values are not trimmed.
	 */
	public static void parseNameValuePairs(String fields, Vector names, Vector values) throws QueryException {
		if (names == null || values == null) {
			throw new QueryException("The names or values cannot be null.");
		}

		names.clear();
		values.clear();
		if (fields != null && fields.length() > 0) {
			String[] namevals = fields.split(";");

			for (int i = 0; i < namevals.length; i++) { // iterate name/value pairs
				// String.split drops trailing empty parts, so "b=" gives one part and is skipped.
				String[] nameval = namevals[i].split("=");
				if (nameval.length == 2 && !isEmpty(nameval[0]) && !isEmpty(nameval[1])) {
					names.add(nameval[0]);
					values.add(nameval[1]);
				}
			}
		}
	}

	// Big-endian byte representation of a long value
	public static byte[] longToBytes(long lVal, int byteCnt) {
		// Example: longToBytes(258, 2) gives {0x01, 0x02}. With fewer than eight bytes the high
		// bytes are dropped; with more, the arithmetic shift fills the extra leading bytes with
		// the sign, 0x00 or 0xFF.
		byte[] b = new byte[byteCnt];

		StringUtils.writeLongBytes(lVal, b, 0, byteCnt);
		return b;
	}

	/**
	 * Fills b[nIdx] to b[nIdx + nCnt − 1] from the last position backwards, taking the lowest byte
	 * each time, so the most significant byte lands first.
	 */
	public static void writeLongBytes(long lVal, byte[] b, int nIdx, int nCnt) {
		for (int i = nIdx + nCnt - 1; i >= nIdx; i--) {
			byte val = (byte) (lVal & 0xFF);
			b[i] = val;
			lVal = lVal >> 8;
		}
	}

	/**
	 * Produces 2 × nCnt hex digits for the low nCnt bytes of lVal.
	 */
	public static String longToHex(long lVal, int nCnt, boolean hexUpper) {
		return bytesToString(bytesToHex(longToBytes(lVal, nCnt), hexUpper));
	}

	public static byte[] bytesToHex(byte[] bytes, boolean hexUpper) {
		return bytesToHex(bytes, 0, bytes.length, hexUpper);
	}

	/**
	 * Clamps nCnt to the bytes left after nStart and returns twice as many hex digit bytes.
	 */
	public static byte[] bytesToHex(byte[] bytes, int nStart, int nCnt, boolean hexUpper) {
		if (nStart + nCnt > bytes.length)
			nCnt = bytes.length - nStart;
		byte[] result = new byte[nCnt * 2];
		StringUtils.encodeHex(bytes, nStart, result, 0, nCnt, hexUpper);
		return result;
	}

	/**
	 * Writes two ASCII digits per input byte into target and returns how many were written. Both
	 * counts are clamped: to the source bytes after nStart and to the whole pairs that fit after
	 * nTarStart. Masking after the shift handles negative bytes: (byte) 0xAB is -85, and (-85 >>
	 * 4) & 0xf is 0xA.
	 */
	public static int encodeHex(byte[] bytes, int nStart, byte[] target, int nTarStart, int nCnt, boolean hexUpper) {
		if (nStart + nCnt > bytes.length)
			nCnt = bytes.length - nStart;
		// At most (target.length − nTarStart) / 2 source bytes are encoded, so writes stay inside
		// target.
		if (nTarStart + nCnt * 2 > target.length)
			nCnt = (target.length - nTarStart) / 2;
		char digits[] = hexUpper ? HEX_DIGITS_UPPER : HEX_DIGITS_LOWER;
		int nTarIdx = nTarStart;

		for (int i = nStart, limit = nStart + nCnt; i < limit; i++) {
			int b = bytes[i];
			target[nTarIdx++] = (byte) digits[(b >> 4) & 0xf];
			target[nTarIdx++] = (byte) digits[b & 0xf];
		}

		return nCnt * 2;
	}

	public static byte[] hexToBytes(byte[] bytes) throws QueryException {
		return hexToBytes(bytes, 0, bytes.length);
	}

	/**
	 * Decodes nCnt hex digit bytes starting at nStart; an odd count raises a QueryException.
	 */
	public static byte[] hexToBytes(byte[] bytes, int nStart, int nCnt) throws QueryException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes, nStart, nCnt);

		try {
			copyHexDecoded(bais, baos);
			return baos.toByteArray();
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads up to 4096 digits at a time and writes half as many bytes. All exceptions, the
	 * odd-count one included, are rewrapped in a QueryException.
	 */
	private static void copyHexDecoded(InputStream in, OutputStream out) throws QueryException {
		int numRead;
		byte[] buf = new byte[4096];
		byte[] outBuf = new byte[buf.length / 2];

		try {
			for (numRead = 0; (numRead = in.read(buf)) > 0;) {
				// A ByteArrayInputStream returns full even-sized chunks until the last one, so
				// only an odd total length triggers this check.
				if (numRead % 2 != 0)
					throw new QueryException("Invalid HEX-encoded data.");

				out.write(outBuf, 0, decodeHexChunk(buf, 0, outBuf, 0, numRead));
			}
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Combines each pair of ASCII hex digits into one byte, the first giving the high nibble and
	 * the second the low. Digits at or above 'a' have 'a' − 10 removed, those at or above 'A' have
	 * 'A' − 10 removed, others have '0' removed. Example: "3c" gives (3 << 4) | 12 = 0x3C. cnt
	 * must be even and out must hold cnt / 2 bytes from outOff.
	 */
	private static int decodeHexChunk(byte[] in, int inOff, byte[] out, int outOff, int cnt) {
		int mask1 = 0x0F;
		int mask2 = 0xF0;

		int count = 0;
		for (int j = 0; j < cnt;) {
			out[outOff + count] = (byte) (((((in[inOff + j] - (in[inOff + j] >= 'a' ? 'a' - 10 : (in[inOff + j] >= 'A' ? 'A' - 10 : '0'))) << 4) & mask2)));
			out[outOff + count] |= (byte) (((in[inOff + j + 1] - (in[inOff + j + 1] >= 'a' ? 'a' - 10 : (in[inOff + j + 1] >= 'A' ? 'A' - 10 : '0'))) & mask1));
			j += 2;
			count++;
		}

		return count;
	}

	/**
	 * Decodes the two digits at pos and pos + 1 into one byte.
	 */
	public static byte hexByteAt(byte[] bytes, int pos) {
		byte[] result = new byte[1];
		StringUtils.decodeHexChunk(bytes, pos, result, 0, 2);
		return result[0];
	}

	/**
	 * Integer.parseInt limits the value to int range: "7FFFFFFF" is the largest accepted, and
	 * "FFFFFFFF" throws NumberFormatException.
	 */
	public static long parseHexLong(String value) {
		return Integer.parseInt(value, 16);
	}

	public static String escapeHtml(String src) {
		return escapeHtml(src, false);
	}

	/**
	 * Escapes '"', '&', '<' and '>' but not the apostrophe, and writes every char from 0xA0 up as
	 * a decimal reference, e.g. U+20AC as "&#8364;"; intToString has grouping off so no separator
	 * enters the number. With bEscapeWhitespace, spaces alternate between ' ' and "&nbsp;", so
	 * three spaces give " &nbsp; ".
	 */
	public static String escapeHtml(String src, boolean bEscapeWhitespace) {
		StringBuffer result = new StringBuffer(src.length());
		boolean lastWhiteSpace = false;
		for (int i = 0, len = src.length(); i < len; i++) {
			char ch = src.charAt(i);

			if (ch == ' ' && bEscapeWhitespace) {
				if (lastWhiteSpace) {
					lastWhiteSpace = false;
					result.append("&nbsp;");
				} else {
					lastWhiteSpace = true;
					result.append(' ');
				}
			} else {
				lastWhiteSpace = false;

				if (ch == '"')
					result.append("&quot;");
				else if (ch == '&')
					result.append("&amp;");
				else if (ch == '<')
					result.append("&lt;");
				else if (ch == '>')
					result.append("&gt;");

				else {
					// characters from 0xA0 up are written as numeric references
					int ascii = 0xFFFF & (int) ch;

					// Characters below 0xA0, control chars included, pass through unchanged.
					if (ascii < 0xA0)
						result.append(ch);
					else
						result.append("&#").append(intToString(ascii)).append(';');
				}
			}
		}

		return result.toString();
	}

	/**
	 * Scans once: an '&' starts collecting an entity name until ';'. "#n" and "#xh" become that
	 * char; lt, gt, apos, quot and amp, in any case, become their characters; unknown names are
	 * written back as "&name;". Example: "a & b &amp; c" gives "a & b & c". A malformed number
	 * such as "&#zz;" throws NumberFormatException.
	 */
	public static String unescapeHtml(String src) {
		StringBuffer stringBuffer = new StringBuffer();
		StringBuffer entityInProgress = new StringBuffer();
		boolean collectingEntity = false;
		char character;

		for (int i = 0; i < src.length(); i++) {
			character = src.charAt(i);
			if (collectingEntity) {
				// check for end of entity
				if (character == ';') {
					collectingEntity = false;
					String value = entityInProgress.toString();
					if (value.startsWith("#x") || value.startsWith("#X"))
						stringBuffer.append((char) Integer.parseInt(value.substring(2), 16));
					else if (value.startsWith("#"))
						stringBuffer.append((char) Integer.parseInt(value.substring(1)));
					else if (value.equalsIgnoreCase("lt"))
						stringBuffer.append('<');
					else if (value.equalsIgnoreCase("gt"))
						stringBuffer.append('>');
					else if (value.equalsIgnoreCase("apos"))
						stringBuffer.append('\'');
					else if (value.equalsIgnoreCase("quot"))
						stringBuffer.append('"');
					else if (value.equalsIgnoreCase("amp"))
						stringBuffer.append('&');
					else if (value.equalsIgnoreCase("gt"))
						stringBuffer.append('>');
					else
						stringBuffer.append('&').append(value).append(';');
					entityInProgress.setLength(0);
				} else if (character == '&') {
					// the previous ampersand was a stray one
					stringBuffer.append('&').append(entityInProgress.toString());
					// A second '&' before any ';' writes the first one back with the text
					// collected so far, and collection restarts for the new '&'.
					entityInProgress.setLength(0);
				} else {
					entityInProgress.append(character);
				}
			} else {
				if (character == '&') {
					collectingEntity = true;
				} else {
					stringBuffer.append(character);
				}
			}
		}

		// Text after an '&' with no closing ';' is restored as written.
		if (collectingEntity)
			stringBuffer.append('&').append(entityInProgress.toString());
		return stringBuffer.toString();
	}

	/**
	 * Standard base64 of the UTF-8 bytes of value; null or empty input gives "" through
	 * base64Encode.
	 */
	public static String base64EncodeString(String value) throws QueryException {
		return base64Encode(getUtf8Bytes(value));
	}

	public static String base64Encode(byte[] value) {
		// Null or empty input gives "" without calling the encoder.
		if (value == null || value.length <= 0)
			return "";

		return java.util.Base64.getEncoder().encodeToString(value);
	}

	/**
	 * Reads value as UTF-8 text holding base64 and returns the decoded bytes as UTF-8 text.
	 */
	public static String base64DecodeBytesToString(byte[] value) throws QueryException {
		return base64Decode(bytesToUtf8String(value));
	}

	/**
	 * Empty or null gives ""; otherwise the decoded bytes are read as UTF-8.
	 */
	public static String base64Decode(String src) throws QueryException {
		if (!isEmpty(src))
			return bytesToUtf8String(base64DecodeToBytes(src));
		return "";
	}

	/**
	 * The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
	 * wrapped input decodes; empty or null input returns null, not an empty array.
	 */
	public static byte[] base64DecodeToBytes(String src) throws QueryException {
		if (!isEmpty(src)) {
			try {
				return java.util.Base64.getMimeDecoder().decode(src);
			} catch (Exception e) {
				throw new QueryException(e);
			}
		}

		return null;
	}

	/**
	 * Searching resumes after the inserted replacement, so a replacement containing find is not
	 * rescanned. Example: "aa" with find "a" and replace "ba" gives "baa" and then "baba".
	 */
	public static String replaceAllLiteral(String str, String find, String replace) {
		if (isEmpty(str))
			return str;

		int pos = str.indexOf(find, 0);

		while (pos != -1) {
			str = str.substring(0, pos) + replace + str.substring(pos + find.length());
			pos = str.indexOf(find, pos + replace.length());
		}

		return str;
	}

	/**
	 * The method removes whitespace, '|' and '$' characters at the end of a string.
	 */
	public static String trimTrailingWhitespace(String str) {
		if (isEmpty(str))
			return str;

		return str.replaceAll("[\\s | $]+$", "");
	}

	/**
	 * The method removes whitespace, '|' and '$' characters at the start of a string.
	 */
	public static String trimLeadingWhitespace(String str) {
		if (isEmpty(str))
			return str;

		return str.replaceAll("^[\\s | $]+", "");
	}

	/**
	 * The method quotes a string so that it is matched literally by a regular expression.
	 */
	public static String quoteRegex(String src) {
		// Wraps src in \Q...\E so regex metacharacters lose their meaning. An embedded "\E" would
		// end the quote early, so each one is emitted as end-quote, an escaped backslash and 'E',
		// then a new quote: a\Eb becomes \Qa\E\\E\Qb\E. Empty and null input are returned
		// unchanged.
		if (isEmpty(src))
			return src;

		if (src.indexOf("\\E") == -1)
			return "\\Q" + src + "\\E";

		StringBuffer q = new StringBuffer(src.length() * 2);
		q.append("\\Q");
		int pos = 0;
		int nextQE = 0;

		// The text between successive "\E" occurrences is appended inside the open quote.
		while ((nextQE = src.indexOf("\\E", pos)) != -1) {
			q.append(src.substring(pos, nextQE));
			pos = nextQE + 2;
			q.append("\\E\\\\E\\Q");
		}

		q.append(src.substring(pos, src.length()));

		q.append("\\E");

		return q.toString();
	}

	/**
	 * Sorts in place in natural order and returns the same array.
	 */
	public static String[] sortStrings(String[] strings) {
		if (strings == null || strings.length <= 0)
			return strings;

		java.util.Arrays.sort(strings);

		return strings;
	}

	/**
	 * Sorts in place; a null comparator means natural ordering.
	 */
	public static Object[] sortArray(Object[] objs, Comparator comparator) {
		if (objs == null || objs.length <= 0)
			return objs;

		java.util.Arrays.sort(objs, comparator);

		return objs;
	}

	/**
	 * Doubles every apostrophe so MessageFormat treats it as literal text rather than a quote
	 * marker, leaving {n} placeholders active. Example: "It's {0}" with ["x"] gives "It's x";
	 * undoubled, the apostrophe would hide the placeholder.
	 */
	public static String formatMessage(String src, String[] args) {
		if (isEmpty(src))
			return "";

		return MessageFormat.format(src.replaceAll("'", "''"), args);
	}

	public static byte[] getUtf8Bytes(String s) throws QueryException {
		return getBytes(s, UTF8_CHARSET);
	}

	/**
	 * Null gives null; an unknown charset name is wrapped in a QueryException.
	 */
	public static byte[] getBytes(String s, String charset) throws QueryException {
		if (s == null)
			return null;

		try {
			return s.getBytes(charset);
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	public static String bytesToUtf8String(byte[] bytes) throws QueryException {
		if (bytes == null)
			return null;

		return bytesToUtf8String(bytes, 0, bytes.length);
	}

	public static String bytesToUtf8String(byte[] bytes, int nOff, int nLen) throws QueryException {
		return bytesToString(bytes, nOff, nLen, UTF8_CHARSET);
	}

	public static String bytesToString(byte[] bytes, String charset) throws QueryException {
		if (bytes == null)
			return null;

		return bytesToString(bytes, 0, bytes.length, charset);
	}

	/**
	 * The decoder replaces malformed bytes rather than throwing; only an unknown charset or
	 * out-of-range offsets end in a QueryException.
	 */
	public static String bytesToString(byte[] bytes, int nOff, int nLen, String charset) throws QueryException {
		if (bytes == null)
			return null;

		try {
			return new String(bytes, nOff, nLen, charset);
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	public static String getExceptionMessage(Throwable e) {
		return e.getMessage();
	}

	/**
	 * Captures printStackTrace output in memory; the flush is needed because PrintWriter buffers,
	 * and the text is encoded and read back in the platform default charset.
	 */
	public static String stackTraceToString(Throwable e) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(bos);

		e.printStackTrace(writer);
		writer.flush();
		return bos.toString();
	}

	/**
	 * Returns whatever the context holds under "http.service", without the null check
	 * getFileService makes.
	 */
	public static RSBHttpService getHttpService(RSBContext context) {
		return (RSBHttpService) context.getService(HTTP_SERVICE);
	}

	/**
	 * Every file helper that takes a context goes through here, so a context without
	 * "file.service" fails with a QueryException naming the key.
	 */
	public static RSBFileService getFileService(RSBContext context) throws RSBException {
		RSBFileService fs = (RSBFileService) context.getService(FILE_SERVICE);
		if (fs == null) {
			throw new QueryException("The Service '" + FILE_SERVICE + "' can not be found.");
		}
		return fs;
	}

	// Date utilities.
	public static Date now() {
		return new Date();
	}

	public static Date now2() {
		return new Date();
	}

	public static Date parseDate(String dateStr) throws ParseException {
		return parseDate(dateStr, false);
	}

	public static Date parseDate(String dateStr, boolean useGmt) throws ParseException {
		return parseDateFlexible(dateStr, useGmt);
	}

	/**
	 * Tries a fixed sequence of parsers and returns the first success: the default-locale
	 * date-time format, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss", "EEE, dd MMM yyyy
	 * HH:mm:ss z", "yyyy/MM/dd HH:mm:ss" and "yyyy-MM-dd". DateFormat.parse reads from the start
	 * and ignores trailing text, so the earliest pattern that matches a prefix wins and the order
	 * decides the result.
	 */
	public static Date parseDateFlexible(String dateStr, boolean useGmt) throws ParseException {
		Date result = null;

		try {
			java.text.DateFormat formatter = java.text.DateFormat.getDateTimeInstance();

			// useGmt sets GMT on the patterns that are not fixed to a zone; the 'Z'-suffixed ISO
			// pattern below is always read in GMT.
			if (useGmt) {
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			}

			result = formatter.parse(dateStr);
		} catch (ParseException e) {
			try {
				java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				result = formatter.parse(dateStr);
			} catch (ParseException e2) {
				try {
					java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

					if (useGmt) {
						formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					}

					result = formatter.parse(dateStr);
				} catch (ParseException e3) {
					try {
						java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");

						if (useGmt) {
							formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
						}

						result = formatter.parse(dateStr);
					} catch (ParseException e4) {
						// try other types
						try {
							java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

							if (useGmt) {
								formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
							}

							result = formatter.parse(dateStr);
						} catch (ParseException e5) {
							try {
								java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd");

								if (useGmt) {
									formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
								}

								result = formatter.parse(dateStr);
							} catch (ParseException e6) {
								// Styles run from SHORT (3) to FULL (0); every date and time style
								// pair of the default locale is tried, then date-only and
								// time-only styles.
								for (int i = 3; i >= 0; i--) {
									for (int j = 3; j >= 0; j--) {
										try {
											return java.text.DateFormat.getDateTimeInstance(i, j).parse(dateStr);
										} catch (ParseException ex) {
										}
									}
								}

								for (int i = 3; i >= 0; i--) {
									try {
										return java.text.DateFormat.getDateInstance(i).parse(dateStr);
									} catch (ParseException ex) {
									}
								}

								for (int i = 3; i >= 0; i--) {
									try {
										return java.text.DateFormat.getTimeInstance(i).parse(dateStr);
									} catch (ParseException ex) {
									}
								}

								// A string of digits only is taken as a tick count and converted
								// with fileTimeToMillis; zero falls through.
								try {
									if (isAllDigits(dateStr)) {

										long nValue = StringUtils.parseLongOr(dateStr, -1);

										if (nValue > 0) {

											return new Date(fileTimeToMillis(nValue));
										}
									}
								} catch (Exception e7) {
								}

								// The last resort is Date.parse, which throws
								// IllegalArgumentException when nothing fits.
								return new Date(Date.parse(dateStr));
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Null and empty give false; Character.isDigit also accepts non-ASCII digits.
	 */
	private static boolean isAllDigits(String src) {
		if (isEmpty(src))
			return false;

		for (int i = 0; i < src.length(); i++) {
			if (!Character.isDigit(src.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Divides 100-nanosecond ticks by 10000 to get milliseconds, truncating, and subtracts a fixed
	 * millisecond offset. millisToFileTime applies the same offset in reverse, so converting 0
	 * there and back gives 0.
	 */
	public static long fileTimeToMillis(long nValue) {
		return (nValue / 10000) - 11644473600000l;
	}

	/**
	 * Adds the offset, then scales milliseconds to 100-nanosecond units; formatDate's "file"
	 * format uses it.
	 */
	public static long millisToFileTime(long nValue) {
		return (nValue + 11644473600000l) * 10000;
	}

	public static Date parseDate(String dateStr, String format) throws ParseException {
		return parseDate(dateStr, format, false);
	}

	public static Date parseDate(String dateStr, String format, boolean useGmt) throws ParseException {
		return parseDateWithFormat(dateStr, format, useGmt);
	}

	/**
	 * An empty format uses the default-locale date-time format, otherwise the given
	 * SimpleDateFormat pattern. Any exception, a bad pattern included, falls back to Date.parse,
	 * which throws IllegalArgumentException if it fails too.
	 */
	public static Date parseDateWithFormat(String dateStr, String format, boolean useGmt) {
		try {
			if (isEmpty(format)) {
				java.text.DateFormat formatter = java.text.DateFormat.getDateTimeInstance();

				if (useGmt) {
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				}

				return formatter.parse(dateStr);
			} else {
				java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(format);

				if (useGmt) {
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				}

				return formatter.parse(dateStr);
			}

		} catch (Exception e) {
			return new Date(Date.parse(dateStr));
		}
	}

	public static String formatDate(Date dt) {
		return formatDate(dt, "");
	}

	public static String formatDate(Date dt, String newFormat) {
		return formatDateInDefaultZone(dt, newFormat);
	}

	/**
	 * US date symbols keep day and month names in English under any default locale, and the zone
	 * is always GMT.
	 */
	public static String formatRfc1123(Date dt) {
		Locale loc = Locale.US;

		java.text.DateFormat formatter = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new java.text.DateFormatSymbols(loc));
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		return formatter.format(dt);
	}

	public static String formatDateShort(Date dt) {
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(dt);
	}

	public static String formatDateMedium(Date dt) {
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(dt);
	}

	/**
	 * Truncates toward zero: dt1 36 hours after dt2 gives 1, 36 hours before gives -1. It counts
	 * 24-hour spans, not calendar days.
	 */
	public static int daysBetween(Date dt1, Date dt2) throws QueryException {
		return (int) timeBetween(dt1, dt2, "day");
	}

	/**
	 * Computes dt1 − dt2 in the unit named case-insensitively: day, hour, minute, second or
	 * millisecond; other names throw. Integer division truncates toward zero.
	 */
	public static long timeBetween(Date dt1, Date dt2, String timeUnit) throws QueryException {
		timeUnit = timeUnit.toLowerCase();
		long millis = dt1.getTime() - dt2.getTime();

		if (timeUnit.equals("day")) {
			return (millis / 86400000);
		} else if (timeUnit.equals("hour")) {
			return (millis / (3600000));
		} else if (timeUnit.equals("minute")) {
			return (millis / 60000);
		} else if (timeUnit.equals("second")) {
			return (millis / 1000);
		} else if (timeUnit.equals("millisecond")) {
			return millis;
		} else {
			throw new QueryException("Unspport between type specified.");
		}
	}

	/**
	 * Calendar.add in the default time zone carries into months and years and keeps the local
	 * clock time across daylight-saving changes, so one added day can be 23 or 25 hours.
	 */
	public static Date addDays(Date dt, int amount) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(dt);
		cal.add(Calendar.DAY_OF_YEAR, amount);
		return cal.getTime();
	}

	/**
	 * Calendar.add on HOUR moves by whole hours, the same as HOUR_OF_DAY.
	 */
	public static Date addHours(Date dt, int amount) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(dt);
		cal.add(Calendar.HOUR, amount);
		return cal.getTime();
	}

	public static Date addMinutes(Date dt, int amount) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(dt);
		cal.add(Calendar.MINUTE, amount);
		return cal.getTime();
	}

	public static Date addSeconds(Date dt, int amount) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(dt);
		cal.add(Calendar.SECOND, amount);
		return cal.getTime();
	}

	/**
	 * Reduces the difference to its sign before the int cast, so a large difference cannot
	 * overflow into the wrong sign.
	 */
	public static int compareDates(Date dt1, Date dt2) {
		long millis = dt1.getTime() - dt2.getTime();
		if (millis > 0)
			millis = 1;
		if (millis < 0)
			millis = -1;
		return (int) millis;
	}

	/**
	 * Gregorian rule: divisible by 4, except centuries unless divisible by 400, so 1900 is not a
	 * leap year and 2000 is.
	 */
	public static boolean isLeapYear(int year) throws QueryException {
		// Rejects zero and negative years as well as five-digit ones.
		if (year < 1 || year > 9999) {
			throw new QueryException("The year is out of range. (0 < year < 9999)");
		}

		if (year % 4 != 0) {
			return false;
		} else if (year % 100 == 0) {
			return year % 400 == 0;
		} else {
			return true;
		}
	}

	/**
	 * Format the specific date using new format.
	 * 
	 * @param dt The date to be format.
	 * @param newFormat Format parameter used to convert the date.
	 * @return Formatted date.
	 */
	public static String formatDateInDefaultZone(Date dt, String newFormat) {
		// Formats in the JVM default time zone.
		return formatDate(dt, newFormat, TimeZone.getDefault());
	}

	/**
	 * Null dates give "". Short codes pick a locale style: "d" or "medium", "D" or "long", "short"
	 * and "full" give date-only styles; "f", "F", "g" and "G" date plus time; "t" and "T" time
	 * only; "s" a sortable pattern. "r" or "R" returns formatRfc1123 text and "file" the tick
	 * count, both ignoring timeZone. Any other text is used as a SimpleDateFormat pattern.
	 */
	public static String formatDate(Date dt, String newFormat, TimeZone timeZone) {
		if (dt == null)
			return "";

		java.text.DateFormat formatter = null;

		if (isEmpty(newFormat))
			formatter = java.text.DateFormat.getDateTimeInstance();
		else if (newFormat.equals("d") || newFormat.equalsIgnoreCase("medium"))
			formatter = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
		else if (newFormat.equals("D") || newFormat.equalsIgnoreCase("long"))
			formatter = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
		else if (newFormat.equalsIgnoreCase("short"))
			formatter = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
		else if (newFormat.equalsIgnoreCase("full"))
			formatter = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL);
		else if (newFormat.equals("f"))
			formatter = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.SHORT);
		else if (newFormat.equals("F"))
			formatter = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.MEDIUM);
		else if (newFormat.equals("g"))
			formatter = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
		else if (newFormat.equals("G"))
			formatter = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM);
		else if (newFormat.equals("r") || newFormat.equals("R"))
			return formatRfc1123(dt);
		else if (newFormat.equals("s"))
			formatter = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		else if (newFormat.equals("yyyy-MM-dd'T'HH:mm:sszzz"))
			formatter = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		else if (newFormat.equals("t"))
			formatter = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
		else if (newFormat.equals("T"))
			formatter = java.text.DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM);
		else if (newFormat.toLowerCase().equals("file"))
			return longToString(millisToFileTime(dt.getTime()));
		else
			formatter = new java.text.SimpleDateFormat(newFormat);

		// The chosen zone applies to every formatter branch, explicit patterns included.
		formatter.setTimeZone(timeZone);
		String newDate = formatter.format(dt);

		// Z prints offsets like "+0200"; for these two patterns a colon is inserted before the
		// last two characters, giving "+02:00".
		if ((newFormat != null) && ((newFormat.equals("yyyy-MM-dd'T'HH:mm:sszzz")) || (newFormat.equals("yyyy-MM-dd'T'HH:mm:ssZZZ")))) {
			newDate = newDate.substring(0, newDate.length() - 2) + ":" + newDate.substring(newDate.length() - 2);
		}

		return newDate;
	}

	/**
	 * An empty input format makes parsing use the multi-pattern parser.
	 */
	public static String convertDateString(String src, String outfmt) {
		return convertDateFormat(src, "", outfmt);
	}

	/**
	 * Any failure returns src unchanged, as does empty input; the result is formatted in the
	 * default time zone.
	 */
	public static String convertDateFormat(String src, String infmt, String outfmt, boolean useGmt) {
		if (isEmpty(src))
			return src;

		try {
			return formatDate(StringUtils.parseDateOr(src, (Date) null, infmt, useGmt), outfmt);
		} catch (Exception e) {
			return src;
		}
	}

	public static String convertDateFormat(String src, String infmt, String outfmt) {
		return convertDateFormat(src, infmt, outfmt, false);
	}

	/**
	 * Parses "[-|+][d.]h:m:s[.f]" into signed milliseconds; empty input gives 0 and anything
	 * without exactly two colons throws. Example: "1.11:22:43.1234567" gives ((1 × 24 + 11) × 60 +
	 * 22) × 60 + 43 = 127363 s, plus 1234567 / 10000 = 123 ms, so 127363123.
	 */
	public static long parseTimeSpan(String src) throws RSBException {
		long result = 0;

		if (isEmpty(src))
			return result;

		String[] items = src.split(":");

		if (items.length != 3)
			throw new QueryException("Invalid time span string.");

		int sign = 1;
		long tmp = 0;
		int hours = 0;

		// The sign is removed before the numbers are parsed and applied to the total at the end.
		if (items[0].startsWith("-")) {
			sign = -1;
			items[0] = items[0].substring(1);
		}

		if (items[0].startsWith("+")) {
			items[0] = items[0].substring(1);
		}

		// A dot in the first field separates days from hours; without one the field is hours and
		// tmp stays 0 days.
		if (items[0].indexOf(".") >= 0) {
			tmp = StringUtils.parseIntOr(items[0].substring(0, items[0].indexOf(".")), 0);
			hours = StringUtils.parseIntOr(items[0].substring(items[0].indexOf(".") + 1), 0);
		} else {
			hours = StringUtils.parseIntOr(items[0], 0);
		}

		int mins = StringUtils.parseIntOr(items[1], 0);
		int secs = 0;
		int ms = 0;

		if (items[2].indexOf(".") >= 0) {
			secs = StringUtils.parseIntOr(items[2].substring(0, items[2].indexOf(".")), 0);
			// The fraction is read as an integer and divided by 10000, so ".5" gives 0 ms while
			// ".5000000" gives 500.
			ms = StringUtils.parseIntOr(items[2].substring(items[2].indexOf(".") + 1), 0) / 10000;
		} else {
			secs = StringUtils.parseIntOr(items[2], 0);
		}

		// Accumulates days into hours, minutes, seconds and then milliseconds.
		tmp = tmp * 24 + hours;
		tmp = tmp * 60 + mins;
		tmp = tmp * 60 + secs;
		tmp = tmp * 1000 + ms;
		result = tmp * sign;

		return result;
	}

	/**
	 * Each element of rows must be a Vector of cells. Quotes in a value are doubled, and a value
	 * is quoted when forced or when it contains a quote, the delimiter or the platform line
	 * separator. Null cells are empty. Example: He said "hi" becomes "He said ""hi""". Every row,
	 * the last included, ends with the line separator.
	 */
	public static String toCsv(Vector rows, String delimiter, boolean forceQuote) {
		String quote = "\"";
		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		for (int r = 0; r < rows.size(); r++) {
			Vector row = (Vector) rows.get(r);
			boolean first = true;

			for (int c = 0; c < row.size(); c++) {
				Object obj = row.get(c);

				if (!first) {
					sb.append(delimiter);
				}

				first = false;
				String val = "";

				if (obj != null) {
					// '"' is not a regex metacharacter, so replaceAll doubles it literally.
					val = obj.toString().replaceAll(quote, quote + quote);
				}

				if (forceQuote || val.indexOf(quote) != -1 || val.indexOf(delimiter) != -1 || val.indexOf(newLine) != -1) {
					sb.append(quote + val + quote);
				} else {
					sb.append(val);
				}
			}

			sb.append(newLine);
		}

		return sb.toString();
	}

	/**
	 * Inverse of parseTimeSpan: builds [-][d.]h:m:s[.fffffff] by inserting parts at the front,
	 * after any sign. Milliseconds are padded to three digits and followed by "0000" to give seven
	 * fraction digits; hours, minutes and seconds are not zero-padded. Example: 127363123 gives
	 * "1.11:22:43.1230000", 5 gives "0:0:0.0050000", 10000 gives "0:0:10".
	 */
	public static String formatTimeSpan(long nSpan) {
		StringBuffer sb = new StringBuffer();
		boolean neg = false;

		if (nSpan < 0) {
			sb.append("-");
			nSpan = -nSpan;
			neg = true;
		}

		// Only a non-zero millisecond part adds a fraction.
		if (nSpan % 1000 > 0) {
			sb.append(".").append(longToString(nSpan % 1000)).append("0000");
			// The target length of 8, or 9 with a leading '-', is '.' plus seven digits.
			while (sb.length() < (neg ? 9 : 8)) {
				sb.insert(neg ? 2 : 1, "0");
			}
		}

		long tmp = nSpan / 1000;
		sb.insert(neg ? 1 : 0, ":" + StringUtils.longToString(tmp % 60));
		tmp = tmp / 60;
		sb.insert(neg ? 1 : 0, ":" + StringUtils.longToString(tmp % 60));

		tmp = tmp / 60;
		sb.insert(neg ? 1 : 0, StringUtils.longToString(tmp % 24));
		tmp = tmp / 24;

		// Days appear only when the span reaches 24 hours.
		if (tmp > 0) {
			sb.insert(neg ? 1 : 0, StringUtils.longToString(tmp) + ".");
		}

		return sb.toString();
	}

	/**
	 * True when the App Engine runtime version system property has a value.
	 */
	public static boolean isAppEngineRuntime() {
		int index = 0;
		String runtimeVal = System.getProperty("com.google.appengine.runtime.version");
		return runtimeVal == null || runtimeVal == "" ? false : true;
	}

	/**
	 * Throws on the first fixed or extra input name whose value is neither null nor "", naming it
	 * in the message.
	 */
	public static void checkUnsupportedGaeOptions(RSBContext context, String[] extra) throws RSBException {
		String[] gaeUnsupported = new String[] { InputNames.GAE_UNSUPPORTED_1, InputNames.GAE_UNSUPPORTED_2, InputNames.GAE_UNSUPPORTED_3, InputNames.GAE_UNSUPPORTED_4, InputNames.GAE_UNSUPPORTED_5,
				InputNames.GAE_UNSUPPORTED_6, InputNames.GAE_UNSUPPORTED_7, InputNames.GAE_UNSUPPORTED_8, InputNames.GAE_UNSUPPORTED_9, InputNames.GAE_UNSUPPORTED_10 };

		for (int i = 0; i < gaeUnsupported.length; i++) {
			String sVal = context.getInput(gaeUnsupported[i]);

			if (!(sVal == null || sVal.equals("")))
				throw new QueryException(gaeUnsupported[i] + " doesn't support in GAE platform.");
		}

		if (extra != null) {
			for (int i = 0; i < extra.length; i++) {
				String sVal = context.getInput(extra[i]);

				if (!(sVal == null || sVal.equals("")))
					throw new QueryException(extra[i] + " doesn't support in GAE platform.");
			}
		}
	}

	public static String getClassName(Object obj) {
		if (obj == null) {
			return "";
		}
		return obj.getClass().getName();
	}

	/**
	 * Returns null for a null item or when listAttrs finds nothing. Result keys drop the first
	 * prefix.length() − 1 characters of each name, so with a three-character prefix the first two
	 * characters go.
	 */
	public static Hashtable getAttrsWithPrefix(RSBItem item, String prefix) throws RSBException {
		if (item == null)
			return null;

		String[] attrs = item.listAttrs(prefix);

		if (attrs == null || attrs.length <= 0)
			return null;

		Hashtable result = new Hashtable();

		for (int i = 0; i < attrs.length; i++) {
			// The value at the default index is stored under the shortened name.
			result.put(attrs[i].substring(prefix.length() - 1), item.getAttr(attrs[i]));
		}

		return result;
	}

	/**
	 * Log header: the current time in Date.toString form, a tab, "2", a tab and the tag, ended
	 * with CRLF.
	 */
	public static String requestLogHeader() {
		return now2() + "\t2\t[Request]\r\n";
	}

	public static String responseLogHeader() {
		return now2() + "\t2\t[Response]\r\n";
	}

	// This function is used to copy connection settings from newItem
	// to oldItem, using the lower-case attribute names.
	public static void copyConnectionSettings(RSBItem oldItem, RSBItem newItem) throws RSBException {

		// Copies only settings that are non-empty in newItem, renaming them to the lower-case keys
		// oldItem uses; firewall type, proxy auto-detect and proxy auth scheme are uppercased on
		// the way. An empty value never clears an existing setting.
		if (!isEmpty(newItem.getAttr("SSLCert")))
			oldItem.setAttr("SSLCert", newItem.getAttr("SSLCert"));

		if (!isEmpty(newItem.getAttr("Logfile")))
			oldItem.setAttr("logfile", newItem.getAttr("Logfile"));

		if (!isEmpty(newItem.getAttr("Verbosity")))
			oldItem.setAttr("verbosity", newItem.getAttr("Verbosity"));

		/* firewall */
		if (!isEmpty(newItem.getAttr("FirewallServer")))
			oldItem.setAttr("firewall_server", newItem.getAttr("FirewallServer"));

		if (!isEmpty(newItem.getAttr("FirewallType")))
			oldItem.setAttr("firewall_type", newItem.getAttr("FirewallType").toUpperCase());

		if (!isEmpty(newItem.getAttr("FirewallUser")))
			oldItem.setAttr("firewall_user", newItem.getAttr("FirewallUser"));

		if (!isEmpty(newItem.getAttr("FirewallPassword")))
			oldItem.setAttr("firewall_password", newItem.getAttr("FirewallPassword"));

		if (!isEmpty(newItem.getAttr("FirewallPort")))
			oldItem.setAttr("firewall_port", newItem.getAttr("FirewallPort"));

		/* proxy server */
		if (!isEmpty(newItem.getAttr("ProxyAutoDetect")))
			oldItem.setAttr("proxy_auto", newItem.getAttr("ProxyAutoDetect").toUpperCase());

		if (!isEmpty(newItem.getAttr("ProxyAuthScheme")))
			oldItem.setAttr("proxy_authscheme", newItem.getAttr("ProxyAuthScheme").toUpperCase());

		if (!isEmpty(newItem.getAttr("ProxySSLType")))
			oldItem.setAttr("proxy_ssltype", newItem.getAttr("ProxySSLType"));

		if (!isEmpty(newItem.getAttr("ProxyServer")))
			oldItem.setAttr("proxy_server", newItem.getAttr("ProxyServer"));

		if (!isEmpty(newItem.getAttr("ProxyUser")))
			oldItem.setAttr("proxy_user", newItem.getAttr("ProxyUser"));

		if (!isEmpty(newItem.getAttr("ProxyPassword")))
			oldItem.setAttr("proxy_password", newItem.getAttr("ProxyPassword"));

		if (!isEmpty(newItem.getAttr("ProxyPort")))
			oldItem.setAttr("proxy_port", newItem.getAttr("ProxyPort"));

		if (!isEmpty(newItem.getAttr("Timeout")))
			oldItem.setAttr("timeout", newItem.getAttr("Timeout"));
	}

	// copy attributes
	public static void copyAttributes(RSBItem source, RSBItem target, boolean bStripPrefix) throws RSBException {
		// Copies every indexed value of each attribute listed for "*". With bStripPrefix, the text
		// up to the first ':' is removed, so "ns:name" is written as "name"; two source names that
		// strip to the same target write into the same indexes and the later one wins.
		String[] attrs = source.listAttrs("*");

		for (String attr : attrs) {
			int attrCount = source.getAttrCount(attr);
			String targetAttr = attr;

			if (bStripPrefix) { // remove the prefix
				int index = attr.indexOf(":");

				if (index != -1)
					targetAttr = attr.substring(index + 1);
			}

			for (int i = 0; i < attrCount; i++) {
				target.setAttr(targetAttr, source.getAttr(attr, i), i);
			}
		}
	}

	/**
	 * A simple self-test module.
	 * 
	 * @param args Arguments passed it.
	 * 
	 * @throws Exception
	 */
	public static void selfTest(String[] args) throws Exception {

		// Only the unescapeXml checks can fail the run: each compares a decoded string with the
		// expected char and throws on a mismatch; decimal 13, hex 0D and hex D must all give '\r'.
		try {
			String result = "";

			// Test time span parsing and formatting.
			result = formatTimeSpan(parseTimeSpan("1.11:22:43.1234567"));

			result = formatTimeSpan(parseTimeSpan("-1.11:22:43.1234567"));

			// Test through API
			result = formatTimeSpan(1);

			result = formatTimeSpan(10000);

			result = formatTimeSpan(10000000);

			result = formatTimeSpan(10000000000l);

			result = formatTimeSpan(-1);

			result = formatTimeSpan(-10000);

			result = formatTimeSpan(-10000000);

			result = formatTimeSpan(-10000000000l);

			// test decode xml.
			{
				if (!StringUtils.unescapeXml("abc&#13;def").equals("abc\rdef"))
					throw new Exception("Decode XML failed.");

				if (!StringUtils.unescapeXml("abc&#x0D;def").equals("abc\rdef"))
					throw new Exception("Decode XML failed.");

				if (!StringUtils.unescapeXml("abc&#xD;def").equals("abc\rdef"))
					throw new Exception("Decode XML failed.");

				if (!StringUtils.unescapeXml("abc&#82;def").equals("abcRdef"))
					throw new Exception("Decode XML failed.");
			}
		} catch (RSBException e) {

		}
	}

	/**
	 * Splits on literal commas without trimming and wraps each piece in a StringItem; String.split
	 * drops trailing empty pieces, and an empty string gives one item.
	 */
	public static Vector splitToItems(String val) {
		Vector result = new Vector();
		String[] items = val.split(",");
		for (String str : items) {
			result.add(new StringItem(str));
		}
		return result;
	}

	/**
	 * Converts each class path entry, split on the platform path separator, to a file URL; URL
	 * creation errors become IllegalStateException.
	 */
	public static final URL[] getClassPathUrls() {
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		try {
			for (int i = 0; i < paths.length; i++)
				urls[i] = new File(paths[i]).toURI().toURL();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return urls;
	}

	/**
	 * FileFilter for listFiles and listDirectories that keeps entries matching both a type and a
	 * name pattern.
	 */
	static class NameTypeFilter implements FileFilter {
		/** Filter out only files. */
		public static final int FILE_TYPE = 1;
		/** Filter out only directories. */
		public static final int DIRECTORY_TYPE = 2;
		/** Do not filter by type at all. */
		public static final int ANY_TYPE = -1;

		/**
		 * Both constructors overwrite these defaults.
		 */
		private String namePattern = "*";
		private int fileType = FILE_TYPE;

		public NameTypeFilter(String namePattern) {
			this(namePattern, FILE_TYPE);
		}

		public NameTypeFilter(String namePattern, int nFileType) {
			this.namePattern = namePattern;
			this.fileType = nFileType;
		}

		/**
		 * Tests whether or not the specified file should be included in a file list.
		 * 
		 * @see FileFilter#accept(File)
		 */
		public boolean accept(File f) {
			// The type check runs first; the name test is delegated to WildcardMatcher with this
			// filter's pattern.
			return matchesType(f) && WildcardMatcher.matches(f.getName(), this.namePattern);
		}

		/**
		 * FILE_TYPE keeps plain files and DIRECTORY_TYPE directories; ANY_TYPE and any other value
		 * accept everything.
		 */
		private boolean matchesType(File f) {
			switch (this.fileType) {
			case FILE_TYPE:
				return f.isFile();
			case DIRECTORY_TYPE:
				return f.isDirectory();
			default:
				return true;
			}
		}
	}
}
