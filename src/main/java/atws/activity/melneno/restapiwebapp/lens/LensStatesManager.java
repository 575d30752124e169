package atws.activity.melneno.restapiwebapp.lens;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.CommonUtils2;

/**
 * Whether each account has set up its lens (impact) settings. The state is kept per account on the
 * device; the lens settings web app marks it when the user saves the settings, and the lens web
 * apps reload when it changes. The impact dashboard is opened at most once per start.
 */
public class LensStatesManager {

    public static final String PREFS_NAME = "lens_states";

    private static final LensStatesManager INSTANCE = new LensStatesManager();

    public enum UserState {
        /**
         * Not read yet for the account.
         */
        UNKNOWN,
        /**
         * The account never saved its lens settings.
         */
        NOT_SET,
        SET;

        /**
         * The settings are offered on startup only to accounts that never saved them.
         */
        public boolean allowedToShowSettingOnStartup() {
            return this == NOT_SET;
        }
    }

    public interface UserStateListener {
        void onUserStateChanged(String accountId, UserState oldState, UserState newState);
    }

    public final Map<String, UserState> states = new ConcurrentHashMap<>();
    public final List<UserStateListener> listeners = new CopyOnWriteArrayList<>();
    public volatile boolean shown;
    public volatile SharedPreferences prefs;

    public static LensStatesManager getInstance() {
        return INSTANCE;
    }

    public void addListener(UserStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(UserStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the kept state of the account.
     */
    public void request(Context context, String accountId) {
        if (accountId == null) {
            CommonUtils2.logWarning("LensStatesManager.request no account");
            return;
        }
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(accountId, null);
        UserState state = stored != null ? UserState.valueOf(stored) : UserState.NOT_SET;
        updateState(accountId, state);
    }

    public UserState getState(String accountId) {
        UserState state = accountId != null ? states.get(accountId) : null;
        return state != null ? state : UserState.UNKNOWN;
    }

    /**
     * The account saved (SET) or reset (NOT_SET) its settings: the state is kept and told.
     */
    public void setState(String accountId, UserState state) {
        SharedPreferences p = prefs;
        if (p != null && accountId != null) {
            p.edit().putString(accountId, state.name()).apply();
        }
        updateState(accountId, state);
    }

    private void updateState(String accountId, UserState state) {
        UserState old = getState(accountId);
        states.put(accountId, state);
        if (old != state) {
            for (UserStateListener listener : listeners) {
                listener.onUserStateChanged(accountId, old, state);
            }
        }
    }

    public boolean wasShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
