package layout;

import app.quotes2.QuotePage;

import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowLayout;

/**
 * Binds a watchlist page to the stored layout of its name: after the layouts were read again,
 * apply() gives the page the layout the layout manager now keeps for it.
 */
public final class PageLayout {
    private final QuotePage m_page;
    private final String m_layoutName;

    private PageLayout(QuotePage page, String layoutName) {
        m_page = page;
        m_layoutName = layoutName;
    }

    public static PageLayout of(QuotePage page, String layoutName) {
        return new PageLayout(page, layoutName);
    }

    /**
     * Gives the page the manager's layout of the page's layout type and this name; a page without
     * a layout type keeps its layout.
     */
    public void apply() {
        RowLayout current = m_page.getLayout();
        if (current == null || current.getType() == null) {
            return;
        }
        RowLayout layout = LayoutManager.getInstance().getOrCreateLayout(current.getType().getName(), m_layoutName);
        if (layout != null) {
            m_page.setLayout(layout);
        }
    }
}
