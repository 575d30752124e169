/*
 * A NamedValue with a data mode, which starts as MIXED until ScannerResponse sets it from a
 * DATA_MODE line.
 */
package atws.contract.info;

public class TypedNamedValue extends NamedValue {
    public DataMode dataMode = DataMode.MIXED;

    public TypedNamedValue(String name) {
        super(name);
    }

    public DataMode getDataMode() {
        return dataMode;
    }

    public void setDataMode(DataMode dataMode) {
        this.dataMode = dataMode;
    }
}
