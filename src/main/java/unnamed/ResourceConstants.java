/*
 * ScriptManager puts USER_SCRIPT_TAG in the path of the script tags it injects for user scripts.
 */
package unnamed;

/** Path parts that mark the app's own scripts in a page's requests. */
public class ResourceConstants {
	public static final String USER_SCRIPT_TAG = "x-user-script";
	public static final String LIB_SCRIPT_TAG = "x-lib-script";
}
