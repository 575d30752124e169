/*
 * Persists the state of each FeatureIntro as text and picks the intro to show. serialize writes
 * every intro's encoding, joined by the delimiter written twice. deserialize splits on that
 * separator and restores each intro whose name is found. getTopFeatureIntro2 first runs
 * checkUpgrade2, which applies and then clears the recorded upgrade state. It then returns the
 * highest-priority intro that is due and showable, subject to a 24-hour limit. checkFeatureIntro
 * shows the MTA screen when that intro comes out on top.
 */
package atws.shared.persistent;

import android.app.Activity;
import android.content.Intent;

import app.alerts.ui.MtaAlertScreen;
import app.logging.StringSplitter;
import app.logging.StringUtils;

import app.nav.AppFacade;

import atws.shared.app.BaseTwsPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.CommonUtils2;

public class FeatureIntroManager implements storage.Persistable, storage.TextDeserializable {

    /**
     * Created lazily by getInstance with no locking; it is a public, assignable field.
     */
    public static FeatureIntroManager instance;
    public static final String separator = storage.AvailabilityRecord.DELIMITER + storage.AvailabilityRecord.DELIMITER;

    public static FeatureIntro findIntroByName(String name) {
        // Linear search over enum names; unknown names give null, so stale records in stored text
        // are skipped.
        for (FeatureIntro featureIntro : FeatureIntro.values()) {
            if (featureIntro.name().equals(name)) {
                return featureIntro;
            }
        }
        return null;
    }

    public static FeatureIntroManager getInstance() {
        if (instance == null) {
            instance = new FeatureIntroManager();
        }
        return instance;
    }

    @Override
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        // Every intro is written, in enum order; the separator goes only between records, not
        // before the first.
        for (FeatureIntro featureIntro : FeatureIntro.values()) {
            String st = featureIntro.encode();
            if (sb.length() != 0) {
                sb.append(separator);
            }
            sb.append(st);
        }
        return sb.toString();
    }

    @Override
    public void deserialize(String textValue) {
        StringSplitter st = new StringSplitter(textValue, separator);
        while (st.hasMoreTokens()) {
            final String s = st.nextToken();
            storage.AvailabilityRecord availClass = new storage.AvailabilityRecord(s);
            // Field 1 of the record holds the intro name; intros missing from the text keep their
            // current state.
            FeatureIntro featureIntro = findIntroByName(availClass.getString(1));
            if (featureIntro != null) {
                featureIntro.init(availClass);
            }
        }
    }

    public static boolean anyShownRecently() {
        for (FeatureIntro featureIntro : FeatureIntro.values()) {
            // Returns true as soon as any single intro was shown less than 24 hours ago.
            if (featureIntro.wasShownLessThan24hAgo()) return true;
        }
        return false;
    }

    public void checkUpgrade2() {
        String lastUpgradeState = ConfigStorage.instance.getLastUpgradeState();
        CommonUtils2.logInfo("checkUpgrade() lastUpgradeState=" + lastUpgradeState);
        // A null or empty upgrade state means no upgrade was recorded, so nothing changes and
        // nothing is saved.
        if (StringUtils.isNotEmpty(lastUpgradeState)) {
            boolean changed = false;
            for (FeatureIntro featureIntro : FeatureIntro.values()) {
                CommonUtils2.logInfo(" featureIntro=" + featureIntro);
                // New user: every intro is changed. Showable ones become SHOWN with new-user
                // defaults, so getTopFeatureIntro2 never picks them; the rest become TO_BE_SHOWN.
                if (lastUpgradeState.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName())) {
                    if (featureIntro.canBeShown()) {
                        CommonUtils2.logInfo(featureIntro.name() + " set as SHOWN, applyDefaults");
                        featureIntro.state(FeatureIntro.State.STATE_SHOWN);
                        featureIntro.applyDefaultsForNewUser();
                    } else {
                        featureIntro.state(FeatureIntro.State.STATE_TO_BE_SHOWN);
                    }
                    changed = true;
                } else if (lastUpgradeState.equals(BaseTwsPlatform.UpgradeState.UPGRADE.codeName())) {
                    // Upgrade: only intros still in STATE_INITIAL become due; intros in other
                    // states keep their state.
                    if (featureIntro.state() == FeatureIntro.State.STATE_INITIAL) {
                        CommonUtils2.logInfo(featureIntro.name() + " set as TO_BE_SHOWN");
                        featureIntro.state(FeatureIntro.State.STATE_TO_BE_SHOWN);
                        featureIntro.applyDefaultsForUpgradeUser();
                        changed = true;
                    }
                }
            }
            if (changed) {
                SharedPersistentStorage.getInstance().saveFeatureIntro();
            }
            // Clearing the state makes this logic run once per recorded state; later calls see it
            // empty and return.
            ConfigStorage.instance.setLastUpgradeState(null);
        }
    }

    /**
     * Shows the intro that is due, if any, over the activity.
     */
    public void checkFeatureIntro(Activity activity, Intent intent) {
        FeatureIntro featureIntro = getTopFeatureIntro2();
        if (featureIntro == FeatureIntro.MTA) {
            new MtaAlertScreen(activity).show();
        }
    }

    public FeatureIntro getTopFeatureIntro2() {
        // Not live trading: returns before checkUpgrade2, so a recorded upgrade state is kept
        // until a live session.
        if (!AppFacade.getTradingIntents().isLiveTrading()) {
            CommonUtils2.logInfo(" not allowed to display FeatureIntro for Demo or Free");
            return null;
        }
        checkUpgrade2();
        CommonUtils2.logInfo("getTopFeatureIntro()");
        List ar = new ArrayList(FeatureIntro.values().length);
        for (FeatureIntro featureIntro : FeatureIntro.values()) {
            CommonUtils2.logInfo(" featureIntro=" + featureIntro + ", canBeShown=" + featureIntro.canBeShown());
            if (featureIntro.state() == FeatureIntro.State.STATE_TO_BE_SHOWN && featureIntro.canBeShown()) {
                ar.add(featureIntro);
            }
        }
        Collections.sort(ar, new Comparator<FeatureIntro>() {
            @Override
            public int compare(FeatureIntro o1, FeatureIntro o2) {
                // Sorts in descending priority: for priorities 5 and 2, compare(5, 2) gives 2 - 5
                // = -3, so 5 comes first.
                return o2.priority() - o1.priority();
            }
        });
        CommonUtils2.logInfo("getTopFeatureIntro() sorted=" + ar);
        if (!ar.isEmpty()) {
            final FeatureIntro featureIntro = (FeatureIntro) ar.get(0);
            // Only the top candidate is checked. If it needs the 24-hour wait and any intro was
            // shown recently, null is returned and lower-priority intros are not tried.
            if (featureIntro.need24HourWait() && anyShownRecently()) {
                CommonUtils2.logInfo(" not allowed to display multiple FeatureIntro dialogs in 24 h");
                return null;
            } else {
                return featureIntro;
            }
        } else {
            return null;
        }
    }
}
