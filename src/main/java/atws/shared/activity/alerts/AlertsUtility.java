/*
 * Static helpers for the alert flows. They cover the dialogs around the first-trade alert (dialog
 * ids 25 and 26), mapping any time zone onto one of Control's allowed report-filter zones,
 * comparing alerts regardless of condition order, and MtaAlertTask. MtaAlertTask fetches the MTA
 * alert after its progress dialog completes, adds a trade condition (plus defaults for a first,
 * inactive alert), and saves only when something changed. The dialog helpers share state through
 * MessageDialog's acknowledgement of id 25: once it is acknowledged, showFirstTradeAlertsDialog no
 * longer opens that dialog.
 */
package atws.shared.activity.alerts;

import app.logging.StringUtils;

import app.resources.StringIds;

import app.dialog3.CheckDialog;
import app.dialog3.MessageDialog;

import alerts.AlertStatus;
import alerts.ConditionType;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;

import account.Account;

import app.alert.AlertInfo;
import app.alert.OperationCallback;
import app.alert.SendAlertRequest;

import app.mta.MtaAlertDetails;

import app.alerts.ui.RaldeViaPanel;

import app.locale.LanguageManager;

import localization.ResourceStrings;

import atws.shared.activity.base.StateBoundSubscription;

import atws.shared.app.BaseClient;
import atws.shared.app.WorkerSubsystem;

import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import control.Control;

import utils.CommonUtils2;
import utils.PipeVector;
import utils.StringVector;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public abstract class AlertsUtility {

    /**
     * Orders conditions by type, putting a null type or a null condition before any non-null type.
     * Conditions whose types are equal are ordered by their serializeForCompare text. alertsEqual
     * relies on this to put both alerts' conditions in the same order before comparing them.
     */
    public static final Comparator ALERT_ORDER_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareConditions((AlertInfo.Condition) obj1, (AlertInfo.Condition) obj2);
        }

        private int compareConditions(AlertInfo.Condition cond1, AlertInfo.Condition cond2) {
            Integer type1 = cond1 != null ? cond1.getType() : null;
            Integer type2 = cond2 != null ? cond2.getType() : null;
            if (StringUtils.isEqual(type1, type2)) {
                StringBuffer sb1 = new StringBuffer();
                StringBuffer sb2 = new StringBuffer();

                cond1.serializeForCompare(sb1);
                cond2.serializeForCompare(sb2);
                return sb1.toString().compareTo(sb2.toString());
            } else {
                return type1 == null ? -1 : type2 == null ? 1 : type1.compareTo(type2);
            }
        }
    };

    /**
     * Logs and returns null when no account is given. Otherwise AlertDialogs builds dialog 26 from
     * the saved alert email, with a CreateAlertRunnable for that email and account as its action.
     */
    public static CheckDialog createAlertEmailDialog(Activity a, Account account) {
        if (account == null) {
            CommonUtils2.logError("AlertsUtility.createAlertEmailDialog failed: no account provided.");
            return null;
        }
        PersistentSettings settings = UserPersistentStorage.getSettings();
        String email = settings != null ? settings.getAlertEmail() : null;
        if (StringUtils.isNotEmpty(email)) {
            // Removes tabs and line breaks anywhere in the stored email, then trims the ends, so a
            // value saved with a trailing newline still compares as a plain address.
            email = email.replaceAll("[\\t\\n\\r]", "").trim();
        }

        return AlertDialogs.createMessageDialog(a, 26, email, new CreateAlertRunnable(email, account, a));
    }

    /**
     * firstTradeAllowed is read once, when the dialog is built. Confirming and dismissing both run
     * onEmailConfirmed, while cancelling only removes dialog 25.
     */
    public static CheckDialog createMtaAlertDialog(final Activity a, final Account account, final Runnable r) {
        final boolean firstTradeAllowed = Control.getInstance().getAuthStore().isFirstTradeAllowed();
        final CheckDialog CheckDialog = new CheckDialog(a, 25, false, false);
        Runnable onEmailConfirmed = () -> AlertsUtility.onEmailConfirmed(a, firstTradeAllowed, r, account);
        CheckDialog.setMessageText(ResourceStrings.getStringWithPlaceholder(StringIds.mtaAlertMessage, "${mobileTws}"));
        CheckDialog.setDismissAction(onEmailConfirmed);
        CheckDialog.setPositiveButton(ResourceStrings.getString(StringIds.mtaAlertConfirm), onEmailConfirmed);
        CheckDialog.setCancelButton(ResourceStrings.getString(StringIds.mtaAlertCancel), () -> AlertsUtility.dismissAlertDialog(a));
        return CheckDialog;
    }

    /**
     * Acknowledging id 25 is what stops showFirstTradeAlertsDialog from opening it again. The
     * acknowledgement happens even when no activity is given.
     */
    public static void removeAlertDialog(Activity a) {
        MessageDialog.acknowledgeId(25);
        if (a != null) {
            a.removeDialog(25);
        }
    }

    public static String formatTimeZone(TimeZone timeZone) {
        return formatTimeZoneDetails(timeZone, false);
    }

    /**
     * With isSushi, the leading part is the raw offset in seconds, and " DST" is added for zones
     * that use daylight time; for example, Europe/Paris gives "3600 (Europe/Paris) DST". Otherwise
     * the leading part is the zone's short standard-time name in the app locale, with no DST
     * suffix.
     */
    public static String formatTimeZoneDetails(TimeZone timeZone, boolean isSushi) {
        final String tzId = timeZone.getID();
        final String sign = isSushi ? String.valueOf(timeZone.getRawOffset() / 1000) : timeZone.getDisplayName(false, 0, LanguageManager.getAppLocale());
        final String dst = (isSushi && timeZone.useDaylightTime()) ? " DST" : "";

        return sign + " (" + tzId + ")" + dst;
    }

    /**
     * Returns an empty array when Control has no report filters, so callers can loop without a
     * null check.
     */
    public static String[] getAllowedTimezones() {
        final StringVector sv = Control.getInstance().getReportFilters();
        return sv == null ? new String[0] : sv.toStringArray();
    }

    // true when the given id appears right after an opening parenthesis in a value that ends with ")"
    public static boolean timezoneIdMatches(String tradingTimeZone, String filterValueTimezone) {
        if (tradingTimeZone.endsWith(")")) {
            // Searches backwards from the last character. For example, "EST (America/New_York)"
            // with "America/New_York" finds the id at index 5, right after '(', so the result is
            // true. An id found at index 0 never matches.
            final int timezoneId_idx = tradingTimeZone.lastIndexOf(filterValueTimezone, tradingTimeZone.length() - 1);
            return timezoneId_idx > 0 && tradingTimeZone.charAt(timezoneId_idx - 1) == '(';
        }
        return false;
    }

    /**
     * Both conditions must hold: first trade is enabled on the client, and the account is an
     * advisor or model account.
     */
    public static boolean isAlertAllowed(Account account) {
        return BaseClient.getInstance().isFirstTradeEnabled() && (Account.isAdvisorAccount(account) || Account.isModelAccount(account));
    }

    /**
     * A null or empty value is invalid before the Android email pattern is even tried.
     */
    public static boolean isValidEmail(String email) {
        return StringUtils.isNotEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Removes dialog 25 first. If first trade is allowed it runs r; otherwise it opens dialog 26,
     * the id createAlertEmailDialog uses, with the account id under the same bundle key that
     * showFirstTradeAlertsDialog uses.
     */
    public static void onEmailConfirmed(Activity a, boolean firstTradeAllowed, Runnable r, Account account) {
        removeAlertDialog(a);
        if (firstTradeAllowed) {
            r.run();
        } else {
            final Bundle bundle = new Bundle();
            bundle.putString("atws.act.order.account", account.getAccountId());
            a.showDialog(26, bundle);
        }
    }

    public static void dismissAlertDialog(Activity a) {
        removeAlertDialog(a);
    }

    /**
     * Picks the allowed entry that best stands in for the given zone by narrowing the candidates
     * step by step: exact id, then same raw offset, then same DST usage, then same region before
     * the '/'. Each step returns as soon as one candidate is left. Example: "Europe/Berlin" with
     * allowed entries "CET (Europe/Paris)" and "WAT (Africa/Lagos)" has no exact match, and both
     * entries share the 3600000 ms offset. Only Paris uses DST like Berlin, so "CET
     * (Europe/Paris)" is returned.
     */
    public static String matchTimezone(String timezone) {
        final boolean logEnabled = Control.isDebugEnabled();
        if (logEnabled) {
            CommonUtils2.logWarning("matchTimezone: " + timezone);
        }
        String[] allowedTimezones = AlertsUtility.getAllowedTimezones();
        if (logEnabled) {
            CommonUtils2.logWarning(" allowedTimezones: " + Arrays.toString(allowedTimezones));
        }
        final int begPos = timezone.indexOf('(');
        final int endPos = timezone.indexOf(')');
        // The id is the text between the first '(' and the first ')', or the whole value when
        // either is missing. So both "CET (Europe/Paris)" and "Europe/Paris" give Europe/Paris.
        String timezone_id = (begPos == -1 || endPos == -1) ? timezone : timezone.substring(begPos + 1, endPos);
        // search matched allowed Timezone
        for (int i = 0; i < allowedTimezones.length; i++) {
            final String at = allowedTimezones[i];
            if (AlertsUtility.timezoneIdMatches(at, timezone_id)) {
                if (logEnabled) {
                    CommonUtils2.logWarning("  found in allowedTimezones at index " + i + " -> " + at);
                }
                return at; // found
            }
        }
        int rawOffset;
        TimeZone timeZone;
        if (logEnabled) {
            CommonUtils2.logWarning(" not found in allowedTimezones. need to match similar timezone by offset");
        }
        // getTimeZone falls back to GMT for an id it does not know, so an unknown id continues
        // here with an offset of 0.
        timeZone = TimeZone.getTimeZone(timezone_id);
        if (logEnabled) {
            CommonUtils2.logWarning(" timeZone=" + timeZone);
        }
        if (timeZone == null) {
            timeZone = TimeZone.getTimeZone("GMT");
            timezone_id = timeZone.getID();
        }
        rawOffset = timeZone.getRawOffset();
        if (logEnabled) {
            CommonUtils2.logWarning("  rawOffset=" + rawOffset);
        }
        List match = new ArrayList();
        // trying to match with one of allowedTimezones by offset
        final String[] timezonesWithSameOffset = TimeZone.getAvailableIDs(rawOffset);
        if (logEnabled) {
            CommonUtils2.logWarning(" timezones with the same offset: " + Arrays.toString(timezonesWithSameOffset));
        }
        for (int i = 0; i < allowedTimezones.length; i++) {
            final String at = allowedTimezones[i];
            for (int j = 0; j < timezonesWithSameOffset.length; j++) {
                if (AlertsUtility.timezoneIdMatches(at, timezonesWithSameOffset[j])) {
                    if (logEnabled) {
                        CommonUtils2.logWarning("    matched: '" + at + "'");
                    }
                    match.add(at);
                }
            }
        }
        int match_size = match.size();
        if (logEnabled) {
            CommonUtils2.logWarning(" got " + match_size + " matched AllowedTimezones: " + match);
        }
        // With no candidate, the result is the formatted GMT zone, which need not be one of the
        // allowed entries.
        if (match_size == 0) { // matched AllowedTimezone not found, use default
            if (logEnabled) {
                CommonUtils2.logWarning(" NOT matched at all -> use GMT");
            }
            return AlertsUtility.formatTimeZone(TimeZone.getTimeZone("GMT"));
        } else if (match_size == 1) {
            if (logEnabled) {
                CommonUtils2.logWarning(" Got SINGLE matched allowed timezone: " + match.get(0));
            }
            return (String) match.get(0);
        }
        // trying to match with same DST
        final boolean useDaylightTime = timeZone.useDaylightTime();
        if (logEnabled) {
            CommonUtils2.logWarning(" Got MULTIPLE matched allowed timezones, try to filter by DST flag. useDaylightTime=" + useDaylightTime);
        }
        // Keeps only entries whose DST flag equals that of the resolved zone. An entry whose id
        // getTimeZone does not recognise is read as GMT here.
        List filteredAllowed = new ArrayList();
        for (Iterator iterator = match.iterator(); iterator.hasNext(); ) {
            final String allowedTimezone = (String) iterator.next();
            final int a_beg = allowedTimezone.indexOf('(');
            final int a_end = a_beg == -1 ? -1 : allowedTimezone.indexOf(')', a_beg);
            final TimeZone tz = TimeZone.getTimeZone((a_beg == -1 || a_end == -1) ? allowedTimezone : allowedTimezone.substring(a_beg + 1, a_end));
            if (tz != null) {
                boolean useDaylightTimeAllowed = tz.useDaylightTime();
                if (logEnabled) {
                    CommonUtils2.logWarning("  allowedTimezone(" + allowedTimezone + ") isDst=" + useDaylightTimeAllowed);
                }
                if (useDaylightTime == useDaylightTimeAllowed) {
                    filteredAllowed.add(allowedTimezone);
                }
            }
        }
        int filtered_size = filteredAllowed.size();
        if (logEnabled) {
            CommonUtils2.logWarning(" got " + filtered_size + " same DST=" + useDaylightTime
                    + " matched AllowedTimezones: " + filteredAllowed);
        }
        // If no candidate matches on DST, match keeps the offset candidates, so the region step
        // still has at least two entries to choose from.
        if (filtered_size != 0) {
            if (filtered_size == 1) {
                if (logEnabled) {
                    CommonUtils2.logWarning(" Got SINGLE matched allowed timezone with the same DST=" + useDaylightTime + ": " + filteredAllowed.get(0));
                }
                return (String) filteredAllowed.get(0);
            } else {
                // now match holds only the DST-filtered entries, which are not empty
                match = filteredAllowed;
            }
        }
        // trying to get same region allowed Timezone if exists
        final int slashIdx = timezone_id.indexOf('/');
        if (slashIdx == -1) {
            if (logEnabled) {
                CommonUtils2.logWarning(" no region for current timezone(" + timezone_id + "): use matched allowed timezone: " + match.get(0));
            }
            return (String) match.get(0);
        } else {
            final String region = timezone_id.substring(0, slashIdx);
            if (logEnabled) {
                CommonUtils2.logWarning(" Got MULTIPLE matched allowed timezone with the same DST=" + useDaylightTime + ", try to filter by region='" + region + "'");
            }
            List filteredRegion = new ArrayList();
            for (Iterator iterator = match.iterator(); iterator.hasNext(); ) {
                final String at = (String) iterator.next();
                if (logEnabled) {
                    CommonUtils2.logWarning("  allowedTimezone=" + at);
                }
                // Entries without a parenthesised id that contains '/' can never match a region,
                // so they never enter filteredRegion.
                final int a_begPos = at.indexOf('(');
                if (a_begPos != -1) {
                    final int a_endPos = at.indexOf(')', a_begPos);
                    if (a_endPos != -1) {
                        final String allowedTimezoneId = at.substring(a_begPos + 1, a_endPos);
                        if (logEnabled) {
                            CommonUtils2.logWarning("   allowedTimezoneId=" + allowedTimezoneId);
                        }
                        final int a_slashIdx = allowedTimezoneId.indexOf('/');
                        if (a_slashIdx != -1) {
                            final String regionAllowed = allowedTimezoneId.substring(0, a_slashIdx);
                            if (logEnabled) {
                                CommonUtils2.logWarning("    regionAllowed=" + regionAllowed);
                            }
                            if (region.equals(regionAllowed)) {
                                filteredRegion.add(at);
                            }
                        }
                    }
                }
            }
            int fr_size = filteredRegion.size();
            if (logEnabled) {
                CommonUtils2.logWarning(" got " + fr_size + " same DST=" + useDaylightTime + ", same region=" + region +
                        " matched AllowedTimezones: " + filteredRegion);
            }
            if (fr_size == 0) { // filtered by region AllowedTimezone not found, use first of the remaining matches
                if (logEnabled) {
                    CommonUtils2.logWarning(" return first filteredAllowed: " + match.get(0));
                }
                return (String) match.get(0);
            } else {
                if (logEnabled) {
                    CommonUtils2.logWarning(" return first filtered region Allowed: " + filteredRegion.get(0));
                }
                return (String) filteredRegion.get(0);
            }
        }
    }

    /**
     * Returns true when the symbol filters match and the condition lists hold equal elements once
     * both are sorted with ALERT_ORDER_COMPARATOR. Sorting copies leaves the alerts' own condition
     * order untouched.
     */
    public static boolean alertsEqual(AlertInfo ci1, AlertInfo ci2) {
        if (!StringUtils.isSameString(ci1.getSymbolFilter(), ci2.getSymbolFilter())) {
            return false;
        }
        final List conditions1 = new ArrayList(ci1.getConditions());
        Collections.sort(conditions1, ALERT_ORDER_COMPARATOR);
        final List conditions2 = new ArrayList(ci2.getConditions());
        Collections.sort(conditions2, ALERT_ORDER_COMPARATOR);
        return conditions1.equals(conditions2);
    }

    /**
     * Passes the alert to Control.setAlertSettings, then saves the time zone of the first
     * condition that has one to shared storage. Later conditions are not examined.
     */
    public static void setDefaultAlertEmail(AlertInfo alert) {
        Control.getInstance().setAlertSettings(alert);
        final AbstractCollection ac = alert.getConditions();
        PersistentStorage shared = SharedPersistentStorage.getInstance();
        if (ac != null) {
            for (Iterator i = ac.iterator(); i.hasNext(); ) {
                AlertInfo.Condition ac1 = (AlertInfo.Condition) i.next();
                if (StringUtils.isNotEmpty(ac1.getTimeZone())) {
                    shared.saveTimeZone(ac1.getTimeZone());
                    break;
                }
            }
        }
    }

    /**
     * Opens dialog 25 when first trade is both enabled and allowed, or when isAlertAllowed holds
     * for the account, but only while id 25 is unacknowledged. If neither condition holds, only a
     * warning is logged.
     */
    public static void showFirstTradeAlertsDialog(Activity a, Account account) {
        final boolean firstTradeAllowed = BaseClient.getInstance().isFirstTradeEnabled()
                && Control.getInstance().getAuthStore().isFirstTradeAllowed();

        if (firstTradeAllowed || isAlertAllowed(account)) {
            if (!MessageDialog.isAcknowledgedId(25)) {
                final Bundle bundle = new Bundle();
                bundle.putString("atws.act.order.account", account.getAccountId());
                a.showDialog(25, bundle);
            }
        } else {
            CommonUtils2.logWarning("OrderEditActivity.createFirstTradeAlertsDialog alert is restricted for " + account);
        }
    }

    /**
     * A progress state that, once completed, fetches the MTA alert through WorkerSubsystem, amends
     * it in requestMtaAlert and saves it in saveMtaAlert. Failures are reported through
     * callbackHandler's choice dialog, and success clears this state from tradingApp.
     */
    public static class MtaAlertTask extends StateBoundSubscription.ProgressDialogState {

        public final StateBoundSubscription.ChoiceDialogState callbackHandler;
        public final StateBoundSubscription tradingApp;

        public final MtaAlertDetails alertRequest = new MtaAlertDetails();

        public MtaAlertTask(final StateBoundSubscription app) {
            // app.super(false) calls the inner-class superclass constructor bound to app, so this
            // progress state belongs to the same subscription as callbackHandler.
            app.super(false);
            this.tradingApp = app;
            callbackHandler = tradingApp.new ChoiceDialogState(58, false);
        }

        @Override
        public void onComplete() {
            super.onComplete();
            // The fetch is posted after the progress dialog's own completion. Dialog 25 is
            // acknowledged first, so it is not offered again.
            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    MessageDialog.acknowledgeId(25);
                    alertRequest.sendDetails(new OperationCallback() {
                        @Override
                        public void onSuccess() {
                            requestMtaAlert();
                        }

                        @Override
                        public void onError() {
                            final String error = alertRequest.getError();
                            CommonUtils2.logError("requestMtaAlert FAIL: " + error);
                            callbackHandler.showChoice(ResourceStrings.getString(StringIds.mtaAlertErrorTitle), error);
                        }
                    }, false);
                }
            });
        }

        public void requestMtaAlert() {
            final AlertInfo srcAlert = alertRequest.getDetails();
            AlertsUtility.setDefaultAlertEmail(srcAlert);
            // Edits go to a copy, so srcAlert stays as fetched for the alertsEqual check at the
            // end.
            final AlertInfo alert = srcAlert.copy();
            CommonUtils2.logInfo("  initialMtaCreated=" + ConfigStorage.instance.isInitialMtaCreated() + ", alert status = " + srcAlert.getStatusId());

            // Defaults are added only for the very first MTA alert: the config flag is still unset
            // and the fetched alert is INACTIVE. saveMtaAlert sets the flag after a successful
            // save.
            if (!ConfigStorage.instance.isInitialMtaCreated() && AlertStatus.getById(srcAlert.getStatusId()) == AlertStatus.INACTIVE) { // it's very first alert save/creation
                CommonUtils2.logInfo("  this is very first MTA alert - apply defaults...");
                RaldeViaPanel.addDefaultConditions(alert);
                CommonUtils2.logInfo("   alert=" + alert);
            }

            AlertInfo.Condition c = null;
            PipeVector conditions = alert.getConditions();
            // c stays non-null only if the loop breaks on a CONDITION_TRADE condition, because c
            // is reset to null after every other element.
            for (Iterator i = conditions.iterator(); i.hasNext(); ) {
                c = (AlertInfo.Condition) i.next();
                CommonUtils2.logInfo("  condition=" + c);
                Integer type = c.getType();
                if (type != null && type.intValue() == ConditionType.CONDITION_TRADE.key()) {
                    CommonUtils2.logInfo("   got tradeCondition");
                    break;
                }
                c = null;
            }
            // Without a trade condition, the static AlertInfo.anyCondition is appended. When the
            // list is not empty, the condition that was previously last first gets logic bind "o".
            if (c == null) {
                // no trade condition found -> add it as new element
                if (!conditions.isEmpty()) {
                    ((AlertInfo.Condition) conditions.get(conditions.size() - 1)).setLogicBind("o");
                }
                CommonUtils2.logInfo("  trade condition not found - adding new one...");
                conditions.add(AlertInfo.anyCondition);
                CommonUtils2.logInfo("   alert=" + alert);
            }

            // Saves only when something really changed. An unchanged alert just clears this state,
            // so the progress flow still ends.
            if (!alertsEqual(srcAlert, alert)) {
                saveMtaAlert(alert);
            } else {
                CommonUtils2.logInfo("  alert was NOT changed, nothing to save");
                tradingApp.clearStateSync(this);
            }
        }

        public void saveMtaAlert(AlertInfo a) {
            final Long alertId = a.getId();
            CommonUtils2.logInfo("  alert was changed (alertId=" + alertId + "), saving...");
            // Nothing is sent for an alert without an id.
            if (alertId != null) {
                final SendAlertRequest sendAlertRequest = new SendAlertRequest();
                sendAlertRequest.sendAlert(false, a, new OperationCallback() {
                    @Override
                    public void onSuccess() {
                        CommonUtils2.logInfo("send MtaAlert OK");
                        // Marking the initial MTA as created stops requestMtaAlert from adding
                        // defaults on later runs.
                        if (!ConfigStorage.instance.isInitialMtaCreated()) {
                            ConfigStorage.instance.setInitialMtaCreated(true);
                        }
                        getTradingApp(MtaAlertTask.this).clearStateSync(MtaAlertTask.this);
                    }

                    @Override
                    public void onError() {
                        final String error = sendAlertRequest.getError();
                        CommonUtils2.logError("send MtaAlert FAILED: '" + error + "' : " + a);
                        callbackHandler.showChoice(ResourceStrings.getString(StringIds.mtaAlertErrorTitle), error);
                    }
                });
            }
        }

        public static MtaAlertDetails getAlertRequest(MtaAlertTask subscription) {
            return subscription.alertRequest;
        }

        public static StateBoundSubscription getTradingApp(MtaAlertTask subscription) {
            return subscription.tradingApp;
        }
    }
}
