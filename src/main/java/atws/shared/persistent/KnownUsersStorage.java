/*
 * Encrypted store of groups of user names, each group written as a list of its names. Adding a
 * group merges it into the first stored group that shares a user, or appends it when none does.
 */
package atws.shared.persistent;

import app.logging.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class KnownUsersStorage extends EncryptedStorage {

    public KnownUsersStorage() {
        super("");
    }

    @Override
    public KnownUserGroup decode(List row) {
        return new KnownUserGroup(row);
    }

    @Override
    public List encode(Object obj) {
        return toList((KnownUserGroup) obj);
    }

    @Override
    public String keyFor(String userName) {
        // The user name is ignored, so every user reads and writes the same single record.
        return "KnownUsersStorage";
    }

    public void addKnownUser(KnownUserGroup user) {

        KnownUserGroup knownGroup = findMatchingGroup(user);
        if (knownGroup == null) {
            getItems().add(user);
        } else {
            knownGroup.mergeFrom(user);
        }
    }

    public List  toList(KnownUserGroup user) {
        return new ArrayList<>(user.getUsers());
    }

    /**
     * Takes the new group's users in order and returns the first stored group containing one of
     * them. A group overlapping two stored groups merges into just that one, and the two stay
     * separate.
     */
    public KnownUserGroup findMatchingGroup(KnownUserGroup newGroup) {
        List<KnownUserGroup> groups = getItems();
        for (String userName : newGroup.getUsers()) {
            for (KnownUserGroup knownGroup : groups) {
                if (knownGroup.containsUser(userName)) {
                    return knownGroup;
                }
            }
        }
        return null;
    }

    public static class KnownUserGroup {
        public final List<String> users = new ArrayList<>();

        public KnownUserGroup(List<String> users) {
            // Empty names and duplicates are dropped here and in addUser; the single-name
            // constructor adds its name without checks.
            for (String user : users) {
                addUser(user);
            }
        }

        public KnownUserGroup(String user) {
            users.add(user);
        }

        public void addUser(String user) {
            if (StringUtils.isNotEmpty(user) && !users.contains(user)) {
                users.add(user);
            }
        }

        public final void mergeFrom(KnownUserGroup otherGroup) {
            for (String other : otherGroup.getUsers()) {
                addUser(other);
            }
        }

        public boolean containsUser(String user) {
            // Empty or null names are never reported as members.
            return StringUtils.isNotEmpty(user) && users.contains(user);
        }

        public Collection<String> getUsers() {
            // Returns the live list, so callers that change it change the group.
            return users;
        }

        public String toString() {
            return users.toString();
        }
    }
}
