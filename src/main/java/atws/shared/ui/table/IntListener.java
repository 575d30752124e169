/*
 * A callback that receives a selected index.
 */
package atws.shared.ui.table;

public interface IntListener {

    void onValueSelected(int index);

}
