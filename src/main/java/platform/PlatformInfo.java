/*
 * Reads the API level once during class initialization. Any Throwable while reading it leaves
 * apiLevel null instead of failing class loading.
 */
package platform;

public final class PlatformInfo {
    /** The platform's API level (Build.VERSION.SDK_INT), or null where android.os.Build is absent. */
    public static final Integer apiLevel;

    static {
        Integer level;
        try {
            level = android.os.Build.VERSION.SDK_INT;
        } catch (Throwable t) {
            level = null;
        }
        apiLevel = level;
    }
}
