/*
 * Manages app-wide intro descriptors held in shared storage. At startup setNewUser settles each
 * descriptor's state: for a new user untouched intros are marked done, and intros whose display
 * window has passed are closed. It then starts display timers for the intros still showable.
 * applyShownIds later resets every state from a list of ids already shown and persists once.
 */
package atws.shared.intro;

import atws.shared.persistent.CloseAllPositionsStorage;
import atws.shared.persistent.SharedPersistentStorage;

import app.intro.FeatureIntroList;
import app.intro.IntroDescriptorList;

import java.util.Iterator;
import java.util.List;

import app.logging.StringUtils;

public class GeneralIntroManager extends IntroManager.AppIntroManager {

    @Override
    public void setNewUser(boolean isNewUser) {
        for (Iterator iterator = ((Iterable<IntroDescriptor>) (FeatureIntroList) getDescriptors()).iterator(); iterator.hasNext(); ) {
            IntroDescriptor descriptor = (IntroDescriptor) iterator.next();
            // Initial intros become DONE for a new user and showable otherwise; showable ones
            // become DONE once their display window has passed; DONE ones stay as they are.
            switch (descriptor.getState()) {
                case STATE_INITIAL:
                    descriptor.setDone(isNewUser);
                    break;
                case STATE_CAN_BE_SHOWN:
                    descriptor.expireIfNeeded();
                    break;
                case DONE:
                    break;
            }
            // Runs after the state change, so an intro just marked done or expired gets no timer.
            if (descriptor.shouldShow()) {
                descriptor.startTimer();
            }
        }
    }

    @Override
    public void loadDescriptors(CloseAllPositionsStorage storage, IntroDescriptorList descriptors) {
        loadFromStorage((SharedPersistentStorage) storage, (FeatureIntroList) descriptors);
    }

    @Override
    public void storeDescriptors(CloseAllPositionsStorage storage, IntroDescriptorList descriptors) {
        storeToStorage((SharedPersistentStorage) storage, (FeatureIntroList) descriptors);
    }

    @Override
    public FeatureIntroList createDescriptors() {
        return new FeatureIntroList();
    }

    public void loadFromStorage(SharedPersistentStorage storage, FeatureIntroList descriptors) {
        storage.saveNewIntroList(descriptors);
    }

    public void storeToStorage(SharedPersistentStorage storage, FeatureIntroList descriptors) {
        storage.saveNewIntro(descriptors);
    }

    public void applyShownIds(List shownIds) {
        FeatureIntroList descriptors = (FeatureIntroList) getDescriptors();
        for (Iterator iterator = ((Iterable<IntroDescriptor>) descriptors).iterator(); iterator.hasNext(); ) {
            IntroDescriptor descriptor = (IntroDescriptor) iterator.next();
            boolean found = false;
            String descriptorId = descriptor.getId();
            for (Iterator j = shownIds.iterator(); j.hasNext(); ) {
                String id = (String) j.next();
                // Any id in shownIds equal to this descriptor's id marks it done.
                if (StringUtils.equals(descriptorId, id)) {
                    found = true;
                    break;
                }
            }
            descriptor.setState(found ? IntroDescriptor.State.DONE : IntroDescriptor.State.STATE_CAN_BE_SHOWN);
            if (!found) {
                // Unshown intros restart from now: shouldShow is true at once, and expiry counts
                // displayDuration from this time.
                descriptor.setDisplayTime(System.currentTimeMillis());
            }
        }
        persist();
    }
}
