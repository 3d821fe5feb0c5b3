/*
 * Helpers for the system temp directory and for joining two path strings.
 */
package LanveZa;

import java.io.File;

class FilePathUtils {
    public static String getTempDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Either slash becomes "/" for the join and is then turned into File.separator. For example,
     * "a\b" and "c/d" give "a/b/c/d" with the platform separator. f_sep doubles backslashes
     * because replaceAll treats a backslash in the replacement string as an escape.
     */
    public static String joinPaths(String basePath, String relativePath) {
        if (basePath == null || basePath.length() == 0)
            return relativePath;
        if (relativePath == null || relativePath.length() == 0)
            return basePath;

        if (relativePath.startsWith("\\") || relativePath.startsWith("/"))
            // second path is already absolute
            return relativePath;

        String strPath1 = basePath.replaceAll("\\\\", "/");
        String strPath2 = relativePath.replaceAll("\\\\", "/");

        if (!strPath1.endsWith("/")) {
            strPath1 += "/";
        }

        String result = strPath1 + strPath2;
        String f_sep = File.separator.replaceAll("\\\\", "\\\\\\\\");
        return result.replaceAll("/", f_sep);
    }
}
