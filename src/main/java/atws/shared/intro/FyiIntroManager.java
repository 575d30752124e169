/*
 * Counts and filters notification items and ties them to per-user intro descriptors kept in a
 * sorted list in user storage. The base constructor creates that list, loads it, calls setNewUser
 * (which creates the notifications list) and persists, so notifications exists only after that
 * setup. matches marks the intro done and the notification with the same id read, while clearAll
 * and clearMatching change the descriptors and persist them.
 */
package atws.shared.intro;

import atws.shared.persistent.CloseAllPositionsStorage;
import atws.shared.persistent.UserPersistentStorage;

import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.NotificationItem;

import app.filter.ItemFilter;

import app.intro.AndroidIntroDescriptor;
import app.intro.IntroDescriptorList;
import app.intro.SortedIntroList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import timing.Condition;

import app.logging.StringUtils;

public class FyiIntroManager extends IntroManager.UserIntroManager implements ItemFilter {
    /**
     * Left without an initializer because setNewUser sets it from the base constructor; an
     * initializer here would run after that and replace its value.
     */
    public List<NotificationItem> notifications;

    @Override
    public int getCount() {
        // Counts unread items: three items with one read gives 2.
        int result = 0;
        for (NotificationItem notification : notifications) {
            if (!notification.isRead()) {
                result++;
            }
        }
        return result;
    }

    @Override
    public List filter(List currentNotifications) {
        // A null or empty own list gives an empty immutable list, whatever the argument holds.
        if (notifications == null || notifications.size() == 0) {
            return Collections.emptyList();
        }
        // Copies all own items and drops each one the caller already has, judged by contains,
        // keeping the order: own [a, b, c] and caller [b] give [a, c].
        List<FYINotification> result = new ArrayList<>(notifications);
        for (FYINotification item : notifications) {
            if (currentNotifications.contains(item)) {
                result.remove(item);
            }
        }
        return result;
    }

    @Override
    public boolean matches(String id) {
        // The intro is marked done and persisted before the search, even when no notification has
        // this id.
        markDone(id);
        for (FYINotification item : notifications) {
            if (StringUtils.equals(item.getId(), id)) {
                item.setRead(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setNewUser(boolean isNewUser) {
        notifications = new ArrayList<>();
        Iterator iterator = ((SortedIntroList) getDescriptors()).iterator();
        if (iterator.hasNext()) {
            // any stored descriptor aborts with an exception
            android.support.v4.media.session.a_2.a(iterator.next());
            throw null;
        }
    }

    @Override
    public void loadDescriptors(CloseAllPositionsStorage storage, IntroDescriptorList descriptors) {
        // The casts hold because UserIntroManager supplies a UserPersistentStorage and
        // createDescriptors here a SortedIntroList.
        loadFromStorage((UserPersistentStorage) storage, (SortedIntroList) descriptors);
    }

    @Override
    public void storeDescriptors(CloseAllPositionsStorage storage, IntroDescriptorList descriptors) {
        storeToStorage((UserPersistentStorage) storage, (SortedIntroList) descriptors);
    }

    @Override
    public SortedIntroList createDescriptors() {
        return new SortedIntroList();
    }

    public void storeToStorage(UserPersistentStorage storage, SortedIntroList descriptors) {
        storage.saveIntros(descriptors);
    }

    public void clearMatching(Condition condition) {
        for (Iterator iterator = ((SortedIntroList) getDescriptors()).iterator(); iterator.hasNext(); ) {
            android.support.v4.media.session.a_2.a(iterator.next());
            // Stops at the first descriptor for which the condition reports true and persists
            // once; if none does, nothing is stored.
            if ((Boolean) condition.check(null)) {
                persist();
                break;
            }
        }
    }

    public void clearAll() {
        ((SortedIntroList) getDescriptors()).clear();
        persist();
    }

    public void loadFromStorage(UserPersistentStorage storage, SortedIntroList descriptors) {
        storage.loadIntros(descriptors);
    }

    public void deleteById(String id) {
        AndroidIntroDescriptor.withAndroidSuffix(id);
        Iterator iterator = ((SortedIntroList) getDescriptors()).iterator();
        if (iterator.hasNext()) {
            // any stored descriptor aborts with an exception
            android.support.v4.media.session.a_2.a(iterator.next());
            throw null;
        }
        persist();
    }
}
