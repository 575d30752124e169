/*
 * Contract for a layout-manager debug header cell: a string id and an item type, whose only value,
 * HEADER_CELL, has id 0.
 */
package atws.activity.layoutmanager.debug;

public interface ILayoutManagerDebugHeaderCell {

    String getId();

    ItemType getItemType();


    public static enum ItemType {
        HEADER_CELL(0);

        private final int id;

        ItemType(int id) {
            this.id = id;
        }

        public final int getId() {
            return this.id;
        }
    }

}
