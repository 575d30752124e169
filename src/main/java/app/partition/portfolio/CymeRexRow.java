/*
 * Models one row of a partitioned portfolio list: a position, a leg of a position, or a top row
 * (section, subsection or pie) that attaches itself through RowSource. A position row wraps a
 * PositionData and reads its display values from the wrapped Position. Top rows keep their state
 * in BaseTopRowData subclasses, whose info objects supply titles and flags. Partition updates
 * enter through applyPartition, which dispatches on the resolved row type to the section,
 * subsection or pie. Group rows hold ordered lists of PositionData or subsections and renumber
 * them on each set, add or remove, and the index and last-entry flags depend on that renumbering.
 */
package app.partition.portfolio;

import atws.shared.activity.partitions.CymeRexRowType;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import control.Control;
import control.NameUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.logging.StringUtils;

import marketdata.PositionMarketData;

import portfolio.AccountSummaryData;
import portfolio.Partition;
import portfolio.Position;
import portfolio.PositionFormatter;

import app.rows.BaseRowItem;
import app.rows.RowCallback;

import utils.CommonUtils2;

import zalbevio.ZalbeVio;

public class CymeRexRow extends BaseRowItem {

    /**
     * Filled by PieRow.attachTo when the row is built from a pie source; applyPartition uses it
     * for PIE rows.
     */
    public PieRow pie;
    /**
     * Position payload, set by the position constructor and, for leg rows, by buildLegs. Top rows
     * leave it null, so the methods that dereference getPositionData() without a check may only be
     * called on position or leg rows.
     */
    public PositionData data;
    /**
     * Set by SectionRow.attachTo; applyPartition dereferences it for SECTION rows, so a SECTION
     * row must have it.
     */
    public SectionRow section;
    public SubsectionRow subsection;
    /**
     * The animation the row currently takes part in. PartitionedRowsAnimation.addRow sets it, and
     * finishAnimation clears it only while it still points at that animation.
     */
    public PartitionedRowsAnimation animation;
    /**
     * Not final: resolveType may narrow POSITION to a cash or header type the first time it runs.
     */
    public CymeRexRowType rowType;
    /**
     * Created lazily by buildLegs and then reused; it holds CymeRexRow objects of type LEG.
     */
    public List legRows;
    public final String rowId;

    /**
     * Contract for top-row data. The RowSource constructor reads the id and type first, then lets
     * the source store itself in the matching field of the new row.
     */
    public interface RowSource {
        CymeRexRowType getType();

        String getId();

        void attachTo(CymeRexRow row);
    }

    public CymeRexRow(RowCallback cb, RowSource source) {
        // attachTo runs last, so the source stores itself on a row whose id, type and callback are
        // already set.
        this(cb, source.getId(), source.getType());
        source.attachTo(this);
    }

    public CymeRexRow(RowCallback cb, String id, CymeRexRowType type) {
        super(cb);
        rowId = id;
        rowType = type;
    }

    public CymeRexRow(RowCallback cb, PositionData positionData) {
        // The row id is the PositionData uid. data must be assigned before buildLegs, because
        // buildLegs reads the position through it.
        this(cb, positionData.getUid(), CymeRexRowType.POSITION);
        data = positionData;
        buildLegs();
    }

    /**
     * Used by SectionRow.attachTo so the row learns its section.
     */
    public static void setSection(CymeRexRow row, SectionRow section) {
        row.section = section;
    }

    /**
     * Used by SubsectionRow.attachTo so the row learns its subsection.
     */
    public static void setSubsection(CymeRexRow row, SubsectionRow subsection) {
        row.subsection = subsection;
    }

    public EmptyRow getPlaceholder() {
        return null;
    }

    @Override
    public String getDisplayName() {
        // Resolves the symbol from the position together with the security type decoded from its
        // sec type code; needs position data and a non-null position.
        return PositionFormatter.resolveSymbol(getPositionData().getPositionValue(), SecurityType.fromCode(getPositionData().getPositionValue().getSecTypeCode()));
    }

    @Override
    public boolean isLeg() {
        // Goes through resolveType, which can change rowType on a POSITION row; a row built as LEG
        // keeps that type.
        return resolveType() == CymeRexRowType.LEG;
    }

    @Override
    public String getHeader() {
        // Uses the secondary name when it is not blank; otherwise NameUtils.firstNonBlank chooses
        // between the root type code and the exchange name. The portfolio item must not be null.
        return StringUtils.isBlank(getPortfolioItem().getSecondaryName()) ?
                NameUtils.firstNonBlank(getPortfolioItem().getRootTypeCode(),
                        getPortfolioItem().getExchangeName()) :
                getPortfolioItem().getSecondaryName();
    }

    @Override
    public SecurityType getAccount() {
        // Despite the method name, the result is the security type decoded from the position's sec
        // type code.
        return SecurityType.fromCode(getPositionData().getPositionValue().getSecTypeCode());
    }

    @Override
    public String getDescription() {
        // The value is PositionData.getAccountNumber, which is the position's conid string; null
        // when the row has no position data.
        return getPositionData() == null ? null : getPositionData().getAccountNumber();
    }

    @Override
    public String getSymbol() {
        // Returns PositionData.getCurrency, which is the position's source tag.
        return getPositionData().getCurrency();
    }

    /**
     * Rebuilds the leg rows from the position's child positions when their count changed.
     */
    @Override
    public List buildLegs() {
        // The list is created once; later calls clear and refill this same list and return it.
        if (legRows == null) {
            legRows = new ArrayList();
        }
        Position pos = getPositionData().getPositionValue();
        // Legs are dropped when secure display is off or there is no position, which leaves an
        // empty list.
        if (!PortfolioRowHolder.isSecureDisplay() || pos == null) {
            legRows.clear();
        } else if (legRows.size() != pos.getChildPositions().size()) {
            legRows.clear();
            for (Position child : (Collection<Position>) pos.getChildPositions().values()) {
                // Each new PositionData takes a fresh uid from the shared counter, so every
                // rebuild consumes ids.
                PositionData d = new PositionData(child);
                // Every leg row gets the parent's uid as its rowId, so the legs share one id with
                // their parent row.
                CymeRexRow r = new CymeRexRow(getCallback(), getPositionData().getUid(), CymeRexRowType.LEG);
                r.data = d;
                legRows.add(r);
            }
        }
        return legRows;
    }

    @Override
    public Position getPortfolioItem() {
        return getPositionData() == null ? null : getPositionData().getPositionValue();
    }

    @Override
    public String getRowName() {
        return getPositionData().getSymbolName();
    }

    @Override
    public boolean hasPosition() {
        // Checks the position for null but not the position data, so the row must carry data.
        return getPositionData().getPositionValue() != null && getPositionData().getPositionValue().hasPosition();
    }

    public PartitionedRowsAnimation getAnimation() {
        return animation;
    }

    public void setAnimation(PartitionedRowsAnimation animation) {
        this.animation = animation;
    }

    public PositionGroupRow getActiveGroup() {
        // A subsection takes precedence over the section; the result is null when the row has
        // neither.
        return subsection == null ? getSection() : subsection;
    }

    @Override
    public PositionMarketData getMarketData() {
        // Null without position data; otherwise PositionData builds a new market data object, or
        // returns null when the conid is empty.
        return getPositionData() == null ? null : getPositionData().getMarketData();
    }

    @Override
    public ComboContract getContract() {
        // Null without position data; otherwise a new ComboContract built from the conid string on
        // each call.
        return getPositionData() == null ? null : getPositionData().getComboContract();
    }

    public String getId() {
        return rowId;
    }

    public String getRowId() {
        return rowId;
    }

    /** The key a row is remembered by while it is expanded: its id. */
    public String getRowKey() {
        return rowId;
    }

    public void setOpened(boolean opened) {
        // Forwards to setExpanded of the base row item.
        setExpanded(opened);
    }

    /** The section or subsection the row shows; null for the other rows. */
    public PositionGroupRow getGroupData() {
        return getActiveGroup();
    }

    /** The row's group is still loading its rows. */
    public boolean isBusy() {
        // Reads the group's own loading flag (BaseTopRowData.loading), not the loading state
        // reported by its info object.
        PositionGroupRow group = getGroupData();
        return group != null && group.isLoading();
    }

    public void updatePartition(Partition partition) {
        applyPartition(partition);
    }

    /** The data of a pie or wizard row. */
    public PieRow getWizardData() {
        return pie;
    }

    @Override
    public String toString() {
        // Shows only the id and the current type, which may already be narrowed by resolveType.
        return "CymeRexRow[id=" + rowId + ", type=" + rowType + "]";
    }

    public PieRow getPie() {
        return pie;
    }

    public PositionData getPositionData() {
        return data;
    }

    public SectionRow getSection() {
        return section;
    }

    @Override
    public boolean isCash() {
        return resolveType() == CymeRexRowType.CASH;
    }

    public SubsectionRow getSubsection() {
        return subsection;
    }

    /**
     * Narrows a plain position row to a cash, cash header or metals header row.
     */
    public CymeRexRowType resolveType() {
        // Only a POSITION row is narrowed, and the narrowed type sticks: later calls return it
        // without checking again. The checks run in this order: cash position, cash header, metals
        // header. A position that matches none stays POSITION. The row needs data with a non-null
        // position while its type is POSITION.
        if (rowType == CymeRexRowType.POSITION) {
            if (getPositionData().getPositionValue().isCashPosition()) {
                rowType = CymeRexRowType.CASH;
            } else if (getPositionData().getPositionValue().isCashHeader()) {
                rowType = CymeRexRowType.CASH_HEADER_ROW;
            } else if (getPositionData().getPositionValue().isMetalsHeader()) {
                rowType = CymeRexRowType.METALS_HEADER_ROW;
            }
        }
        return rowType;
    }

    public void applyPartition(Partition partition) {
        // The local variable shadows the field. Resolving first means a narrowed cash row is
        // handled as such. Only section, subsection and pie rows react; other row types ignore the
        // partition.
        CymeRexRowType rowType = resolveType();
        if (rowType == CymeRexRowType.SECTION) {
            section.applyPartitionToGroup(partition);
        } else if (rowType == CymeRexRowType.SUBSECTION) {
            subsection.applyPartitionToGroup(partition);
        } else if (rowType == CymeRexRowType.PIE) {
            pie.setPartition(partition);
        }
    }

    /**
     * Per-position state kept by group rows: the position, a unique uid, the owning group, the
     * entry's index in that group and an expanded flag set by the group's renumbering.
     */
    public static class PositionData {
        public final String uid;
        public Position position;
        public PositionGroupRow group;
        public boolean expanded;
        public int index;

        public PositionData(Position p) {
            position = p;
            // The uid is "p" followed by a static counter that grows on every construction. The
            // first instance gets p1 and the next p2; leg data made by buildLegs draws from the
            // same counter.
            uid = "p" + Integer.toString(idCounter++);
        }

        /**
         * Shared by all instances; it starts at 1.
         */
        public static int idCounter = 1;

        public Position getPositionValue() {
            return position;
        }

        public void setPositionValue(Position position) {
            this.position = position;
        }

        /** The row shows the updated position. */
        public void update(Position position) {
            // Only replaces the position; uid, group and index are kept.
            setPositionValue(position);
        }

        public PositionMarketData getMarketData() {
            Position pos = getPositionValue();
            // Returns no market data when the position has no conid, otherwise a new object on
            // every call. The position must not be null here.
            if (pos.isConidEmpty())
                return null;
            return new PositionMarketData(pos);
        }

        public String getAccountNumber() {
            // Despite the method name, it returns the position's conid string; null without a
            // position.
            return getPositionValue() == null ? null : getPositionValue().getConidString();
        }

        public ComboContract getComboContract() {
            // Builds a new ComboContract from the conid string on every call; null without a
            // position.
            return getPositionValue() == null ? null : new ComboContract(getPositionValue().getConidString());
        }

        public String getSymbolName() {
            // The secondary name of the position; the position must not be null.
            return getPositionValue().getSecondaryName();
        }

        public String getCurrency() {
            // Despite the method name, it returns the position's source tag; the position must not
            // be null.
            return getPositionValue().getSourceTag();
        }

        public String getUid() {
            return uid;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public PositionGroupRow getGroup() {
            return group;
        }

        public void setGroup(PositionGroupRow parentGroup) {
            group = parentGroup;
        }

        @Override
        public String toString() {
            return "PositionData[id=" + uid + ", position=" + position + "]";
        }
    }

    /**
     * Top-level group row that holds its subsections in subRows. The index, last-row flag, parent
     * link and indent level of each subsection are set when the list is assigned through
     * setSubRows.
     */
    public static abstract class SectionRow extends PositionGroupRow {
        /**
         * Info object that supplies the section's text and flags; getInfo and getGroupInfo both
         * return it.
         */
        public SectionInfo info;
        public List subRows;
        /**
         * The enclosing section passed to the constructor; null for a top-level section.
         */
        public final SectionRow parent;

        /**
         * Adds section-specific data to GroupRowInfo. getFields, getLevel, isExpandable, getHeader
         * and isDefaultSelection forward to it.
         */
        public interface SectionInfo extends GroupRowInfo {
            boolean isSectionExpandable();

            int getLevel();

            PartitionRowFields getFields();

            String getHeader();

            int getSectionColor();

            boolean isHolder();

            String getDescription();
        }

        public boolean hasLoadingRows() {
            // Unlike matchesSubrows, this needs subRows to be non-null. It asks each subsection's
            // info object whether it is loading.
            int subCount = subRows.size();
            for (int i = 0; i < subCount; i++) {
                if (((SubsectionRow) subRows.get(i)).isGroupLoading())
                    return true;
            }
            return false;
        }

        public final boolean matchesSubrows(String text) {
            // A section without subrows never matches through them.
            if (subRows != null)
                for (SubsectionRow row : (List<SubsectionRow>) subRows) {
                    if (row.matchesText(text))
                        return true;
                }
            return false;
        }

        public SectionRow(SectionInfo info, SectionRow parent) {
            super(info);
            this.info = info;
            this.parent = parent;
        }

        public PartitionRowFields getFields() {
            return info.getFields();
        }

        public int getLevel() {
            return info.getLevel();
        }

        public boolean isExpandable() {
            return info.isSectionExpandable();
        }

        /**
         * The subrows are renumbered first. Each subsection is then linked back to this section
         * and given this section's indent level. A null list fails at the size call inside
         * updateSubRowIndices.
         */
        public void setSubRows(List subRows) {
            this.subRows = subRows;
            updateSubRowIndices();
            for (SubsectionRow row : (List<SubsectionRow>) this.subRows) {
                row.setParentSection(this);
                row.setIndentLevel(this.getIndentLevel());
            }
        }

        public List getSubRows() {
            return subRows;
        }

        @SuppressWarnings("unchecked")
        public List<SubsectionRow> getSubsections() {
            // An unchecked cast of the raw list, so the entries must all be SubsectionRow.
            return subRows;
        }

        public void setSubsections(List<SubsectionRow> subsections) {
            setSubRows(subsections);
        }

        /** The section is chosen by default: its partition is the holder. */
        public boolean isDefaultSelection() {
            return info.isHolder();
        }

        /** The section is open and shows the positions. */
        public boolean isPositionsExpanded() {
            // Needs both the row's expanded flag and this group being the current positions
            // holder.
            return isExpanded() && isPortfolioHolder();
        }

        /** The row is this section or one of its subsections. */
        @Override
        public boolean containsRow(String rowId) {
            // Checks the section's own id first, then the id of each subsection.
            return super.containsRow(rowId) || (subRows != null && matchesSubrowId(rowId));
        }

        private boolean matchesSubrowId(String rowId) {
            // Compares ids with StringUtils.areEqual and stops at the first match.
            for (SubsectionRow row : (List<SubsectionRow>) subRows) {
                if (StringUtils.areEqual(row.getId(), rowId)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void attachTo(CymeRexRow row) {
            // Hands the section to the row being built by the RowSource constructor.
            CymeRexRow.setSection(row, this);
        }

        @Override
        public CymeRexRowType getType() {
            return CymeRexRowType.SECTION;
        }

        @Override
        public boolean matchesText(String text) {
            // The text matches when the section's id contains it or any subsection matches it.
            return super.matchesText(text) || matchesSubrows(text);
        }

        @Override
        public GroupRowInfo getGroupInfo() {
            return getInfo();
        }

        @Override
        public SectionInfo getInfo() {
            return info;
        }

        public final void updateSubRowIndices() {
            // With 3 subrows the indices become 0, 1 and 2, and only the entry at index 2 gets the
            // last-row flag.
            int size = subRows.size();
            for (int i = 0; i < size; i++) {
                SubsectionRow row = (SubsectionRow) subRows.get(i);
                row.setIndex(i);
                row.setLastRow(i == size - 1);
            }
        }

        public String getHeader() {
            return info.getHeader();
        }
    }

    /**
     * Second-level group row. Its info object supplies its text and flags, and parentSection,
     * index and the last-row flag are set by the section's setSubRows.
     */
    public static abstract class SubsectionRow extends PositionGroupRow {

        public SectionRow parentSection;

        /**
         * Adds subsection titles, account and access flags to GroupRowInfo; the matching getters
         * of SubsectionRow forward to it.
         */
        public interface SubsectionInfo extends GroupRowInfo {
            String getSubsectionTitle();

            String getSubsectionSubtitle();

            String getLabel();

            String getSecondaryPnl();

            /** The account the subsection stands for. */
            String getAccountId();

            /** Its positions can be looked at but not traded (they cannot be closed). */
            boolean isReadOnly();

            /** Its values are withheld from the user. */
            boolean isRestricted();
        }

        /**
         * Holds the last-row flag: setLastRow writes it and isLastRow returns it.
         */
        public boolean expandedFlag;
        public final SubsectionInfo info;
        /**
         * Position within the parent section's list, written by updateSubRowIndices.
         */
        public int index;

        public SubsectionRow(SubsectionInfo info) {
            super(info);
            this.info = info;
        }

        public boolean isLastRow() {
            return expandedFlag;
        }

        public void setLastRow(boolean lastRow) {
            expandedFlag = lastRow;
        }

        public SectionRow getParentSection() {
            return parentSection;
        }

        public void setParentSection(SectionRow parentSection) {
            this.parentSection = parentSection;
        }

        @Override
        public SubsectionInfo getInfo() {
            return info;
        }

        public String getTitle() {
            return info.getSubsectionTitle();
        }

        public String getSubtitle() {
            return info.getSubsectionSubtitle();
        }

        public String getAccountId() {
            return info.getAccountId();
        }

        public String getDisplayName() {
            // Same text as getTitle: the subsection title from the info object.
            return info.getSubsectionTitle();
        }

        public boolean isReadOnly() {
            return info.isReadOnly();
        }

        public boolean isRestricted() {
            return info.isRestricted();
        }

        @Override
        public void attachTo(CymeRexRow row) {
            // Hands the subsection to the row being built by the RowSource constructor.
            CymeRexRow.setSubsection(row, this);
        }

        @Override
        public CymeRexRowType getType() {
            return CymeRexRowType.SUBSECTION;
        }

        @Override
        public GroupRowInfo getGroupInfo() {
            return getInfo();
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    public static abstract class EmptyRow extends BaseTopRowData {
        protected EmptyRow() {
            // The String cast selects the name constructor over the RowDataInfo one, which would
            // be ambiguous with a bare null. It builds a SimpleRowData with a null name and level
            // -1.
            super((String) null);
        }
    }

    /**
     * Base for pie, section and subsection rows, which hand themselves to a
     * CymeRexRow as its RowSource.
     */
    public static abstract class BaseTopRowData implements RowSource {
        /**
         * The initial value comes from the info's isExpandedByDefault.
         */
        public boolean expanded;
        /**
         * Starts at the info's indent level; SectionRow.setSubRows overwrites it on its
         * subsections.
         */
        public int level;
        /**
         * Row-level loading flag read by isLoading. It is separate from GroupRowInfo.isLoading.
         */
        public boolean loading;

        public interface RowDataInfo {
            boolean isSelectable();

            boolean isExpandedByDefault();

            int getIndentLevel();

            String getName();
        }

        /**
         * Minimal info object: it is never expanded by default and never selectable.
         */
        public static class SimpleRowData implements RowDataInfo {
            public final String name;
            public final int level;

            public SimpleRowData(String name, int level) {
                this.name = name;
                this.level = level;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public int getIndentLevel() {
                return level;
            }

            @Override
            public boolean isExpandedByDefault() {
                return false;
            }

            @Override
            public boolean isSelectable() {
                return false;
            }
        }

        /**
         * The constructor does not keep the info it receives, so each subclass must hold its own
         * info and return it here; getId depends on it.
         */
        public abstract RowDataInfo getInfo();

        public BaseTopRowData(String name) {
            // Without an explicit level the row starts at indent -1.
            this(name, -1);
        }

        public BaseTopRowData(String name, int level) {
            this(new SimpleRowData(name, level));
        }

        public BaseTopRowData(RowDataInfo info) {
            // Only the default expanded state and the indent level are copied from the info.
            expanded = info.isExpandedByDefault();
            level = info.getIndentLevel();
        }

        @Override
        public String getId() {
            // The row id is the info name, so two rows with the same name share an id.
            return getInfo().getName();
        }

        public int getIndentLevel() {
            return level;
        }

        public void setIndentLevel(int indentLevel) {
            level = indentLevel;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public boolean isLoading() {
            return loading;
        }

        public void setExpanded(boolean expanded) {
            // Only a real change is stored and, when debugging is enabled, logged as a warning;
            // setting the same value again does nothing.
            if (this.expanded != expanded) {
                this.expanded = expanded;
                if (Control.isDebugEnabled())
                    CommonUtils2.logWarning("BaseTopRowData expanded changed to " + expanded + "; on " + this);
            }
        }

        public void setLoading(boolean loading) {
            // Same rule as setExpanded; PositionGroupRow overrides this method to also drop its
            // positions.
            if (this.loading != loading) {
                this.loading = loading;
                if (Control.isDebugEnabled())
                    CommonUtils2.logWarning("BaseTopRowData loading changed to " + loading + "; on " + this);
            }
        }
    }

    /**
     * Group row that owns an ordered list of PositionData. Adding, removing or replacing positions
     * renumbers them and links each back to the group, and entering the loading state drops the
     * list.
     */
    public static abstract class PositionGroupRow extends BaseTopRowData {
        /**
         * Info object behind a group row. The getGroup methods forward to it, and
         * applyPartitionToGroup calls its applyPartition.
         */
        public interface GroupRowInfo extends RowDataInfo {
            boolean isLoading();

            String getGroupName();

            boolean isExpandable();

            String getTitle();

            String getSubtitle();

            String getGroupId();

            void applyPartition(Partition t);

            String getId();

            String getWeight();

            boolean isPositive();

            String getPnl();

            int getColor();

            boolean isSummary();

            boolean isHighlighted();

            boolean isDelayed();

            String getMarketValue();

            void setPartition(Partition partition);
        }

        /**
         * Null until the first add or set, and reset to null whenever loading is switched on.
         */
        public List positions;
        /**
         * Starts true.
         */
        public boolean showPositions = true;

        public PositionGroupRow(GroupRowInfo info) {
            super(info);
        }

        public abstract GroupRowInfo getGroupInfo();

        private void updatePositionIndices() {
            int size = positions.size();
            // The index follows list order, and the expanded flag of each PositionData is true
            // only for the last entry. With 3 entries the indices are 0, 1 and 2, and only index 2
            // is expanded.
            for (int i = 0; i < size; i++) {
                PositionData data = (PositionData) positions.get(i);
                data.setIndex(i);
                data.setExpanded(i == size - 1);
            }
        }

        @Override
        public void setLoading(boolean loading) {
            super.setLoading(loading);
            // Positions are cleared every time loading is set to true, even when the row was
            // already loading. They must be set again afterwards; switching loading off keeps the
            // current list.
            if (loading) {
                positions = null;
                if (Control.isDebugEnabled())
                    CommonUtils2.logWarning(" positions forgotten since loading on " + this);
            }
        }

        public void addPosition(PositionData posData, int index) {
            // The list is created on the first add. The index must lie between 0 and the size, or
            // List.add throws; every entry is renumbered before the new one is linked to this
            // group.
            if (positions == null) {
                positions = new ArrayList();
            }
            positions.add(index, posData);
            updatePositionIndices();
            posData.setGroup(this);
        }

        public void removePosition(int index) {
            // Ignored when there is no list. An index out of range throws from List.remove, and
            // the removed entry keeps its group link.
            if (positions != null) {
                positions.remove(index);
                updatePositionIndices();
            }
        }

        public boolean isShowPositions() {
            return showPositions;
        }

        public boolean matchesText(String text) {
            // Matches on the row id, through StringUtils.containsText.
            return StringUtils.containsText(getId(), text);
        }

        public String getGroupName() {
            return getGroupInfo().getGroupName();
        }

        public boolean isGroupLoading() {
            // Asks the info object, unlike isLoading, which reads the row's own flag.
            return getGroupInfo().isLoading();
        }

        public boolean isGroupSelectable() {
            return getGroupInfo().isSelectable();
        }

        public boolean isGroupExpandable() {
            return getGroupInfo().isExpandable();
        }

        public String getGroupTitle() {
            return getGroupInfo().getTitle();
        }

        public String getGroupSubtitle() {
            return getGroupInfo().getSubtitle();
        }

        public List getPositions() {
            return positions;
        }

        public void setPositions(List positions) {
            // The list must not be null, because renumbering reads its size before the entries are
            // linked to this group.
            this.positions = positions;
            updatePositionIndices();
            for (PositionData data : (List<PositionData>) positions) {
                data.setGroup(this);
            }
        }

        public String getGroupId() {
            return getGroupInfo().getGroupId();
        }

        /** The group is the one that holds the positions now. */
        public boolean isPortfolioHolder() {
            return StringUtils.areEqual(getId(), ZalbeVio.getPositionsHolderId());
        }

        public boolean containsRow(String rowId) {
            return StringUtils.areEqual(getId(), rowId);
        }

        /** The group is the chosen (highlighted) one. */
        public boolean isSelected() {
            return getGroupInfo().isHighlighted();
        }

        /** The group takes clicks while it is not loading. */
        public boolean isEnabled() {
            // Uses the row's own loading flag.
            return !isLoading();
        }

        public void applyPartitionToGroup(Partition partition) {
            // Forwards to the info object, which decides what the partition changes.
            getGroupInfo().applyPartition(partition);
        }

        /** The values of the group's partition; null for a group that is no partition. */
        public AccountSummaryData partitionValues() {
            GroupRowInfo info = getGroupInfo();
            // Only an info object of type CymeRexLogic.PartitionRowBase carries a partition; for
            // any other info, or a null partition, the result is null.
            Partition partition = info instanceof CymeRexLogic.PartitionRowBase ? ((CymeRexLogic.PartitionRowBase) info).partition : null;
            return partition != null ? partition.getValues() : null;
        }

        public boolean isIaPartition() {
            AccountSummaryData values = partitionValues();
            // False when the group has no partition values.
            return values != null && values.isIaPartition();
        }

        /** Interactive Advisors can be opened from the group: an IA partition with its model. */
        public boolean isIaAvailable() {
            return isIaPartition() && StringUtils.isNotEmpty(modelId());
        }

        /** The advisor model of the partition. */
        public String modelId() {
            AccountSummaryData values = partitionValues();
            // Null when the group has no partition values.
            return values != null ? values.model() : null;
        }

        public String fullCode() {
            AccountSummaryData values = partitionValues();
            // Null when the group has no partition values.
            return values != null ? values.fullCode() : null;
        }

        public String investedAmount() {
            AccountSummaryData values = partitionValues();
            // Null when the group has no partition values.
            return values != null ? values.investedAmount() : null;
        }

        public boolean isAlwaysExpanded() {
            AccountSummaryData values = partitionValues();
            // False when the group has no partition values.
            return values != null && values.isAlwaysExpanded();
        }
    }
}
