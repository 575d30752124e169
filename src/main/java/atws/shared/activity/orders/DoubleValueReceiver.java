/*
 * Contract for anything that takes a new double value through setDoubleValue.
 */
package atws.shared.activity.orders;

public interface DoubleValueReceiver {
    public void setDoubleValue(double newValue);
}
