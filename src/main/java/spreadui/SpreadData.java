package spreadui;

import app.logging.StringUtils;

/**
 * What the spread list shows beyond the spreads: the key of the spread the user picked last.
 */
public class SpreadData {
    private String selectedKey;

    public String getSelectedKey() {
        return selectedKey;
    }

    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
    }

    public boolean isSelected(FutureContract contract) {
        return selectedKey != null && StringUtils.areEqual(selectedKey, contract.getKey());
    }
}
