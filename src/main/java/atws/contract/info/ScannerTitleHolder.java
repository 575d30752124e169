/*
 * Base class holding a title and a titleSet flag; setTitle changes only the title.
 */
package atws.contract.info;

/**
 * Holds scanner items titles.
 */
public abstract class ScannerTitleHolder {

    public String title;
    public boolean titleSet;

    public ScannerTitleHolder(boolean titleSet) {
        this.titleSet = titleSet;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
