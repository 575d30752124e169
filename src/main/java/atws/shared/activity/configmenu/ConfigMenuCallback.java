/*
 * Two-method callback: one takes an untyped item list, one signals completion.
 */
package atws.shared.activity.configmenu;

import java.util.List;

public interface ConfigMenuCallback {
    void onConfigDone();

    void setItems(List items);
}
