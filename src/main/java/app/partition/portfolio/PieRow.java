/*
 * Holds the data of a pie chart row: slices parsed from a partition's raw data into RowData
 * entries, plus the selected slice. The raw data is split into records and fields with the FIX
 * separators, and each field is split into key and value. A record carrying a valid id updates the
 * slice with that id or adds one. setPartition swaps the partition and parses again, merging into
 * the existing slices unless a record with the key "s" resets them.
 */
package app.partition.portfolio;

import atws.shared.activity.partitions.CymeRexRowType;
import atws.shared.chart.ChartTextStyle;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import portfolio.Partition;

import app.logging.StringSplitter;

public class PieRow extends CymeRexRow.BaseTopRowData {
    public List positions;
    public ChartTextStyle chartData;
    public RowData selected;
    public RowDataInfo info;
    public Partition partition;

    public PieRow(String name, Partition t) {
        // super(name) builds a SimpleRowData with level -1, so the row's indent level stays -1
        // even though the info stored below says 1.
        super(name);
        setChartData(ChartTextStyle.lightStyle);
        info = new SimpleRowData(name, 1);
        partition = t;
        // The partition must not be null, because parsing runs right away.
        reloadFromPartition();
    }

    @Override
    public void attachTo(CymeRexRow row) {
        // Hands the pie to the row being built by the RowSource constructor.
        row.pie = this;
    }

    @Override
    public RowDataInfo getInfo() {
        return info;
    }

    @Override
    public CymeRexRowType getType() {
        return CymeRexRowType.PIE;
    }

    public List getPositions() {
        return positions;
    }

    public void setPositions(List l) {
        positions = l;
    }

    public final RowData findOrAddSlice(String symbol) {
        // A linear search by symbol; a missing symbol is appended as a new slice at the end.
        // Existing slices need a non-null symbol for the equals call.
        if (positions == null)
            positions = new ArrayList();
        for (RowData row : (List<RowData>) positions) {
            if (row.getSymbol().equals(symbol)) {
                return row;
            }
        }
        RowData row = new RowData();
        row.setSymbol(symbol);
        positions.add(row);
        return row;
    }

    /**
     * Parses the partition's raw data: entries of key=value pairs describing pie slices.
     */
    public final void reloadFromPartition() {
        // Splits the raw data into records first, then each record into fields.
        List rawRowDatas = StringSplitter.split(partition.getRawData(), FixUtils.RECORD_SEPARATOR);
        for (String rawRowData : (List<String>) rawRowDatas) {
            Map values = new HashMap();
            List vals = StringSplitter.split(rawRowData, FixUtils.FIELD_SEPARATOR);
            for (String r : (List<String>) vals) {
                // Each field must split into a key and a value at "=", or items.get(1) fails; a
                // key repeated within one record keeps its last value.
                List items = StringSplitter.split(r, "=");
                values.put(items.get(0), items.get(1));
            }
            // A record with the key "s" drops every slice and the selection before its own id is
            // applied, so it starts a fresh list.
            if (values.containsKey("s")) {
                positions = null;
                selected = null;
            }
            String id = (String) values.get("id");
            // Records without a valid id can only reset the slices.
            if (app.logging.StringUtils.isValidId(id)) {
                RowData row = findOrAddSlice(id);
                String color = (String) values.get("c");
                // Each key present is copied into the slice through the matching setter; absent
                // keys keep the slice's earlier value, so updates are partial. The three numeric
                // values go through Integer.parseInt, which throws on non-integer text.
                if (color != null)
                    row.setDescription(color);
                String desc = (String) values.get("pt");
                if (desc != null)
                    row.setExchange(desc);
                String count = (String) values.get("cl");
                if (count != null)
                    row.setCount(Integer.parseInt(count));
                String price = (String) values.get("pas");
                if (price != null)
                    row.setPrice(Integer.parseInt(price));
                String size = (String) values.get("pae");
                if (size != null)
                    row.setWeight(Integer.parseInt(size));
                // Any record carrying "t" selects its slice; if several records carry it, the last
                // one wins.
                if (values.get("t") != null) {
                    selected = row;
                }
            }
        }
    }

    public ChartTextStyle getChartData() {
        return chartData;
    }

    public void setChartData(ChartTextStyle chartData) {
        this.chartData = chartData;
    }

    public String getSelectedId() {
        // The selection is identified by the slice's description, the same field that the "c"
        // value writes.
        return selected == null ? null : selected.getDescription();
    }

    public void setSelectedId(String selectedId) {
        if (selected == null) {
            // Without a selection, a new RowData is created; it is not added to the positions
            // list.
            selected = new RowData();
        }
        selected.setDescription(selectedId);
    }

    public void setPartition(Partition partition) {
        // Parses the new raw data into the existing slices, which are kept unless a record resets
        // them.
        this.partition = partition;
        reloadFromPartition();
    }
}
