package atws.util;

import app.attrs.TwsPlatform;

import android.app.Activity;

import app.logging.StringUtils;

import atws.activity.base.TargetProvider;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavMenuHandler;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import utils.CommonUtils2;

/**
 * Encapsulates root activity objects.
 * The root activity class is kept in the config storage so it can be restored later.
 * If some activity is expected to be a root then it must communicate with RootActivity to remember itself.
 */
public class RootActivity implements storage.Persistable, storage.TextDeserializable {

    /**
     * Sentinel target compared by identity in handleRootSwitch: returning this exact instance
     * clears the stored root, while any other instance with a null class is stored as an empty
     * name.
     */
    public static RootActivity none = new RootActivity((Class) null);

    /**
     * Cached root. loadRoot reads storage only while this is null, so storeRoot and clear update
     * both the cache and storage together.
     */
    public static RootActivity current;
    /**
     * Class to restore activity.
     */
    public Class activityClass;

    /**
     * Creates with the [activityClass]
     */
    public RootActivity(Class activityClass) {
        this.activityClass = activityClass;
    }

    /**
     * Restores from a stored class name; an empty or unknown name leaves activityClass null.
     */
    public RootActivity(String strClassName) {
        deserialize(strClassName);
    }

    public static void clear() {
        current = null;
        ConfigStorage.INSTANCE.putString("ROOT_ACTIVITY", "");
        log("cleared");
    }

    public static boolean isEnabled() {
        return TwsPlatform.isInitialized();
    }

    public static void log(String m) {
        if (CommonUtils2.isDebugEnabled()) CommonUtils2.logInfo("RootActivity: " + m);
    }

    /**
     * Always returns true. Nothing is loaded or stored while the platform is not initialized.
     */
    public static boolean onActivityStarted(Activity act) {
        if (!isEnabled()) return true;
        // if target provider then we need to handle the target switch
        if (act instanceof TargetProvider) {
            handleRootSwitch(act);
        } else {
            // We need store already existing root activity
            RootActivity existingRA = loadRoot();
            // Writing the loaded root back stores serialize(), so a stored name whose class failed to
            // load becomes an empty string.
            if (existingRA != null) storeRoot(existingRA);
        }
        return true;
    }

    public static void restoreRootActivity() {
        if (!isEnabled()) return;
        RootActivity a = loadRoot();
        if (a != null) {
            storeRoot(a);
        }
    }

    public static void rememberActivity(Activity act) {
        if (!isEnabled()) return;
        if (act instanceof TargetProvider) handleRootSwitch(act);
        // store only activity
        PersistentSettings s = UserPersistentStorage.getPersistentSettings();
        if (s != null) {
            // Only activities that handle back through the nav menu are remembered, and
            // NavMenuBlankActivity never is.
            if (NavMenuHandler.handlesBack(act) && !(act instanceof NavMenuBlankActivity)) {
                s.setLastRootActivity(act.getClass());
            }
        }
    }

    public static void handleRootSwitch(Activity act) {
        RootActivity activity = ((TargetProvider) act).getTarget();
        if (activity == none) {
            // clear target on purpose
            clear();
        } else {
            storeRoot(activity);
        }
    }

    public static void redirectToRoot() {
        if (!isEnabled()) return;
        // handle restoration
        RootActivity a = loadRoot();
        if (a != null) storeRoot(a);
    }

    public static RootActivity loadRoot() {
        if (current == null) {
            ConfigStorage store = ConfigStorage.INSTANCE;
            String strClassName = store.getString("ROOT_ACTIVITY");
            // An empty stored name means no root; current stays null and storage is read again on
            // the next call.
            current = StringUtils.isNotEmpty(strClassName) ? new RootActivity(strClassName) : null;
        }
        return current;
    }

    public static void storeRoot(RootActivity ra) {
        current = ra;
        // Null is stored as an empty string, which loadRoot reads back as no root.
        ConfigStorage.INSTANCE.putString("ROOT_ACTIVITY", ra != null ? ra.serialize() : "");
    }

    @Override
    public String serialize() {
        String res = activityClass != null ? activityClass.getName() : "";
        log("encoded:" + res);
        return res;
    }

    @Override
    public void deserialize(String strClassName) {
        try {
            if (StringUtils.isNotEmpty(strClassName)) {
                this.activityClass = Class.forName(strClassName);
            }
        } catch (ClassNotFoundException e) {
            CommonUtils2.logError("Unable to locate root activity class:" + strClassName);
        }
    }
}
