/*
 * Collects field changes as FixTagEntry records in a copy-on-write set, each with a tag, a parent
 * tag and old and new values. addChange resolves a missing parent tag through the column
 * descriptor singleton. Once the parent tag is resolved, it also replaces an earlier parentless
 * entry of the same tag. findByTag, getTags and hasChangedValue then query entries by parent tag,
 * not by tag.
 */
package control;

import app.xml.tags.AlertFieldIds;

import app.logging.Logger;
import app.logging.StringUtils;

import column.WebAppColumnsDescriptorWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import utils.CommonUtils2;
import utils.KeyValuePair;
import utils.PrefixedLogger2;

public class FixTagChangesSet extends CopyOnWriteArraySet {
    /**
     * Holds only the tag of AlertFieldIds.IGNORED_FIELD; such tags skip the parent lookup and the
     * debug note in addChange.
     */
    public static final Collection ignoredTags = Collections.singletonList(AlertFieldIds.IGNORED_FIELD.getTag());
    public final Logger log;

    public FixTagChangesSet() {
        super();
        this.log = new PrefixedLogger2("MktDataChangesSet");
    }

    /**
     * Equality needs equal tag and parent tag by StringUtils.isEqual, and the very same old and
     * new value objects, compared by reference.
     */
    public static class FixTagEntry {
        public final Integer tag;
        public final Integer parentTag;
        public final Object oldValue;
        public final Object newValue;

        /**
         * marker is not kept; the result equals the four-argument form.
         */
        public FixTagEntry(Integer tag, Integer parentTag, Object oldValue, Object newValue, AccessMarker marker) {
            this(tag, parentTag, oldValue, newValue);
        }

        public FixTagEntry(Integer tag, Integer parentTag, Object oldValue, Object newValue) {
            this.tag = tag;
            this.parentTag = parentTag;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public static Integer getTag(FixTagEntry entry) {
            return entry.tag;
        }

        public static Integer getParentTag(FixTagEntry entry) {
            return entry.parentTag;
        }

        public static Object getNewValue(FixTagEntry entry) {
            return entry.newValue;
        }

        public static Object getOldValue(FixTagEntry entry) {
            return entry.oldValue;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof FixTagEntry)) {
                return false;
            } else {
                FixTagEntry that = (FixTagEntry)obj;
                return !StringUtils.isEqual(this.tag, that.tag) ? false : (!StringUtils.isEqual(this.parentTag, that.parentTag) ? false : (this.newValue != that.newValue ? false : this.oldValue == that.oldValue));
            }
        }

        /**
         * tag must be non-null; each non-null part is folded in with its own multiplier, so tag 5,
         * parent 7 and no values gives 3*5+7 = 22.
         */
        public final int hashCode() {
            int hash = this.tag.hashCode();
            if (this.parentTag != null) {
                hash = 3 * hash + this.parentTag.hashCode();
            }

            if (this.newValue != null) {
                hash = 5 * hash + this.newValue.hashCode();
            }

            if (this.oldValue != null) {
                hash = 7 * hash + this.oldValue.hashCode();
            }

            return hash;
        }
    }

    /**
     * timelyUpdatesId is the parent tag; when it is null and the tag isn't ignored, it comes from
     * getFlag, and it stays null when there is no descriptor instance. Only a resolved id removes
     * the first parentless entry for the tag; entries that already have a parent stay. The new
     * entry is added either way, unless the set already holds an equal one.
     */
    public void addChange(Integer fixTag, Integer timelyUpdatesId, Object oldValue, Object newValue) {
        FixTagEntry existing = null;
        if (timelyUpdatesId == null && !ignoredTags.contains(fixTag)) {
            WebAppColumnsDescriptorWrapper columnWrapper = WebAppColumnsDescriptorWrapper.getInstance();
            if (columnWrapper != null) {
                timelyUpdatesId = columnWrapper.getFlag(fixTag);
            } else {
                timelyUpdatesId = null;
            }
        }

        if (timelyUpdatesId != null) {
            Iterator iterator = this.iterator();

            while(iterator.hasNext()) {
                FixTagEntry entry = (FixTagEntry)iterator.next();
                if (StringUtils.isEqual(FixTagEntry.getTag(entry), fixTag) && FixTagEntry.getParentTag(entry) == null) {
                    existing = entry;
                    break;
                }
            }

            if (existing != null) {
                this.remove(existing);
            }
        }

        if (timelyUpdatesId == null && this.log.isDebugEnabled() && !ignoredTags.contains(fixTag)) {
            this.log.debug(" MktDataChangesSet.add Flag for fixTag: " + fixTag + " was not found. Probably it will be updated");
        }

        this.add(new FixTagEntry(fixTag, timelyUpdatesId, oldValue, newValue));
    }

    /**
     * A null parent counts as Integer.MIN_VALUE, so it matches no other id; columnId is unboxed
     * and must be non-null. Returns the old and new values of the first match in insertion order,
     * or null when none matches.
     */
    public KeyValuePair findByTag(Integer columnId) {
        Iterator iterator = this.iterator();

        FixTagEntry entry;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            entry = (FixTagEntry)iterator.next();
        } while(CommonUtils2.valueOrDefaultInt(FixTagEntry.getParentTag(entry), Integer.MIN_VALUE) != columnId);

        return new KeyValuePair(FixTagEntry.getOldValue(entry), FixTagEntry.getNewValue(entry));
    }

    /**
     * Distinct non-null parent tags in a new HashSet; parentless entries add nothing.
     */
    public Collection getTags() {
        HashSet result = new HashSet();
        Iterator iterator = this.iterator();

        while(iterator.hasNext()) {
            FixTagEntry entry = (FixTagEntry)iterator.next();
            if (FixTagEntry.getParentTag(entry) != null) {
                result.add(FixTagEntry.getParentTag(entry));
            }
        }

        return result;
    }

    /**
     * True once an entry has parent tag fixtag and values that StringUtils.isEqual finds
     * different; false otherwise, including for an empty set.
     */
    public boolean hasChangedValue(int fixtag) {
        Iterator iterator = this.iterator();

        FixTagEntry entry;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            entry = (FixTagEntry)iterator.next();
        } while(CommonUtils2.valueOrDefaultInt(FixTagEntry.getParentTag(entry), Integer.MIN_VALUE) != fixtag || StringUtils.isEqual(FixTagEntry.getOldValue(entry), FixTagEntry.getNewValue(entry)));

        return true;
    }
}
