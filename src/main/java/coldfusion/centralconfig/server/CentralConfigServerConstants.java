/*
 * Holds the names shared by the server code: the path-parameter keys used in route templates,
 * "ccs" as both the refresh path in node URLs and the config folder under lib, and the minimum
 * version number.
 */
package coldfusion.centralconfig.server;

public class CentralConfigServerConstants {
    public static String PROFILE = "profile";
    public static String LOADPROFILE = "envLoadedFrom";
    public static String SERVER = "server";
    public static String VERSION = "version";
    public static String NEO_FILES_FOLDER_CONTEXT = "ccsstore";
    public static String REFRESH_CONTEXT = "ccs";
    public static String CONFIG_FOLDER = "ccs";
    public static String MODULE = "module";
    public static String INFO = "info";
    public static String ERROR = "error";
    public static String RELEASE_FOLDER = "release";
    public static int MINIMUM_VERSION = 1;
    public static String VERSION_CHANGE_DIFF_FILE = "changes.txt";
}
