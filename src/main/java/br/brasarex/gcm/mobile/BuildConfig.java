package br.brasarex.gcm.mobile;

public final class BuildConfig {
	public static final String APPLICATION_ID = "br.brasarex.gcm.mobile";
	public static final String BUILD_TYPE = "release";
	public static final boolean DEBUG = false;
	public static final String VERSION_NAME = "5.32";
	public static final int VERSION_CODE = 77;
	public static final String SERVER_URL = "https://updates.example";
	public static final boolean ALLOW_HTTP_LOGIN_PHOTOS = false;
	public static final boolean LOGIN_PHOTOS_ENABLED = false;
}
