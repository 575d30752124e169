/*
 * Contract for a layout-manager debug list item: a string id and an item type, either TEST_ROW
 * with id 0 or FULL_SCREEN_ROW with id 1.
 */
package atws.activity.layoutmanager.debug;

public interface ILayoutManagerDebugItem {

    String getId();

    ItemType getItemType();


    public static enum ItemType {
        TEST_ROW(0),
        FULL_SCREEN_ROW(1);

        private final int id;

        ItemType(int id) {
            this.id = id;
        }

        public final int getId() {
            return this.id;
        }
    }

}
