package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import app.buildinfo.AppBuildConfig;
import app.logging.StringUtils;
import app.sso.SsoAuthenticator;
import atws.app.TwsApp;
import atws.shared.persistent.ConfigStorage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The configuration of the running installation: the build (version, flavour, debug or release),
 * the device, the network coverage and the installation's own keys. One instance per process;
 * the parts that need Android read them from the application context once it exists.
 */
public class ConfigHolder {

    private static final ConfigHolder s_instance = new ConfigHolder();
    private static final String PREFS = "config_holder";
    private static final String INSTALL_SECRET = "install_secret";
    private static final String DEFAULT_VERSION = "8.4.918";

    private final PrefixedLogger2 m_logger = new PrefixedLogger2("ConfigHolder:");
    private volatile String m_installSecret;
    private volatile boolean m_installSecretStored;
    private volatile boolean m_coverage = true;
    private volatile String m_signal = "UNKNOWN";
    private volatile boolean m_coverageRead;

    public static ConfigHolder instance() {
        return s_instance;
    }

    public static ConfigHolder getInstance() {
        return s_instance;
    }

    public static ConfigHolder current() {
        return s_instance;
    }

    public static ConfigHolder getConfig() {
        return s_instance;
    }

    private static Context context() {
        TwsApp app = TwsApp.getInstance();
        return app != null ? app.getApplicationContext() : null;
    }

    // ---------------------------------------------------------------- state

    /**
     * True once the application context exists, so device, network and keys can be read.
     */
    public boolean isLoaded() {
        return context() != null;
    }

    public boolean isEnabled() {
        return isLoaded();
    }

    /**
     * Loaded, and the configuration storage is open.
     */
    public boolean isReady() {
        return isLoaded() && ConfigStorage.instance != null;
    }

    /**
     * The build's version is known (set at application start).
     */
    public boolean isValid() {
        return StringUtils.isNotEmpty(AppBuildConfig.getAppVersion());
    }

    // ---------------------------------------------------------------- build

    public String getVersion() {
        String version = AppBuildConfig.getAppVersion();
        return StringUtils.isNotEmpty(version) ? version : DEFAULT_VERSION;
    }

    public String version() {
        return getVersion();
    }

    public String appVersion() {
        return getVersion();
    }

    public String getVersionName() {
        return getVersion();
    }

    public String getBuildVersion() {
        return getVersion();
    }

    /**
     * The build tag when the build has one, else the version: "830.a-928" or "8.4.918".
     */
    public String getBuildId() {
        String tag = AppBuildConfig.getBuildTag();
        return StringUtils.isNotEmpty(tag) ? tag : getVersion();
    }

    public String getClientApp() {
        return SsoAuthenticator.getClientApp();
    }

    /**
     * The server version the login's authentication protocol is told.
     */
    public String getSecretKey() {
        String serverVersion = AppBuildConfig.getServerVersion();
        return StringUtils.isNotEmpty(serverVersion) ? serverVersion : getVersion();
    }

    public boolean isDevBuild() {
        return "dev".equalsIgnoreCase(AppBuildConfig.getBuildFlavor());
    }

    public boolean isTestBuild() {
        return AppBuildConfig.isTestMode() || "test".equalsIgnoreCase(AppBuildConfig.getBuildFlavor());
    }

    public boolean isReleaseBuild() {
        return !isDevBuild() && !isTestBuild() && !isDebugMode();
    }

    /**
     * The application is debuggable.
     */
    public boolean isDebugMode() {
        Context context = context();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isDebug() {
        return isDebugMode();
    }

    public boolean isDebugEnabled() {
        return isDebugMode() || isDevBuild();
    }

    public boolean isDebugLogEnabled() {
        return isDebugEnabled() || CommonUtils2.isDebugEnabled();
    }

    public boolean isVerbose() {
        return CommonUtils2.verbose || isDevBuild();
    }

    public boolean verboseLogging() {
        return isVerbose() || isTestBuild();
    }

    public boolean isStrictMode() {
        return isDebugMode();
    }

    /**
     * Simulation flags act only in debug, dev and test builds.
     */
    public boolean isSimulationEnabled() {
        return !isReleaseBuild();
    }

    public boolean isActive() {
        return isSimulationEnabled();
    }

    public boolean shouldVerifyKeys() {
        return !isReleaseBuild();
    }

    public boolean isFixVersionOverridden() {
        return isDevBuild();
    }

    public boolean showAllFarms() {
        return isDevBuild();
    }

    public boolean showExtendedFarms() {
        return isTestBuild();
    }

    public boolean isAddSymbolsAllowed() {
        return !isReleaseBuild();
    }

    public boolean isCancelAllowed() {
        return !isReleaseBuild();
    }

    public boolean isTitleClickPipEnabled() {
        return isDebugMode();
    }

    /**
     * A public build talks to its servers without SSL.
     */
    public boolean isPublic() {
        ConfigStorage storage = ConfigStorage.instance;
        return storage != null && !storage.isUseSsl();
    }

    public void onNoAuthCode() {
        m_logger.warning("no auth code in the app link; the region is looked up without it");
    }

    // ---------------------------------------------------------------- device

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    /**
     * "Google Pixel 7 (Android 14, API 34)".
     */
    public String getHardwareInfo() {
        return getManufacturer() + " " + getModel() + " (Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT + ")";
    }

    public String getDefaultName() {
        return getModel();
    }

    public String getDefaultOsApiVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    // ---------------------------------------------------------------- network

    /**
     * Reads the active network again: coverage and the kind of signal.
     */
    public void refresh() {
        Context context = context();
        if (context == null) {
            return;
        }
        NetworkInfo info = StringUtils.getActiveNetworkInfo(context);
        m_coverage = info != null && info.isConnected();
        m_signal = info == null ? "NONE" : info.getTypeName() + (info.isConnected() ? "" : ":" + info.getState());
        m_coverageRead = true;
    }

    public String signal() {
        if (!m_coverageRead) {
            refresh();
        }
        return m_signal;
    }

    public boolean hasNetworkCoverage() {
        refresh();
        return m_coverage;
    }

    public boolean haveCoverage() {
        return hasNetworkCoverage();
    }

    // ---------------------------------------------------------------- keys

    /**
     * A random secret made on first use and kept in the app's private preferences.
     */
    private String installSecret() {
        String secret = m_installSecret;
        if (secret != null && m_installSecretStored) {
            return secret;
        }
        synchronized (this) {
            if (m_installSecret == null || !m_installSecretStored) {
                Context context = context();
                SharedPreferences prefs = context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
                String stored = prefs != null ? prefs.getString(INSTALL_SECRET, null) : null;
                if (stored == null) {
                    stored = m_installSecret;
                    if (stored == null) {
                        byte[] bytes = new byte[32];
                        new SecureRandom().nextBytes(bytes);
                        stored = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    }
                    if (prefs != null) {
                        prefs.edit().putString(INSTALL_SECRET, stored).apply();
                    } else {
                        m_logger.warning("no context yet: the install secret is kept once the context exists");
                    }
                }
                m_installSecretStored = prefs != null;
                m_installSecret = stored;
            }
            return m_installSecret;
        }
    }

    /**
     * A key of the installation for one use, so the uses never share a key.
     */
    private String derivedKey(String use) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(use.getBytes(StandardCharsets.UTF_8));
            digest.update(installSecret().getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing", e);
        }
    }

    /**
     * Key of the fallback cipher used when the Android key store is not available.
     */
    public String getEncryptionKey() {
        return derivedKey("fallback-cipher");
    }

    /**
     * Seed of AesHmacCrypt's default key.
     */
    public String getKeySeed() {
        return derivedKey("aes-hmac");
    }

    /**
     * Key of the MAC cipher of stored strings.
     */
    public String getSecret() {
        return derivedKey("mac-cipher");
    }
}
