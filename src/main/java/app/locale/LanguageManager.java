/*
 * Keeps the app's UI language: a fixed list of selectable languages, the locale picked at startup,
 * and the language the user asked for, stored in ConfigStorage. onAppCreate picks the system
 * locale and an initial s_appLocale and pushes it into Locale.getDefault() and the application
 * resources. onFirstActivity then reconciles the stored language and the requested language with
 * AppCompatDelegate's per-app locales and saves the result. The picker dialog and the preference
 * screen only record a requested language through onLanguageSelected and show a language-changed
 * dialog; onAppCreate and onFirstActivity read that value back. Lifecycle hooks re-apply
 * s_appLocale below API 33, and onConfigurationChanged reacts to per-app locale changes on API 33
 * and up.
 */
package app.locale;

import app.logging.StringUtils;

import app.nav.AppFacade;

import app.resources.StringIds;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.LocaleManagerCompat;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ConfigStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import utils.CollectionUtils;
import utils.CommonUtils2;
import utils.SimulationFlag;

/**
 * Manages application UI language at runtime.
 */
public abstract class LanguageManager {

    // system locale
    public static Locale s_systemLocale;

    // locale last seen on a configuration change
    public static Locale s_lastAppLocale;

    /**
     * A selectable application language.
     */
    public static class LanguageItem {
        /**
         * Null only for the automatic item; every other item wraps a real locale, and loops that
         * read it skip index 0 of the supported list.
         */
        public final Locale m_locale;

        public final String m_language; // "en"
        public final String m_displayName; // "English"
        public final String m_country; // "US"

        /**
         * Construct the automatic locale - the one which have no associated locale.
         * Automatic selection means the system locale is going to be used as the application locale.
         */
        public LanguageItem() {
            // The cast picks the Locale constructor over the String one, so the null branch below
            // runs and marks the item as automatic.
            this((Locale) null); // This one is not real locale - referrers the system locale
        }

        public LanguageItem(String language) {
            this(new Locale(language));
        }

        public LanguageItem(Locale locale) {
            m_locale = locale;
            if (m_locale == null) {
                m_language = "*";
                m_displayName = "Automatic";
                m_country = null;
            } else {
                m_language = m_locale.getLanguage();
                m_country = m_locale.getCountry();

                String displayName;
                // For the two Chinese items, which carry a script, the script name is shown
                // instead of the full locale name, so the two entries are told apart by script.
                // Each name is rendered in its own language, not the current UI language.
                if (m_locale.getScript().isEmpty()) {
                    displayName = m_locale.getDisplayName(m_locale);
                } else {
                    displayName = m_locale.getDisplayScript(m_locale);
                }
                // Only the first character is upper-cased, so a locale whose own-language name
                // starts lower-case reads like a menu label. An empty display name would throw
                // here.
                m_displayName = Character.toUpperCase(displayName.charAt(0)) + displayName.substring(1);
            }
        }

        public Locale getLocale() {
            return m_locale;
        }

        /**
         * @return "en_US" or "en", DO NOT confuse with getLocale().toString() which return "en-US" or "en"
         */
        public String getLanguageKey() {
            // This key is what the preference values, the stored settings and the startup matching
            // all compare against. For example, ENGLISH gives "en" because its country is empty,
            // and SIMPLIFIED_CHINESE gives "zh_CN".
            return joinLanguageCountry(m_language, m_country);
        }

        public static String joinLanguageCountry(String language, String country) {
            return language +(StringUtils.isEmpty(country) ? "" : "_" + country);
        }

        /**
         * @return Locale.getLanguage()
         */
        public String getLanguage2() {
            return m_language;
        }

        public String getDisplayName() {
            return m_displayName;
        }

        @Override
        public String toString() {
            return "LanguageItem[language=" + m_language + ", country=" + m_country + ", displayName=" + m_displayName + "]";
        }
    }

    public static final LanguageItem AUTOMATIC_LANGUAGE = new LanguageItem();
    public static final LanguageItem ENGLISH_LANGUAGE = new LanguageItem(Locale.ENGLISH);
    public static final LanguageItem GERMAN_LANGUAGE = new LanguageItem(Locale.GERMAN);
    public static final LanguageItem SPANISH_LANGUAGE = new LanguageItem("es");
    public static final LanguageItem FRENCH_LANGUAGE = new LanguageItem(Locale.FRENCH);
    public static final LanguageItem ITALIAN_LANGUAGE = new LanguageItem(Locale.ITALIAN);
    public static final LanguageItem RUSSIAN_LANGUAGE = new LanguageItem("ru");
    public static final LanguageItem DUTCH_LANGUAGE = new LanguageItem("nl");
    public static final LanguageItem SIMPLIFIED_CHINESE_LANGUAGE = new LanguageItem(new Locale.Builder().setLocale(Locale.SIMPLIFIED_CHINESE).setScript("Hans").build());
    public static final LanguageItem TRADITIONAL_CHINESE_LANGUAGE = new LanguageItem(new Locale.Builder().setLocale(Locale.TRADITIONAL_CHINESE).setScript("Hant").build());
    public static final LanguageItem JAPANESE_LANGUAGE = new LanguageItem(Locale.JAPANESE);
    public static final LanguageItem HEBREW_LANGUAGE = new LanguageItem(new Locale("he"));
    public static final LanguageItem ARABIC_LANGUAGE = new LanguageItem(new Locale("ar"));
    public static final LanguageItem HUNGARIAN_LANGUAGE = new LanguageItem("hu");
    public static final LanguageItem PORTUGUESE_LANGUAGE = new LanguageItem("pt");
    public static final LanguageItem KOREAN_LANGUAGE = new LanguageItem(Locale.KOREAN);
    public static final LanguageItem DEBUG_LANGUAGE = new LanguageItem("tag"); // pseudo-language for debug.

    // application locale - could be either system locale or the overridden locale.
    public static Locale s_appLocale = Locale.getDefault();

    // NB! DO NOT ADD COUNTRY CODE to the language code
    public static final List m_supportedLanguages = new ArrayList(Arrays.asList(
            AUTOMATIC_LANGUAGE,
            ENGLISH_LANGUAGE, GERMAN_LANGUAGE, SPANISH_LANGUAGE, FRENCH_LANGUAGE,
             ITALIAN_LANGUAGE, RUSSIAN_LANGUAGE, DUTCH_LANGUAGE,
            SIMPLIFIED_CHINESE_LANGUAGE, TRADITIONAL_CHINESE_LANGUAGE,
            JAPANESE_LANGUAGE,
            PORTUGUESE_LANGUAGE, KOREAN_LANGUAGE, HEBREW_LANGUAGE, ARABIC_LANGUAGE,
            HUNGARIAN_LANGUAGE
    ));
    static {
        // The debug pseudo-language is appended last, so positions of the real languages, which
        // dialogs and preferences use as indexes, are the same in both modes.
        if (SimulationFlag.isSimulationMode()) {
            m_supportedLanguages.add(DEBUG_LANGUAGE);
        }
    }

    /**
     * Finds the first supported system locale, resolves the application language from the stored settings
     * and applies it to the default locale and the application resources.
     * @param context the application
     */
    public static void onAppCreate(Application context) {
        // Both logging calls only report the current locale state; they change nothing.
        logContextLocales("onTwsAppCreate", context, context.getBaseContext(), context.getApplicationContext(), context);
        logLocalesState("onTwsAppCreate");
        LocaleListCompat systemLocales = LocaleManagerCompat.getSystemLocales(context);
        Log.d("aTws", "systemLocales=" + systemLocales);
        // Falls back to the default list so the loop below has at least one candidate to try.
        if (systemLocales.isEmpty()) {
            // it should not be possible, but just in case.
            systemLocales = LocaleListCompat.getDefault();
        }
        // first system locale whose language is supported
        Locale systemLocale = null;
        // Takes the user's highest-ranked system locale whose language code is in the supported
        // list; the country is ignored here, so de-AT is accepted as German.
        for (int i = 0; i < systemLocales.size(); i++) {
            Locale candidate = systemLocales.get(i);
            if (!isUnsupportedLocale(candidate)) {
                Log.d("aTws", " supported systemLocale=" + candidate);
                systemLocale = candidate;
                break;
            }
        }
        // If no system locale is supported, English is used, so s_systemLocale is never left null
        // after this method.
        if (systemLocale == null) {
            systemLocale = Locale.ENGLISH;
        }
        Log.d("aTws", "betterSystemLocale=" + systemLocale);
        s_systemLocale = systemLocale;

        final String configLanguage = ConfigStorage.instance.getLanguage();
        final String language;
        // A missing stored language is saved as "*" so later reads see automatic mode instead of
        // an empty value.
        if (StringUtils.isEmpty(configLanguage)) {
            ConfigStorage.instance.setLanguage("*");
            language = "*";
        } else {
            language = configLanguage;
        }
        // Captured before Locale.setDefault below replaces it, because the API 33 branch may
        // derive the language from it.
        Locale appStartupLocale = Locale.getDefault();
        final String requestedLanguage = ConfigStorage.instance.getRequestedLanguage();
        Log.d("aTws", "systemLocale: " + s_systemLocale + ", appStartupLocale=" + appStartupLocale + "; configLanguage: " + language + "; requestedLanguage=" + requestedLanguage);

        String appLanguage;
        if (StringUtils.isEmpty(requestedLanguage)) {
            appLanguage = language;
        } else {
            // On API 33 and up, when the requested language equals the stored one there is no
            // pending in-app choice, so the locale the platform started the app with decides. When
            // requested and stored differ, the pending request wins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && StringUtils.equalStrings(requestedLanguage, language)) {
                // Equal list sizes are taken to mean the platform added no per-app locale in front
                // of the system locales, so the app follows the system; otherwise the startup
                // locale's code is used.
                if (LocaleList.getDefault().size() == systemLocales.size()) {
                    appLanguage = "*"; // requestedLanguage is equal to current language and there are no any other system languages, so the *automatic mode*;
                } else {
                    appLanguage = toLanguageCode(appStartupLocale);
                }
            } else {
                appLanguage = requestedLanguage;
            }
        }
        Log.d("aTws", "calculated appLanguage=" + appLanguage);

        // Searches from index 1 to skip the automatic item. A code that matches no key falls back
        // to English; for example "de_DE" matches nothing, because only Chinese items carry a
        // country.
        if (!StringUtils.equalStrings(appLanguage, "*")) {
            Locale language2Locale = null;
            for (int i = 1; i < m_supportedLanguages.size(); i++) {
                final LanguageItem supportedItem = (LanguageItem) m_supportedLanguages.get(i);
                if (StringUtils.equalStrings(supportedItem.getLanguageKey(), appLanguage)) {
                    Log.d("aTws", " got supported language, setting language " + supportedItem + " ...");
                    language2Locale = supportedItem.getLocale();
                    break;
                }
            }
            s_appLocale = language2Locale == null ? Locale.ENGLISH : language2Locale;
        } else {
            // s_systemLocale was chosen from supported languages or set to English above, so this
            // normally yields s_systemLocale.
            s_appLocale = isUnsupportedLocale(s_systemLocale)
                    ?Locale.ENGLISH
                    : s_systemLocale;
        }

        Log.d("aTws", " set Locale to appLocale=" + s_appLocale);
        // Set the default locale as well, so that Locale.getDefault() returns the application locale.
        try {
            // Failure is only logged; the resource update below still runs.
            Locale.setDefault(s_appLocale);
        } catch (Exception e) {
            Log.e("aTws", "Locale.setDefault(" + s_appLocale + ") error: " + e, e);
        }
        // Sets both locale and layout direction, so right-to-left languages such as Hebrew and
        // Arabic flip the layout together with the strings.
        final Resources res = context.getResources();
        final Configuration conf = res.getConfiguration();
        conf.setLocale(s_appLocale);
        conf.setLayoutDirection(s_appLocale);
        res.updateConfiguration(conf, null);
    }

    /**
     * Returns the requested language, which may not be applied yet, and refreshes the preference's
     * entries and selection as a side effect.
     */
    public static String getSavedLanguage(ListPreference list) {
        final String langKey = ConfigStorage.instance.getRequestedLanguage();
        updateLanguagePreference(list, langKey);
        return langKey;
    }

    /**
     * Names and codes come from the same list in the same order, so an entry index and its value
     * index refer to the same language.
     */
    public static void updateLanguagePreference(ListPreference list, String language) {
        String[] names = getLanguageNames();
        list.setEntries(names);
        String[] languages = getLanguageCodes();
        list.setEntryValues(languages);
        // An unknown or empty code selects position 0, the automatic entry.
        int index = CollectionUtils.findIndex(languages, language);
        if (index < 0) {
            index = 0; // Use "Automatic" as default value
        }
        // "*" always selects the automatic entry at position 0, whatever the code lookup returned.
        if (StringUtils.equalStrings(language, "*")) {
            index = 0;
        }
        // The summary shows the selected language's display name, kept in step with the selected
        // index.
        list.setValueIndex(index);
        list.setSummary(names[index]);
    }

    /**
     * @param activity Activity
     */
    public static LanguageDialog createLanguageDialog(Activity activity) {
        // Shows the dialog right away, which sets m_dialog before any click or closeDialog can use
        // it.
        LanguageDialog lDialog = new LanguageDialog(activity);
        lDialog.showDialog();
        return lDialog;
    }
    
    /**
     * Single-choice picker over the supported languages; the clicked position is used directly as
     * an index into getSupportedLanguages().
     */
    public static class LanguageDialog extends AlertDialog.Builder {
        /**
         * Null until showDialog runs; closeDialog and selectLanguage dereference it.
         */
        public AlertDialog m_dialog;
        
        public LanguageDialog(Activity activity) {
            super(activity);
            setTitle(StringIds.language);
            // Checks the requested language, not the one in use, so a choice made earlier shows as
            // selected before the app restarts.
            final String langKey = ConfigStorage.instance.getRequestedLanguage();
            int itemChecked = CollectionUtils.findIndex(LanguageManager.getLanguageCodes(), langKey);
            if (itemChecked < 0) {
                itemChecked = 0; // Use "Automatic" as default value
            }
            setSingleChoiceItems(getLanguageNames(), itemChecked, (d, item) -> onItemClicked(activity, d, item));
            setNegativeButton(StringIds.cancel, LanguageManager.LanguageDialog::cancelDialog);
        }
        
        private static void cancelDialog(final DialogInterface d, int item) {
            d.cancel();
        }

        /**
         * Requires showDialog to have been called first.
         */
        public void closeDialog() {
            m_dialog.dismiss();
        }

        public final void onItemClicked(Activity activity, final DialogInterface d, int item) {
            selectLanguage(activity, item);
        }

        /**
         * Records the choice, shows the language-changed dialog on the activity, then dismisses
         * this picker.
         */
        public final void selectLanguage(Activity activity, int item){
            final LanguageItem langItem = (LanguageItem) LanguageManager.getSupportedLanguages().get(item);
            final String languageAndCountry = langItem.getLanguageKey();
            CommonUtils2.logWithFlag("User selected: languageAndCountry = " + languageAndCountry + ", name=" + langItem.getDisplayName(), true);
            onLanguageSelected(languageAndCountry, activity, null);
            m_dialog.dismiss();
        }
        
        public void showDialog() {
            m_dialog = show();
        }
    }

    /**
     * The lambda is posted to the activity's UI thread, so this may be called from any thread.
     */
    public static void showLanguageDialog(final Activity activity, final String displayName) {
        // dialog should be shown on UI thread
        activity.runOnUiThread(() -> showLanguageChangeDialog(displayName, activity));
    }
    
    /**
     * @param language country code like "en_US"
     * @param activity
     * @param languagePreference
     */
    public static void onLanguageSelected(String language, Activity activity, ListPreference languagePreference) {
        String currentLanguage = ConfigStorage.instance.getLanguage();
        String requestedLanguage = ConfigStorage.instance.getRequestedLanguage();

        CommonUtils2.logInfo("LANG selected " + language + "; language=" + currentLanguage + "; languageRequested=" + requestedLanguage);

        // Choosing the language that is already requested does nothing: nothing is stored and no
        // dialog appears.
        if (StringUtils.equalStrings(requestedLanguage, language)) {
            return;
        }
        // Only the requested language is saved here; the stored language and the locale are left
        // for onAppCreate and onFirstActivity to update.
        ConfigStorage.instance.setRequestedLanguage(language);

        // The preference is reloaded from storage, which now holds the value just saved, so its
        // summary shows the new choice.
        if (languagePreference != null) {
            language = getSavedLanguage(languagePreference);
        }
        // The language-changed dialog gets the chosen item's own-language display name; an unknown
        // code shows English.
        LanguageItem langItem = findLanguageItem(language);
        showLanguageDialog(activity, langItem.getDisplayName());
    }

    public static List getSupportedLanguages() {
        return m_supportedLanguages;
    }

    /**
     * Re-applies s_appLocale to the application resources and to Locale.getDefault() when
     * something has reset them. It acts only below API 33; on newer versions AppCompatDelegate's
     * per-app locales are relied on. forWhat is used only in the log text.
     */
    public static void enforceLocale(Object forWhat) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Context baseContext = AppFacade.getPlatformAccess().getApplicationContext();
            final Resources res = baseContext.getResources();
            final Configuration conf = res.getConfiguration();
            Locale appContextLocale = conf.locale;
            // Resources and the default locale are checked separately, because one can drift
            // without the other.
            if (!StringUtils.equalLocales(appContextLocale, s_appLocale)) {
                CommonUtils2.logWarning("locale mix: appContextLocale=" + appContextLocale + "; restore to s_appLocale=" + s_appLocale + " on " + forWhat);
                conf.setLocale(s_appLocale);
                conf.setLayoutDirection(s_appLocale);
                res.updateConfiguration(conf, null);
            }
            Locale defLocale = Locale.getDefault();
            if (!StringUtils.equalLocales(defLocale, s_appLocale)) {
                CommonUtils2.logWarning("locale mix: defLocale=" + defLocale + "; restore to s_appLocale=" + s_appLocale + " on " + forWhat);
                Locale.setDefault(s_appLocale);
            }
        }
    }

    /**
     * Accepts either a bare language code or a full key and returns English when nothing matches;
     * language must not be null unless it equals "*".
     */
    public static LanguageItem findLanguageItem(String language) {
        if (StringUtils.equalStrings(language, "*")) {
            return AUTOMATIC_LANGUAGE;
        }
        // Order matters: "zh" matches SIMPLIFIED_CHINESE by language before TRADITIONAL_CHINESE is
        // reached, while "zh_TW" fails both checks on the simplified item and then matches the
        // traditional one by key.
        for (int i = 0; i < m_supportedLanguages.size(); i++) {
            LanguageItem tmp = (LanguageItem) m_supportedLanguages.get(i);
            if (language.equals(tmp.getLanguage2())) {
                return tmp;
            } else if (language.equals(tmp.getLanguageKey())) {
                return tmp;
            }
        }
        CommonUtils2.logError("findLanguageItem: not found for language=" + language + "; fallback to ENGLISH_LANGUAGE");
        return ENGLISH_LANGUAGE;
    }

    /**
     * The first value is the current UI language code and the second is the system one;
     * onAppCreate must have run so s_systemLocale is set.
     */
    public static Pair getLanguagePair() {
        return new Pair(getCurrentLanguageCode(), toLanguageCode(s_systemLocale));
    }

    public static String getCurrentLanguageCode() {
        return toLanguageCode(getAppLocale());
    }

    public static Locale getAppLocale() {
        return s_appLocale;
    }

    /**
     * Same order as m_supportedLanguages, so index 0 is always "Automatic".
     */
    public static String[] getLanguageNames() {
        String[] languageNames = new String[m_supportedLanguages.size()];
        for (int i = 0; i < languageNames.length; i++) {
            languageNames[i] = ((LanguageItem) m_supportedLanguages.get(i)).getDisplayName();
        }
        return languageNames;
    }

    /**
     * Parallel to getLanguageNames: position i in both arrays is the same language.
     */
    public static String[] getLanguageCodes() {
        String[] languageCodes = new String[m_supportedLanguages.size()];
        for (int i = 0; i < languageCodes.length; i++) {
            languageCodes[i] = ((LanguageItem) m_supportedLanguages.get(i)).getLanguageKey();
        }
        return languageCodes;
    }

    /**
     * Derived from s_appLocale, so it gives right-to-left only for Hebrew or Arabic among the
     * listed languages.
     */
    public static int getLayoutDirection() {
        return TextUtils.getLayoutDirectionFromLocale(s_appLocale);
    }

    /**
     * True for English and also for any language not in the supported list, since such a locale is
     * shown in English.
     */
    public static boolean isDefaultLanguage() {
        String lang2 = getAppLocale().getLanguage();
        return lang2.equals(Locale.ENGLISH.getLanguage()) || !isSupportedLanguage(lang2);
    }

    public static boolean isHebrew() {
        String lang2 = getAppLocale().getLanguage();
        return StringUtils.equalStrings(HEBREW_LANGUAGE.getLanguage2(), lang2);
    }

    /**
     * @return true if the current application locale is Japanese or Chinese
     */
    public static boolean isChineseOrJapanese() {
        // Both Chinese variants share the language code "zh", so one comparison covers simplified
        // and traditional.
        String lang2 = getAppLocale().getLanguage();
        return StringUtils.equalStrings(Locale.SIMPLIFIED_CHINESE.getLanguage(), lang2) || StringUtils.equalStrings(Locale.JAPANESE.getLanguage(), lang2);
    }

    /**
     * Checks if language is supported.
     * @param lang2 Standard language code like "en"
     * @return true if language is supported
     */
    public static boolean isSupportedLanguage(String lang2) {
        // Compares only the language code; "*" matches the automatic item, and "tag" matches only
        // in simulation mode.
        for (var supportedLang : m_supportedLanguages) {
            if (lang2.equals(((LanguageItem) supportedLang).getLanguage2())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param current Locale to check
     * @return true if locale's language is not in the list of supported languages
     */
    public static boolean isUnsupportedLocale(Locale current) {
        // Compares language codes only, so a supported language with any country counts as
        // supported.
        boolean unsupportedLocale = true;
        int langsSize = m_supportedLanguages.size();
        for (int idx = 0; idx < langsSize; idx++) {
            final LanguageItem test = (LanguageItem) m_supportedLanguages.get(idx);
            if (StringUtils.equalStrings(test.getLanguage2(), current.getLanguage())) {
                unsupportedLocale = false;
                break;
            }
        }
        return unsupportedLocale;
    }

    /**
     * Activity dialog id 218 with the language name in a "LANGUAGE_NAME" extra; the activity's own
     * dialog handling builds the dialog.
     */
    public static void showLanguageChangeDialog(String displayName, Activity activity) {
        final Bundle data = new Bundle();
        data.putString("LANGUAGE_NAME", displayName);
        activity.showDialog(218, data); // language changed dialog
    }

    /**
     * @param locale Locale to convert
     * @return the language code like "en", with the country appended for Chinese, like "zh_CN"
      */
    public static String toLanguageCode(Locale locale) {
        // Produces codes comparable to getLanguageKey for the listed items: en-US gives "en", and
        // zh-TW gives "zh_TW", because only Chinese keys carry a country.
        String languageCode = locale.getLanguage();
        if (StringUtils.equalStrings(Locale.SIMPLIFIED_CHINESE.getLanguage(), languageCode)) {
            languageCode = languageCode + "_" + locale.getCountry();
        }
        return languageCode;
    }

    public static void logLocalesState(String info) {
        Locale defLocale = Locale.getDefault();
        LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
        LocaleList defLocales = LocaleList.getDefault();
        Log.i("LangMgr", info + ": defaultLocale=" + defLocale + "; applicationLocales=" + appLocales + "; defaultLocales=" + defLocales + "; s_appLocale=" + s_appLocale);
    }

    public static void logContextLocales(String info, android.content.Context ctx, android.content.Context bsc, android.content.Context app, Object forWhat) {
        // Each context may be null and is then logged as "null"; fragments pass getActivity(),
        // which can be null.
        String ctxLocales = ctx == null ? "null" : String.valueOf(ctx.getResources().getConfiguration().getLocales());
        String bscLocales = bsc == null ? "null" : String.valueOf(bsc.getResources().getConfiguration().getLocales());
        String appLocales = app == null ? "null" : String.valueOf(app.getResources().getConfiguration().getLocales());
        Log.i("LangMgr", info + ": Locales=" + ctxLocales + "; baseContextLocales=" + bscLocales + "; applicationContextLocales=" + appLocales + " on " + forWhat);
        LocaleListCompat systemLocales = ctx == null ? null : LocaleManagerCompat.getSystemLocales(ctx);
        Locale defLocale = Locale.getDefault();
        LocaleListCompat appLocales2 = AppCompatDelegate.getApplicationLocales();
        LocaleList defLocales = LocaleList.getDefault();
        Log.i("LangMgr", " systemLocales = " + systemLocales + "; defaultLocale=" + defLocale + "; applicationLocales=" + appLocales2 + "; defaultLocales=" + defLocales);
    }

    /**
     * Always true, so the detailed logs in onFirstActivity and onConfigurationChanged are always
     * written.
     */
    public static boolean isDebugLogging() {
        return true;
    }

    public static Locale getApplicationLocale() {
        final LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
        // An empty per-app list means automatic mode, so the first entry of the default list is
        // returned instead.
        return appLocales.isEmpty() ?  LocaleList.getDefault().get(0) : appLocales.get(0);
    }

    /**
     * Runs once the first activity exists and settles the final language. It reads the stored
     * language, the requested one and the per-app locales, picks one code, applies it through
     * AppCompatDelegate, stores it as both stored and requested language, and sets the changed
     * flag when the stored value differs.
     */
    public static void onFirstActivity(Context firstActivity) {

        boolean isNewApi =Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

        LocaleList configLocales = firstActivity.getResources().getConfiguration().getLocales();
        LocaleListCompat systemLocales = LocaleManagerCompat.getSystemLocales(firstActivity);
        Locale defLocale = Locale.getDefault();
        LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
        // An empty per-app list is how AppCompatDelegate reports that the app follows the system
        // language.
        final boolean isAppLocaleAutomatic = appLocales.isEmpty();
        LocaleList defLocales = LocaleList.getDefault();

        if(isDebugLogging()) {
            Log.e("LangMgr", "====== LanguageManager.onFirstActivity ; isNewApi: " + isNewApi + "(" + Build.VERSION.SDK_INT + "); systemLocales=" + systemLocales + "; AppCompatDelegate.getApplicationLocales=" + appLocales + "; isAppLocaleAutomatic=" + isAppLocaleAutomatic + "; Locale.getDefault=" + defLocale + "; LocaleList.getDefault=" + defLocales + "; ApplicationContext.locales=" + configLocales);
        }

        final String configLanguage = ConfigStorage.instance.getLanguage();
        String requestedLanguage= ConfigStorage.instance.getRequestedLanguage();

        String appSettingsLanguage;
        // The per-app locale is turned into the same code form as the keys; for example de-DE
        // becomes "de".
        if(appLocales.isEmpty()) {
            appSettingsLanguage = "*";
        } else {
            Locale language2Locale = appLocales.get(0);
            appSettingsLanguage = toLanguageCode(language2Locale);
        }

        Log.d("aTws", "system Locale: " + s_systemLocale + ", config language: " + configLanguage + "; requestedLanguage=" + requestedLanguage + "; appSettingsLanguage=" + appSettingsLanguage);

        String appLanguage;
        // First run with no request yet: the stored language is copied into the requested slot and
        // used as is.
        if(StringUtils.isEmpty(requestedLanguage)) {
            ConfigStorage.instance.setRequestedLanguage(configLanguage);
            appLanguage = configLanguage;
        } else {
            // On API 33 and up, a request equal to the stored language means nothing is pending,
            // so the per-app setting wins, including one changed outside the app.
            if (isNewApi && StringUtils.equalStrings(requestedLanguage, configLanguage)) {
                appLanguage = appSettingsLanguage;
            } else {
                appLanguage = requestedLanguage;
            }
        }
        Log.d("aTws", "calculated appLanguage=" + appLanguage);

        // Automatic mode clears the per-app list and stores "*" in both slots; s_appLocale becomes
        // the system locale chosen in onAppCreate.
        if (StringUtils.equalStrings(appLanguage, "*")) {
            appLocales = LocaleListCompat.getEmptyLocaleList();
            Log.d("aTws", "isAutomaticLanguage: locales=" + appLocales);
            AppCompatDelegate.setApplicationLocales(appLocales);
            ConfigStorage.instance.setLanguage("*");
            ConfigStorage.instance.setRequestedLanguage("*");
            // The changed flag is raised only when the stored language was something other than
            // "*".
            if (StringUtils.isDifferent(configLanguage, "*")) {
                ConfigStorage.instance.setLanguageChangedFlag(true);
            }
            s_appLocale = s_systemLocale;
            return;
        } else {
            Log.d("aTws", "systemLanguage=" + toLanguageCode(s_systemLocale) + "; configLanguage=" + configLanguage);
            Locale language2Locale = null;
            // Same lookup as in onAppCreate: index 0 is skipped and an unmatched code falls back
            // to English.
            for (int i = 1; i < m_supportedLanguages.size(); i++) {
                LanguageItem supportedItem = (LanguageItem) m_supportedLanguages.get(i);
                if (StringUtils.equalStrings(supportedItem.getLanguageKey(), appLanguage)) {
                    Log.d("aTws", " got supported language, setting language " + supportedItem + " ...");
                    language2Locale = supportedItem.getLocale();
                    break;
                }
            }
            if(language2Locale != null) {
                s_appLocale = language2Locale;
            } else {
                language2Locale = Locale.ENGLISH;
                s_appLocale = language2Locale;
            }
            // A single-locale list is passed to AppCompatDelegate, so the app uses exactly the
            // chosen language.
            appLocales = LocaleListCompat.create(language2Locale);
            Log.d("aTws", "locales=" + appLocales);
            AppCompatDelegate.setApplicationLocales(appLocales);
            // The code is rebuilt from the locale actually applied, so an unmatched request is
            // stored as "en", not as the unknown value.
            appLanguage = toLanguageCode(s_appLocale);
            ConfigStorage.instance.setLanguage(appLanguage);
            ConfigStorage.instance.setRequestedLanguage(appLanguage);
            // Example: stored "en", requested "fr" gives appLanguage "fr", the locale list [fr],
            // "fr" saved in both slots, and the flag set because "en" differs from "fr".
            if (StringUtils.isDifferent(configLanguage, appLanguage)) {
                ConfigStorage.instance.setLanguageChangedFlag(true);
            }
        }
    }

    public static void onActivityResumed(Activity activity) {
        onActivityLifecycle(activity, "onResume");
    }

    public static void onFragmentResumed(Fragment fragment) {
        onFragmentLifecycle(fragment, "onResume");
    }

    /**
     * Runs on every application configuration change but acts only when the effective per-app
     * locale differs from s_appLocale. s_appLocale itself is not updated here.
     */
    public static void onConfigurationChanged(Application context) {
        logContextLocales("TwsApp.onConfigurationChanged", context, context.getBaseContext(), context.getApplicationContext(), context);
        logLocalesState("TwsApp.onConfigurationChanged");
        Locale newLocale = getApplicationLocale();
        // getApplicationLocale returns the per-app locale or, in automatic mode, the first default
        // locale.
        boolean localeChanged = !StringUtils.equalLocales(s_appLocale, newLocale);
        if (localeChanged || isDebugLogging()) {
            CommonUtils2.logWithFlag("onTwsAppConfigurationChanged applicationContext.locales:" + context.getResources().getConfiguration().getLocales() + " s_appLocale=" + s_appLocale + "; obtainAppLocale=" + newLocale + "; localeChanged=" + localeChanged, true);
        }
        // Needs API 33 or up, and s_lastAppLocale makes sure a given new locale is handled once
        // even if several configuration changes report it.
        if (localeChanged && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !StringUtils.equalLocales(s_lastAppLocale, newLocale)) {
            s_lastAppLocale = newLocale;
            boolean inBackgroundMode = BaseTwsPlatform.isInBackgroundMode();
            CommonUtils2.logWarning("NewApi: locale change detected: s_appLocale=" + s_appLocale + " => obtainAppLocale=" + newLocale + "; inBackgroundMode=" + inBackgroundMode);
            // In the background there is no screen to show a dialog, so the app is destroyed
            // instead; in the foreground the user is told through the top activity.
            if (inBackgroundMode) {
                BaseTwsPlatform baseTwsPlatform = BaseTwsPlatform.getInstance();
                CommonUtils2.logWarning("killing application. baseTwsPlatform=" + baseTwsPlatform);
                if (baseTwsPlatform != null) {
                    baseTwsPlatform.destroyApp(true, true, false);
                }
            } else  {
                Activity topActivity = AppFacade.getTopActivity();
                CommonUtils2.logWarning("show language change dialog. topActivity=" + topActivity);
                if (topActivity != null) {
                    // The name comes from getDisplayName() without an argument, so it is rendered
                    // in the current default locale, not in the new language.
                    String displayName = newLocale.getDisplayName();
                    final Bundle data = new Bundle();
                    data.putString("LANGUAGE_NAME", displayName);
                    topActivity.showDialog(218, data); // language changed dialog
                }
            }
        }
    }

    public static void onActivityCreated(Activity activity) {
        onActivityLifecycle(activity, "onCreate");
    }

    public static void onFragmentCreated(Fragment fragment) {
        onFragmentLifecycle(fragment, "onCreate");
    }

    /**
     * Logs the activity's context locales and then calls enforceLocale, which restores s_appLocale
     * below API 33.
     */
    public static void onActivityLifecycle(Activity activity, String info) {
        info = "Activity." + info;
        logContextLocales(info, activity, activity.getBaseContext(), activity.getApplicationContext(), activity);
        logLocalesState(info);
        enforceLocale(activity);
    }

    public static void onFragmentLifecycle(Fragment fragment, String info) {
        info = "Fragment." + info;
        // The fragment's activity stands in as base context and the platform's application context
        // as the app context, because a fragment has neither of its own.
        logContextLocales(info, fragment.getContext(), fragment.getActivity(), AppFacade.getPlatformAccess().getApplicationContext(), fragment);
        logLocalesState(info);
        enforceLocale(fragment);
    }
}
