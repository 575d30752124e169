package portfolio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

/**
 * A partition of the portfolio (a group of positions, a section of the account) as sent in a
 * portfolio message: PARTITION_TAG (its id), PARENT_ID, NAME, DESCRIPTION, FG_COLOR (its colour),
 * BG_COLOR (the colour of its section), TYPE_ID (row type), FLAGS (the bits below), DATA (the rows of
 * its chart, separated by the record separator) and JSON_DATA (its summary values, see
 * {@link AccountSummaryData}). Child partitions hang below their parent.
 */
public class Partition extends FixMessage {

    public static final long SUMMARY = 1L;
    public static final long HIGHLIGHTED = 1L << 1;
    public static final long HOLDER = 1L << 2;
    public static final long SHARED = 1L << 3;
    public static final long CHANGE_HOLDER = 1L << 4;

    private final List<Partition> children = new ArrayList<>();

    public Partition() {
        super("");
    }

    private long flags() {
        Long flags = AlertFieldIds.FLAGS.get(this);
        return flags != null ? flags : 0L;
    }

    public String getId() {
        return AlertFieldIds.PARTITION_TAG.getString(this);
    }

    public String getPartitionId() {
        return getId();
    }

    public String getParentId() {
        return AlertFieldIds.PARENT_ID.getString(this);
    }

    public String getName() {
        return AlertFieldIds.NAME.getString(this);
    }

    public String getDescription() {
        return AlertFieldIds.DESCRIPTION.getString(this);
    }

    public String getColor() {
        return AlertFieldIds.FG_COLOR.getString(this);
    }

    public String getSectionColor() {
        return AlertFieldIds.BG_COLOR.getString(this);
    }

    public Integer getRowType() {
        return AlertFieldIds.TYPE_ID.get(this);
    }

    public String getRawData() {
        return AlertFieldIds.DATA.getString(this);
    }

    public boolean isSummary() {
        return (flags() & SUMMARY) != 0;
    }

    public boolean isHighlighted() {
        return (flags() & HIGHLIGHTED) != 0;
    }

    /** Holds other partitions and shows the one that is chosen among them. */
    public boolean isHolder() {
        return (flags() & HOLDER) != 0;
    }

    public boolean isShared() {
        return (flags() & SHARED) != 0;
    }

    /** Expanding it switches the partition that holds the positions. */
    public boolean isChangePartitionHolder() {
        return (flags() & CHANGE_HOLDER) != 0;
    }

    public List<Partition> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void addChild(Partition child) {
        children.add(child);
    }

    /** A holder with one child shows that child; any other partition shows itself. */
    public Partition getDisplayPartition() {
        return isHolder() && children.size() == 1 ? children.get(0) : this;
    }

    /** Takes the fields of a newer copy of this partition; the children stay. */
    public void update(Partition newer) {
        copyFrom(newer);
    }

    /** Takes the fields that a change carries. */
    public void merge(Partition delta) {
        if (delta != null) {
            copyFrom(delta);
        }
    }

    public AccountSummaryData getSummaryData() {
        return AccountSummaryData.parse(AlertFieldIds.JSON_DATA.getString(this));
    }

    public AccountSummaryData getValues() {
        return getSummaryData();
    }

    public AccountSummaryData accountSummary() {
        return getSummaryData();
    }

    public AccountSummaryData getAccountSummary() {
        return getSummaryData();
    }

    public AccountSummaryData summary() {
        return getSummaryData();
    }

    public AccountSummaryData getSummary() {
        return getSummaryData();
    }

    public AccountSummaryData accountSummaryData() {
        return getSummaryData();
    }

    @Override
    public String toString() {
        return "Partition[" + getId() + ", " + getName() + "]";
    }
}
