package tablecell;

import app.table.DefaultTableCellData;
import atws.shared.ui.recyclertable.celladapter.UiDisplayRules;
import atws.shared.util.BaseUIUtil;
import table.ColorRankData;

/**
 * The value of a market data cell: its text with the colours of the value and of the row's change,
 * and whether the data is delayed. toCellData gives the data the cell adapter binds.
 */
public class TableCellValue {
    private final String text;
    private final UiDisplayRules format;
    private final int valueColor;
    private final String changeText;
    private final int changeColor;
    private final boolean delayed;
    private final CharSequence parsedHtmlContent;
    private final ColorRankData colorRankDataHolder;

    public TableCellValue(String text, UiDisplayRules format, int valueColor, String changeText, int changeColor,
                          boolean delayed, CharSequence parsedHtmlContent, ColorRankData colorRankDataHolder) {
        this.text = text;
        this.format = format;
        this.valueColor = valueColor;
        this.changeText = changeText;
        this.changeColor = changeColor;
        this.delayed = delayed;
        this.parsedHtmlContent = parsedHtmlContent;
        this.colorRankDataHolder = colorRankDataHolder;
    }

    public String getText() {
        return text;
    }

    /** Delayed data is shown in the delayed mode, the rest as real time. */
    public DefaultTableCellData toCellData() {
        return new DefaultTableCellData(text, format, null, null,
                delayed ? BaseUIUtil.SHOW_MODE_DELAYED : BaseUIUtil.SHOW_MODE_REALTIME, false,
                parsedHtmlContent, colorRankDataHolder);
    }

}
