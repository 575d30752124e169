package account;

/**
 * A row of the account data: the values shown under the account's data are items of their own.
 */
public class AccountDataRow {

    /** One value of the account data: the catalog name of its text (may be empty) and its value. */
    public static class Item {
        private final String name;
        private final String value;

        public Item(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
