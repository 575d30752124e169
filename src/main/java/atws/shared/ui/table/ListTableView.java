/*
 * Table view that keeps its own row list as the source rows and collects the market-data field ids
 * requested by its columns. m_dirty starts true and is set again on every footer update; nothing
 * in this class clears it. The fragment constructor wraps the fragment in a FragmentViewHost.
 */
package atws.shared.ui.table;

import atws.activity.base.BaseFragmentHost;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class ListTableView extends TextTableView {
    public boolean m_dirty = true;
    public final ArrayList m_rowList = new ArrayList(12);

    public ListTableView(BaseFragmentHost fragment, int titleText, RowLayout layout) {
        this(new ViewHost.FragmentViewHost(fragment), titleText, layout);
    }

    public ListTableView(ViewHost host, int titleText, RowLayout layout) {
        super(host, titleText, layout);
    }

    /**
     * Only columns that implement FieldIdsProvider contribute; ids equal to Integer.MAX_VALUE are
     * skipped, and duplicates across columns are kept.
     */
    public List collectValidIds() {
        List ids = new ArrayList<>();
        for (final TableColumn tableColumn: getColumns()) {
            if (tableColumn instanceof FieldIdsProvider) {
                for (final Integer fieldId: ((FieldIdsProvider)tableColumn).getFieldIds()) {
                    if (fieldId.intValue() != Integer.MAX_VALUE)
                        ids.add(fieldId);
                }
            }
        }
        return ids;
    }

    @Override
    public List getSourceRows() {
        return m_rowList;
    }

    @Override
    public void notifyDataSetInvalidated() {
        BaseUIUtil.checkUiThread();
        super.notifyDataSetInvalidated();
    }

    @Override
    public void onFooterUpdate() {
        m_dirty = true;
        super.onFooterUpdate();
    }
}
