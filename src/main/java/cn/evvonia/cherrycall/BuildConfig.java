package cn.evvonia.cherrycall;

/**
 * Automatic generated BuildConfig.
 * Do not modify this file.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.evvonia.cherrycall";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.6.6";
    public static final int VERSION_CODE = 26110401;

}
