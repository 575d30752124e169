package messages;

/**
 * A screen part that waits to be shown on the next activity that comes to the front: its tag tells
 * what it is (for example "RATING_WIZARD"), the sheet tag names the sheet that shows it.
 */
public class PageConfig {
    private final String tag;
    private final String sheetTag;

    public PageConfig(String tag, String sheetTag) {
        this.tag = tag;
        this.sheetTag = sheetTag;
    }

    public String getTag() {
        return tag;
    }

    public String getSheetTag() {
        return sheetTag;
    }

    @Override
    public String toString() {
        return "PageConfig[tag=" + tag + ", sheetTag=" + sheetTag + "]";
    }
}
