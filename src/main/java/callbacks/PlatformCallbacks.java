package callbacks;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;
import android.app.Activity;
import android.app.Application;
import app.nav.AlertIntentFactory;
import app.nav.BottomSheetFactory;
import app.nav.ContextIntentFactory;
import app.nav.EventContractIntentFactory;
import app.nav.LaunchChecker;
import app.nav.MultiIntentFactory;
import app.nav.ParamIntentFactory;
import app.nav.PriteNoIntentFactory;
import app.nav.StringIntentFactory;
import app.nav.StringPairIntentFactory;
import app.nav.TwoStringIntentFactory;
import app.nav.WebAppIntentFactory;
import app.nav.WebIntentFactory;
import atws.shared.auth.token.KeyStoreAccessor;
import java.util.Map;
import keyapi.callback.KeyErrorInfo;

/**
 * What the platform offers the app beside the app host: its intent factories, session and key
 * access, and the LorvaVia (second factor) platform hooks.
 */
public interface PlatformCallbacks {
    boolean isLoggedIn2();

    void resetPlatform();

    byte[] getStoredKey();

    String getAppName();

    void clearSession();

    KeyErrorInfo createKeyError(KeyCallbackError error);

    boolean isRunByRc();

    StringPairIntentFactory getOmnivestFactory();

    WebAppIntentFactory getWebAppFactory();

    AlertIntentFactory getAlertFactory();

    WebIntentFactory getFundamentalsFactory();

    MultiIntentFactory getLensFactory();

    StringIntentFactory getDiscoverFactory();

    Activity getCurrentActivity();

    void openDeposit(Activity aActivity);

    ParamIntentFactory getDisclosuresFactory();

    ContextIntentFactory getTradeWorldwideFactory();

    PriteNoIntentFactory getPriteNoFactory();

    EventContractIntentFactory getForecastFactory();

    TwoStringIntentFactory getInvestmentThemesFactory();

    BottomSheetFactory getOrderStatusFactory();

    LaunchChecker getUiHelper();

    String getPhoneTypeLabel(PhoneType aPhoneType);

    Map getAllSettings();

    String getSessionToken();

    IPlatformAccessor getPlatformAccessor();

    Application getApplication();

    boolean isLorvaViaEnabled();

    boolean isSessionActive();

    boolean isDemoMode();

    KeyStoreAccessor getCurrentPlatform();
}
