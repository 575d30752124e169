/*
 * Parses a scanner alert body into two lists: filter groups (ScannerFilterGroup) and content items
 * (ScannerContent). Lines are grouped by a matcher whose rule switches once a SCANNER_CONTENT tag
 * is seen. Before that tag, only INSTRUMENT lines start a group; after it, SCANNER_CONTENT and
 * NAME lines do. Groups that start with INSTRUMENT become filter groups, and groups that start
 * with NAME become content items.
 */
package atws.contract.info;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.LineEntry;
import app.xml.tags.AlertFieldIds;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents server scanner response.
 */
public class ScannerResponse {

    /**
     * Null until the matcher sees a SCANNER_CONTENT tag, which starts a fresh list. The field
     * doubles as the matcher's mode flag and holds the parsed contents.
     */
    public List pendingGroups;

    public List filterGroups;

    public ScannerResponse(AlertMessage resp) {

        final List fieldsGroup = AlertUtils.groupLines(new AlertUtils.GroupMatcher() {
            @Override
            public boolean isGroupStart(int tagId) {
                if (tagId == AlertFieldIds.SCANNER_CONTENT.getId()) {
                    pendingGroups = new CopyOnWriteArrayList();
                }

                // Before any content marker only INSTRUMENT starts a group, so NAME lines stay
                // inside the filter group they follow.
                if (pendingGroups == null) {
                    return tagId == AlertFieldIds.INSTRUMENT.getId();
                } else {
                    // In content mode, NAME opens a new content group and INSTRUMENT no longer
                    // splits it. The SCANNER_CONTENT line opens its own group, which the loop
                    // below ignores.
                    return tagId == AlertFieldIds.SCANNER_CONTENT.getId() || tagId == AlertFieldIds.NAME.getId();
                }
            }
        }, resp.getBody(), false);

        filterGroups = new CopyOnWriteArrayList();
        for (Iterator iterator = fieldsGroup.iterator(); iterator.hasNext(); ) {
            List group = (List) iterator.next();
            LineEntry lineEntry = (LineEntry) group.get(0);
            int tagInt = lineEntry.getTag();
            // Groups that start with any other tag are skipped.
            if( tagInt == AlertFieldIds.INSTRUMENT.getId() ) {
                ScannerFilterGroup settingsValue = parseFilterGroup( group );
                filterGroups.add( settingsValue );
            } else if (tagInt == AlertFieldIds.NAME.getId()) {
                ScannerContent item = parseContent(group);
                pendingGroups.add( item );
            }
        }
    }

    /**
     * Expects the INSTRUMENT line first, whose value becomes the group name, and at least two
     * lines, because the second line is read unconditionally. A NAME line in second place sets the
     * display value.
     */
    public static ScannerFilterGroup parseFilterGroup(List blocks) {
        LineEntry keyEntry = (LineEntry)blocks.get(0);
        ScannerFilterGroup group = new ScannerFilterGroup( keyEntry.getValue() );
        LineEntry nameEntry = (LineEntry)blocks.get(1);
        int firstIndex = 1;
        if( nameEntry.getTag() == AlertFieldIds.NAME.getId() ) {
            group.setValue( nameEntry.getValue() );
            firstIndex = 2;
        }
        List primaryList = new CopyOnWriteArrayList();
        List secondaryList = new CopyOnWriteArrayList();
        List tertiaryList = new CopyOnWriteArrayList();
        NamedValue currentNamedValue = null;
        // SCAN_TYPE, FILTER and EXCHANGE lines each start a new entry in the primary, secondary or
        // tertiary list. The NAME, DATA_MODE and ITEMS lines that follow modify the latest entry.
        for( int i = firstIndex; i < blocks.size(); i++ ) {
            LineEntry lineEntry = (LineEntry) blocks.get( i );
            if( lineEntry.getTag() == AlertFieldIds.SCAN_TYPE.getId() ) {
                currentNamedValue = new NamedValue( lineEntry.getValue() );
                primaryList.add( currentNamedValue );
            } else if( lineEntry.getTag() == AlertFieldIds.FILTER.getId() ) {
                currentNamedValue = new ScannerMultiValue( lineEntry.getValue() );
                secondaryList.add(currentNamedValue);
            } else if( lineEntry.getTag() == AlertFieldIds.EXCHANGE.getId() ) {
                currentNamedValue = new TypedNamedValue( lineEntry.getValue() );
                tertiaryList.add(currentNamedValue);
            } else if( currentNamedValue != null ) {
                if( lineEntry.getTag() == AlertFieldIds.NAME.getId() ) {
                    currentNamedValue.setValue( lineEntry.getValue() );
                } else if( lineEntry.getTag() == AlertFieldIds.DATA_MODE.getId() && currentNamedValue instanceof TypedNamedValue ) {
                    ( (TypedNamedValue) currentNamedValue ).setDataMode( DataMode.fromLabel( lineEntry.getValue() ) );
                } else if( lineEntry.getTag() == AlertFieldIds.ITEMS.getId() && currentNamedValue instanceof ScannerMultiValue ) {
                    ( (ScannerMultiValue) currentNamedValue ).parseItems( lineEntry.getValue() );
                }
            }
        }
        group.setLists(primaryList, secondaryList, tertiaryList );
        return group;
    }

    public List getContentItems() {
        return pendingGroups;
    }

    public List getFilterGroups() {
        return filterGroups;
    }

    /**
     * Keeps the last INSTRUMENT, SCAN_TYPE, EXCHANGE and NAME values in the group, each an empty
     * string when absent. Every FILTER line adds its filters through FilterListParser.
     */
    public final ScannerContent parseContent(List blocks) {
        List filtersList = new CopyOnWriteArrayList();
        String instrument = "";
        String type = "";
        String exchange = "";
        String contentName = "";
        for (int i = 0; i < blocks.size(); i++) {
            LineEntry dialectRec = (LineEntry) blocks.get(i);
            String value = dialectRec.getValue();
            int fieldType = dialectRec.getTag();

            if (fieldType == AlertFieldIds.INSTRUMENT.getId()) {
                instrument = value;
            } else if (fieldType == AlertFieldIds.SCAN_TYPE.getId()) {
                type = value;
            } else if (fieldType == AlertFieldIds.EXCHANGE.getId()) {
                exchange = value;
            } else if (fieldType == AlertFieldIds.NAME.getId()) {
                contentName = value;
            } else if (fieldType == AlertFieldIds.FILTER.getId()) {
                FilterListParser.addFilters( filtersList, value );
            }
        }

        ScannerContent content = new ScannerContent( contentName, instrument, type, exchange, filtersList );
        return content;
    }
}
