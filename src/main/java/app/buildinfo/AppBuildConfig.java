/*
 * Keeps process-wide build and mode settings in public static fields that start as null or false
 * and are filled in at runtime, either by direct assignment or through the matching setters. Each
 * getter reads its field as it is at the time of the call, so code that reads before start-up has
 * set a value sees null or false.
 */
package app.buildinfo;

/**
 * Build and mode settings that can be set at runtime.
 */
public abstract class AppBuildConfig {
	
	public static String appVersion;
	
	public static String serverVersion;

	public static String clientVersion;
	
	public static String buildChannel;

	public static String buildFlavor;

	public static String buildTag;

	public static boolean forceUpdate;
	
	public static boolean testMode;
	
	public static boolean offlineMode;

	/**
	 * Returns false whatever the fields hold; no field or setter here turns demo mode on.
	 */
	public static boolean isDemoMode() {
		return false;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	public static String getClientVersion() {
		return clientVersion;
	}

	public static void setClientVersion(String clientVersion) {
		AppBuildConfig.clientVersion = clientVersion;
	}

	/** Short product name, used in file names: the client name that the application sets at start. */
	public static String productIdShort() {
		// Falls back to an empty string so callers can append it without a null check: before
		// setClientVersion runs it yields "", and after setClientVersion("trader") it yields
		// "trader".
		return clientVersion != null ? clientVersion : "";
	}

	public static String getBuildFlavor() {
		return buildFlavor;
	}

	public static void setBuildFlavor(String buildFlavor) {
		AppBuildConfig.buildFlavor = buildFlavor;
	}

	public static String getAppVersion() {
		return appVersion;
	}

	/**
	 * Reads the same appVersion field as getAppVersion; there is no separate version name.
	 */
	public static String getAppVersionName() {
		return appVersion;
	}

	public static void setAppVersion(String appVersion) {
		AppBuildConfig.appVersion = appVersion;
	}

	public static String getServerVersion() {
		return serverVersion;
	}

	public static void setServerVersion(String serverVersion) {
		AppBuildConfig.serverVersion = serverVersion;
	}

	public static void setTestMode(boolean testMode) {
		AppBuildConfig.testMode = testMode;
	}

	public static void setOfflineMode(boolean offlineMode) {
		AppBuildConfig.offlineMode = offlineMode;
	}

	public static boolean isOfflineMode() {
		return offlineMode;
	}

	public static boolean isForceUpdate() {
		return forceUpdate;
	}

	public static void setForceUpdate(boolean forceUpdate) {
		AppBuildConfig.forceUpdate = forceUpdate;
	}

	public static String getBuildTag() {
		return buildTag;
	}

	public static void setBuildTag(String buildTag) {
		AppBuildConfig.buildTag = buildTag;
	}

	public static String getBuildChannel() {
		return buildChannel;
	}

	public static void setBuildChannel(String buildChannel) {
		AppBuildConfig.buildChannel = buildChannel;
	}
}
