package atws.model;

/**
 * View state of one account page: the selected row of its account list and whether the values
 * are shown in several columns.
 */
public class RowViewState {
    public int selectedIndex;
    public boolean multiColumn;
}
