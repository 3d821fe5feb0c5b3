/*
 * Holds two API version string constants; instances cannot be created.
 */
package LanveZa;

final class ApiVersions {
    public static final String VERSION_1_1 = "1.1";
    public static final String VERSION_1_0 = "1.0";
    
    private ApiVersions() {
    }
}
