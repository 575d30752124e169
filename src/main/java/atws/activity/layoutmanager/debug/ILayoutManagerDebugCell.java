/*
 * Contract for a layout-manager debug cell: a string id and an item type, whose nested enum gives
 * TEST_CELL the numeric id 0.
 */
package atws.activity.layoutmanager.debug;

public interface ILayoutManagerDebugCell {

    String getId();

    ItemType getItemType();


    public static enum ItemType {
        TEST_CELL(0);

        private final int id;

        ItemType(int id) {
            this.id = id;
        }

        public final int getId() {
            return this.id;
        }
    }

}
