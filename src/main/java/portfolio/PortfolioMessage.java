/*
 * Parses the text of an alert message into a list of top-level Position objects and an optional
 * list of Partition objects. The constructor splits the text into groups of tagged entries. A
 * group carrying the position tag is filled by readPositionTags; otherwise a group carrying the
 * partition tag is filled by readPartitionTags. readPositionTags gathers the repeating group
 * entries into subtrees and hands each one to buildPosition. buildPosition makes a child Position,
 * resolves its record and files it under its conid in the parent's child map. The account and
 * consolidated flags come from the message's type key, not from its text.
 */
package portfolio;

import app.xml.tags.AlertFieldIds;
import app.xml.tags.AlertFieldIds.AlertFieldType;
import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.LineEntry;
import app.fix.FixMessage;
import control.Control;
import control.MarketDataRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.CommonUtils2;
import utils.PipeVector;

public abstract class PortfolioMessage {

    public final AlertMessage request;
    /**
     * Top-level positions in the order their groups appear in the message text; group-built
     * children are not listed here, only under their parent.
     */
    public final List positions = new ArrayList();
    /**
     * Stays null until addPartition first runs, so getPartitions returns null, not an empty list,
     * for a message without partition groups.
     */
    public List partitions;
    public Boolean consolidated;
    public final boolean hasAccount;
    public static final int partitionTagId = AlertFieldIds.PARTITION_TAG.getFixId();

    public PortfolioMessage(AlertMessage msg, int[] tags) {
        // Each element of the result is itself a PipeVector of LineEntry items, one group per
        // element, as the casts below rely on.
        final PipeVector vector = AlertUtils.splitFields(tags, msg.getMessageText(), false);
        hasAccount =  AlertFieldIds.ACCOUNT_ID.findValue(msg.getTypeKey()) != null ;
        // Runs before any group is read, because buildPosition resolves records through the
        // Control instance and readPositionTags may pass request settings to MarketDataRegistry.
        Control.getInstance().initialize();
        Partition partition;
        for (int i = 0, n = vector.size(); i < n; i++) {
            final PipeVector v = (PipeVector) vector.get(i);
            // The position test comes first, so a group with both tags becomes a position; a group
            // with neither tag is skipped without a log.
            if( hasTag(v, positionTagId)){
                Position position = new Position();
                readPositionTags(v, position);
                positions.add(position);

            } else if( findTagValue(v, partitionTagId) != null){
                partition = new Partition();
                readPartitionTags(v, partition);
                addPartition(partition);
            }
        }
        this.consolidated = AlertFieldIds.CONSOLIDATED.parseFlag(msg.getTypeKey());
        this.request = msg;
    }

    /**
     * Although declared after the constructor, this static constant is set when the class loads,
     * so the constructor already sees its value.
     */
    public static final int positionTagId = AlertFieldIds.POSITION_TAG.getFixId();

    /**
     * Goes by the first entry with the tag: if that entry's value is null, the tag counts as
     * absent.
     */
    public static boolean hasTag(PipeVector vector, int tag) {
        return findTagValue(vector, tag) != null;
    }

    /**
     * Turns every entry of the group into a field of m; an entry whose fixId has no known field
     * type is logged and skipped, and the rest are still read.
     */
    public static void readPartitionTags(PipeVector vector, FixMessage m) {
        for (LineEntry entry : (List<LineEntry>) vector) {
            final int fixId = entry.getFixId();
            AlertFieldType tag = AlertFieldIds.lookupFieldType(fixId);
            if (tag != null) {
                m.addField(tag.createChild(entry.getValue()));
            } else {
                CommonUtils2.logError("FixTag for fixId=" + fixId + " not found");
            }
        }
    }

    /**
     * Linear scan that returns the value of the first matching entry; later entries with the same
     * tag are ignored. Returns null when no entry matches.
     */
    public static String findTagValue(PipeVector vector, int tag) {
        for (LineEntry entry : (List<LineEntry>) vector) {
            if (entry.getFixId() == tag) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Plain entries become fields of p, while tag-type-16 entries are gathered into subtrees that
     * each start at GROUP_START. Example: entries A, GROUP_START, x, y, GROUP_START, z put A on p,
     * build a child from [GROUP_START, x, y] when the second GROUP_START arrives, and build one
     * from [GROUP_START, z] after the loop. Group entries that come before the first GROUP_START
     * are dropped, because subtree is still null.
     */
    public static void readPositionTags(PipeVector vector, Position p) {
        List subtree = null;
        for (Iterator iterator = vector.iterator(); iterator.hasNext(); ) {
            LineEntry entry = (LineEntry) iterator.next();
            final int fixId = entry.getFixId();
            AlertFieldType tag = AlertFieldIds.lookupFieldType(fixId);
            if (tag != null) {
                // tag type 16 marks group entries; GROUP_START opens a new child position
                if (16 == tag.getTagType()) {
                    if (tag == AlertFieldIds.GROUP_START) {
                        if (subtree != null) {
                            buildPosition(subtree, p);
                        }
                        subtree = new ArrayList();
                        subtree.add(entry);
                    } else if (subtree != null) {
                        subtree.add(entry);
                    }
                } else if (AlertFieldIds.REQUEST_SETTINGS.equals(tag)) {
                    // The request-settings entry is handed to MarketDataRegistry and is not stored
                    // as a field of the position.
                    MarketDataRegistry.parseRequestSettings(entry.getValue());
                } else {
                    p.addField(tag.createChild(entry.getValue()));
                }
            } else {
                CommonUtils2.logError("FixTag for fixId=" + fixId + " not found");
            }
        }
        // The last subtree has no following GROUP_START to close it, so it is built here.
        if (subtree != null) {
            buildPosition(subtree, p);
        }
    }

    /**
     * Builds one child of parent from a subtree whose first entry is GROUP_START.
     * FIELD_TYPE_OVERRIDES can map a field type to a different one for children, so the same fixId
     * may be stored under another tag here than on a top-level position.
     */
    public static void buildPosition(List data, Position parent) {
        final Position child = new Position(parent);
        for (Iterator iterator = data.iterator(); iterator.hasNext(); ) {
            LineEntry entry = (LineEntry) iterator.next();
            final AlertFieldType tag = AlertFieldIds.getFieldType(entry.getFixId());
            AlertFieldType overrideTag = (AlertFieldType) AlertFieldIds.FIELD_TYPE_OVERRIDES.get(tag);
            if (overrideTag != null) {
                child.addField(overrideTag.createChild(entry.getValue()));
            } else {
                child.addField(tag.createChild(entry.getValue()));
            }

        }
        // Must come after all fields are added, because resolveRecord reads the child's CONID and
        // the parent's CONID and order key.
        child.resolveRecord();
        // Keyed by the parsed int conid. A second child with the same conid replaces the first,
        // and in the LinkedHashMap it keeps the first one's place in iteration order.
        parent.getChildPositions().put(child.getConid(), child);
    }

    public Boolean getConsolidated() {
        return consolidated;
    }

    /**
     * Creates the list lazily on first use; the method is final, so a subclass cannot bypass the
     * creation.
     */
    public final void addPartition(Partition p) {
        if (partitions == null) {
            partitions = new ArrayList();
        }
        partitions.add(p);
    }

    public AlertMessage getRequest() {
        return request;
    }

    public List getPartitions() {
        return partitions;
    }

    public List getPositions() {
        return positions;
    }

    public boolean hasAccountId() {
        return hasAccount;
    }
}
