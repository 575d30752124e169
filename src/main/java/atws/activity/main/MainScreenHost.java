package atws.activity.main;

/**
 * A screen that hosts the main fragment of a contract and can show it again for another contract.
 */
public interface MainScreenHost {
    void refreshWith(String conid);
}
