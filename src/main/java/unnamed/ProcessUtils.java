/*
 * No separator is added, so the suffix must carry its own colon: "org.chromium.chrome" and ":ad"
 * give "org.chromium.chrome:ad".
 */
package unnamed;

public final class ProcessUtils {
    /** Joins a package name and a process suffix into a process name. */
    public static String join(String packageName, String suffix) {
        return packageName + suffix;
    }
}
