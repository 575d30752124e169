/*
 * Static chart helpers built on persisted settings: a dialog offering a study subscription, time
 * zone choice and conversion of times to the contract's exchange zone, translation of bar sizes to
 * titles, and choice of the active chart period. Period selection reads and writes ConfigStorage,
 * moving a changer flag between PARTIAL_PERIOD_CHANGER, FULL_PERIOD_CHANGER and
 * SUBSCRIPTION_CHANGER. Also decides from a record whether its chart period may change and whether
 * ordering is blocked.
 */
package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.icu.util.TimeZone;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.contracts.SecurityType;
import app.logging.StringUtils;
import app.resources.StringIds;
import app.sso.SsoAuthenticator;
import app.studies.ChartUtilsBase;
import resources.AndroidResources;
import atws.shared.activity.base.ChartTimeZoneType;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;
import control.AllowedFeatures;
import control.Record;
import ssoserver.SsoAction;

import java.util.Date;
import java.util.Objects;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.PipeVector;

public abstract class ChartUtils extends ChartUtilsBase {
    /**
     * Starts as 1m and is replaced by selectFirstMatchingPeriod with the last offered period when
     * the active one is not offered.
     */
    public static String defaultPeriod = "1m";

    public static Dialog createStudySubscriptionDialog(final Bundle params, final Activity activity) {
        // Returns null without arguments, so callers must handle a missing dialog.
        if (params == null) {
            CommonUtils2.logError("failed to open Subscription Dialog for studies since no arguments provided.");
            return null;
        }

        AlertDialog.Builder builder = BaseUIUtil.createAlertDialogBuilder(activity);
        final String studyName = params.getString("atws.study.name");

        builder.setCancelable(true)
                .setMessage(AndroidResources.formatString(StringIds.study_subscription_prompt, new Object[]{studyName}));

        // One listener serves both buttons: positive logs and opens account settings, and either
        // button then removes the dialog.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (Dialog.BUTTON_POSITIVE == which) {
                    String serviceIds = params.getString("atws.study.service_ids");
                    CommonUtils2.logWithFlag(String.format("subscribe for study='%s', serviceIDs='%s'", studyName, serviceIds), true);

                    SsoAuthenticator.openSsoByType(activity, SsoAction.ACCOUNT_SETTINGS);

                }
                // 86 is the id of the study subscription dialog
                activity.removeDialog(86);
            }
        };

        builder.setPositiveButton(AndroidResources.getString(StringIds.subscribe), listener);
        builder.setNegativeButton(AndroidResources.getString(StringIds.cancel), listener);
        // Cancelling removes the dialog too, so it is rebuilt with fresh arguments next time.
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        activity.removeDialog(86);
                    }
                });

        return builder.create();
    }

    /**
     * Only the forex code is recognised; every other feature, null included, gives false.
     */
    public static Boolean isFeatureEnabled(String feature) {
        if (SecurityType.FOREX.getCode().equals(feature)) {
            return ConfigStorage.instance.isForexChartEnabled();
        }
        return false;
    }

    // translates a bar size or chart period to its display title
    public static String translateBarSize(String barSize) {
        // Bar sizes are looked up before chart periods; an unknown value is logged and returned
        // unchanged.
        ChartSettingsDialog.SettingsItem chartPeriod = ChartSettingsDialog.SettingsItem.find(barSize);
        if (chartPeriod != null) {
            return chartPeriod.getTitle();
        }
        ChartSettingsDialog.ChartPeriod periodItem = ChartSettingsDialog.ChartPeriod.find(barSize);
        if (periodItem != null) {
            return periodItem.getTitle();
        }
        CommonUtils2.logError("no translation for BarSize/ChartPeriod[" + barSize + "]");
        return barSize;
    }

    public static ChartTimeZoneType getTimeZoneType() {
        // LOCAL unless stored settings hold a chart time zone id.
        ChartTimeZoneType type = ChartTimeZoneType.LOCAL;
        PersistentSettings st = UserPersistentStorage.getSettings();
        if (st != null) {
            String value = st.getChartTimeZone();
            if (value != null) {
                type = ChartTimeZoneType.getById(value);
            }
        }
        return type;
    }

    public static String getTimeZoneName(String timeZone) {
        if (timeZone == null) {
            return null;
        }
        // Three-character values are taken as short names already; longer ids resolve to their
        // short standard-time display name.
        if (timeZone.length() == 3) {
            return timeZone;
        } else {
            return TimeZone.getTimeZone(timeZone).getDisplayName(false, TimeZone.SHORT);
        }
    }

    public static String getDefaultTimeZoneName() {
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * Applies only for the EXCHANGE type with a known contract zone and a security type other than
     * crypto or forex, using raw offsets without daylight saving; local +3600000 and contract
     * -18000000 move the date back six hours.
     */
    public static long adjustToTimeZone(long date, String contractTimeZone, SecurityType secType) {
        if (!isNoTimeZoneAdjust(secType) && contractTimeZone != null && ChartTimeZoneType.EXCHANGE == getTimeZoneType()) {
            long cont = TimeZone.getTimeZone(contractTimeZone).getRawOffset();
            long local = TimeZone.getDefault().getRawOffset();
            date = date - local + cont;
        }
        return date;
    }

    public static long adjustDateToTimeZone(Date date, String contractTimeZone, SecurityType secType) {
        return adjustToTimeZone(date.getTime(), contractTimeZone, secType);
    }

    public static String getDisplayTimeZone(String contractTZ) {
        if (ChartTimeZoneType.LOCAL == getTimeZoneType() || contractTZ == null) {
            return getDefaultTimeZoneName();
        } else {
            // contractTZ is non-null on this branch, so requireNonNull only asserts the lookup
            // result.
            return Objects.requireNonNull(getTimeZoneName(contractTZ));
        }
    }

    /**
     * Crypto and forex times are not adjusted to the exchange time zone
     */
    public static boolean isNoTimeZoneAdjust(SecurityType type) {
        return type == SecurityType.CRYPTO || type == SecurityType.FOREX;
    }

    /**
     * if exchange timezone type, but contract's timezone is unknown
     */
    public static boolean isExchangeTimeZoneUnset(String contractTZ) {
        return ChartTimeZoneType.EXCHANGE == getTimeZoneType() && contractTZ == null;
    }

    public static String selectPeriodChange(PipeVector periods) {
        // After a partial change the stored full period becomes active and the flag moves to full.
        if (StringUtils.areEqual(ConfigStorage.instance.getPeriodChanger(), "PARTIAL_PERIOD_CHANGER")) {
            // apply the stored period as the active one
            String period = ConfigStorage.instance.getFullPeriod();
            ConfigStorage.instance.setActivePeriod(period);
            ConfigStorage.instance.setPeriodChanger("FULL_PERIOD_CHANGER");
            return period;
        } else {
            // Otherwise the flag becomes full regardless; a match stores the active period as the
            // full one, no match returns the stored full period when periods exist, and null or
            // empty periods give null.
            String activePeriod = ConfigStorage.instance.getActivePeriod();
            int num = !CommonUtils2.isCollectionEmpty(periods) ? periods.size() : 0;
            ConfigStorage.instance.setPeriodChanger("FULL_PERIOD_CHANGER");
            for (int i = 0; i < num; i++) {
                if (StringUtils.matches(periods.get(i), activePeriod)) {
                    ConfigStorage.instance.setFullPeriod(activePeriod);
                    return activePeriod;
                }
            }
            if (num > 0) {
                return ConfigStorage.instance.getFullPeriod();
            }
            return null;
        }
    }

    // select first acceptable period and fallback to the last one
    public static String selectFirstMatchingPeriod(PipeVector periods) {
        // Unlike selectPeriodChange, periods must not be null here.
        String activePeriod = ConfigStorage.instance.getActivePeriod();
        int num = periods.size();

        for (int i = 0; i < num; i++) {
            if (StringUtils.matches(periods.get(i), activePeriod)) {
                // A match marks the change partial unless the flag already says
                // SUBSCRIPTION_CHANGER.
                if (!StringUtils.areEqual(ConfigStorage.instance.getPeriodChanger(), "SUBSCRIPTION_CHANGER")) {
                    ConfigStorage.instance.setPeriodChanger("PARTIAL_PERIOD_CHANGER");
                }
                return activePeriod;
            }
        }
        // No match: the last offered period becomes defaultPeriod and the flag is set partial,
        // even over SUBSCRIPTION_CHANGER.
        if (num > 0) {
            ConfigStorage.instance.setPeriodChanger("PARTIAL_PERIOD_CHANGER");
            defaultPeriod = (String) periods.lastElement();
            return defaultPeriod;
        }
        return null;
    }

    public static boolean canChangePeriod(Record record) {
        if (record == null) {
            return false;
        }
        // Combos need both feature checks; any other record follows isOrderingBlocked, so it may
        // change period only when ordering is blocked.
        if (record.isCombo()) {
            boolean chartEnabled = AllowedFeatures.isTradingViewChartEnabled();
            boolean periodChangeEnabled = FeaturesHelper.instance().isChartPeriodChangeEnabled();
            return chartEnabled && periodChangeEnabled;
        } else {
            return isOrderingBlocked(record);
        }
    }

    public static boolean isOrderingBlocked(Record record) {
        if (record != null) {
            // An explicit ordering flag wins; without one, tradability decides, and a null record
            // counts as not blocked.
            Boolean flag = record.isOrderingAllowed();
            if (flag == null) {
                return !record.isTradable();
            } else {
                return !flag;
            }
        }
        return false;
    }


}
