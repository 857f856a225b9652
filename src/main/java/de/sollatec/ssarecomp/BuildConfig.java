package de.sollatec.ssarecomp;

/** Build-time constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "de.sollatec.ssarecomp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "0.3.1";
    /** Expected sha256 of the game XEX. */
    public static final String XEX_SHA256 = "e195f5130c1e23fb4654baf7c383ef97d02c89aeb7d4389705ae31235646ef7b";
}
