/*
 * Intro descriptor for one feature, with a suppressed flag that stops it from ever being recorded
 * as done, and a static check that asks the client's feature hints whether an id should be shown.
 */
package app.intro;

import atws.shared.app.BaseClient;
import atws.shared.intro.IntroDescriptor;
import text.StringHelper;

public class FeatureIntroDescriptor extends IntroDescriptor {

    public final boolean suppressed;

    public FeatureIntroDescriptor(String id) {
        this(id, false);
    }

    public FeatureIntroDescriptor(String id, boolean suppressed) {
        super(id);
        this.suppressed = suppressed;
    }

    public FeatureIntroDescriptor(String id, long expiresAt, long displayPeriod) {
        super(id, expiresAt, displayPeriod);
        suppressed = false;
    }

    public static boolean isFeatureEnabled(String id) {
        // A null or empty id returns false before the feature hints are consulted.
        return StringHelper.isNotEmpty(id) && BaseClient.getInstance().getFeatureHints().shouldShow(id);
    }

    @Override
    public void setDone(boolean done) {
        // A suppressed descriptor always passes false upward, whatever value the caller sends.
        super.setDone(suppressed ? false : done);
    }
}
