/*
 * Base for intro managers: each subclass supplies the descriptor list, the storage and how to load
 * and store it. The constructor builds the list, loads it and reads the last upgrade state to
 * decide if the user is new. It then lets the subclass settle states and persists. Callers ask
 * shouldShow by id and report views, shown prompts or events, which all mark the intro done and
 * persist.
 */
package atws.shared.intro;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.CloseAllPositionsStorage;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import app.intro.IntroDescriptorList;

import java.util.Iterator;

import app.logging.StringUtils;

public abstract class IntroManager {

    public final IntroDescriptorList descriptors;
    public final CloseAllPositionsStorage storage;

    /**
     * These abstract methods run before subclass field initializers, so overrides must not rely on
     * fields the subclass initializes in declarations.
     */
    public IntroManager() {
        descriptors = createDescriptors();
        storage = createStorage();
        loadDescriptors(storage, descriptors);

        String upgradeStateString = ConfigStorage.instance.getLastUpgradeState();
        // New user only when the stored upgrade state is non-empty and equals the NEW_USER code
        // name; a missing state counts as an existing user.
        boolean isNewUser = StringUtils.isNotEmpty(upgradeStateString) && upgradeStateString.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName());

        setNewUser(isNewUser);
        persist();
    }

    public boolean shouldShow(String id) {
        // The first descriptor with this id decides; unknown ids are never shown.
        for (Iterator<IntroDescriptor> iterator = ((Iterable<IntroDescriptor>) descriptors).iterator(); iterator.hasNext(); ) {
            IntroDescriptor descriptor = iterator.next();
            if (descriptor.getId().equals(id)) {
                return descriptor.shouldShow();
            }
        }
        return false;
    }

    public abstract IntroDescriptorList createDescriptors();

    public abstract void setNewUser(boolean isNewUser);

    public IntroDescriptorList getDescriptors() {
        return descriptors;
    }

    public abstract void loadDescriptors(CloseAllPositionsStorage storage, IntroDescriptorList descriptors);

    public abstract CloseAllPositionsStorage createStorage();

    public void markDone(String id) {
        // Marks every descriptor with this id, then persists even if none matched.
        for (Iterator<IntroDescriptor> iterator = ((Iterable<IntroDescriptor>) descriptors).iterator(); iterator.hasNext(); ) {
            IntroDescriptor descriptor = iterator.next();
            if (descriptor.getId().equals(id)) {
                descriptor.setState(IntroDescriptor.State.DONE);
            }
        }
        persist();
    }

    public abstract void storeDescriptors(CloseAllPositionsStorage storage, IntroDescriptorList descriptors);

    /** A "new" badge or hint was seen: the intro with this id is done. */
    public void markViewed(String id) {
        markDone(id);
    }

    public void setHintShown(String id) {
        markDone(id);
    }

    /** The event of the intro with this id happened (e.g. the cash quantity blink was opened): it is done. */
    public void trackEvent(String id) {
        markDone(id);
    }

    /** The prompt with this id was shown: it is done. */
    public void markShown(String id) {
        markDone(id);
    }

    public boolean shouldShowHint(String id) {
        return shouldShow(id);
    }

    public void persist() {
        // storage is null only if createStorage returned null, and then changes stay in memory.
        if (storage != null) {
            storeDescriptors(storage, descriptors);
        }
    }

    public abstract static class UserIntroManager extends IntroManager {
        @Override
        public UserPersistentStorage createStorage() {
            return UserPersistentStorage.getInstance();
        }
    }

    public abstract static class AppIntroManager extends IntroManager {
        @Override
        public SharedPersistentStorage createStorage() {
            return SharedPersistentStorage.getInstance();
        }
    }
}
