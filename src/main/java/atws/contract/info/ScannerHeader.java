/*
 * Pairs a scanner content with its filter group and keeps a title built from both.
 */
package atws.contract.info;

import app.logging.StringUtils;

/**
 * Represents scanner parameters item.
 */
public class ScannerHeader extends ScannerTitleHolder {
    public final ScannerFilterGroup settings;
    public final ScannerContent content;

    public ScannerHeader(ScannerContent content, ScannerFilterGroup filters) {
        super(false);
        this.content = content;
        settings = filters;
        updateTitle();
    }

    public ScannerFilterGroup getSettings() {
        return settings;
    }

    public ScannerContent getContent() {
        return content;
    }

    /**
     * The title is the content name, or the type when the name is empty, then " - " and the
     * group's value. For example, type "TOP" with group value "Stocks" gives "TOP - Stocks". Call
     * this again after either part changes.
     */
    public void updateTitle() {
        StringBuilder contentName = new StringBuilder(StringUtils.isNotEmpty(content.getName()) ? content.getName() : content.getType());
        contentName.append(" - ")
                .append(settings.getValue());
        setTitle(contentName.toString());
    }
}
