/*
 * Holds the quick-order settings for one security type and stores the whole list as one string in
 * ConfigStorage. Each entry serializes to eight ';'-separated fields in a fixed order, which the
 * string constructor reads back by position. saveRules joins entries with '|' and loadRules splits
 * on it.
 */
package app.fenvenia;

import app.contracts.SecurityType;
import storage.Persistable;
import atws.shared.persistent.ConfigStorage;

import java.util.ArrayList;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;

public class OrderRuleEntry implements Persistable {
    public double minQuantity;
    public String key;
    public double offset;
    public double ratio;
    public double multiplier;
    public String orderType;
    public boolean visible;
    public boolean enabled;

    /**
     * Defaults: minimum quantity from the order rules' order size, ratio and multiplier 1, STOP
     * order type, offset 0, disabled and visible.
     */
    public OrderRuleEntry(SecurityType secType, OrderRulesResponse orderRules) {
        key = secType.getCode();
        minQuantity = orderRules.getOrderSize();
        ratio = 1.0;
        multiplier = 1.0;
        orderType = OrderTypeToken.STOP.getCode();
        offset = 0.0;
        enabled = false;
        visible = true;
    }

    public OrderRuleEntry(String string) {
        // Expects the serialize layout. Fewer than eight parts throw
        // ArrayIndexOutOfBoundsException, and a bad number throws NumberFormatException.
        String[] parts = string.split(";");
        key = parts[0];
        minQuantity = Double.parseDouble(parts[1]);
        ratio = Double.parseDouble(parts[2]);
        multiplier = Double.parseDouble(parts[3]);
        orderType = parts[4];
        offset = Double.parseDouble(parts[5]);
        enabled = Boolean.parseBoolean(parts[6]);
        visible = Boolean.parseBoolean(parts[7]);
    }

    @Override
    public String serialize() {
        // Field order matches the string constructor. Doubles print as, for example, "100.0",
        // which parseDouble reads back.
        return key + ";" + minQuantity + ";" + ratio + ";" + multiplier + ";" + orderType + ";" + offset + ";" + enabled + ";" + visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public double getMinQuantity() {
        return minQuantity;
    }

    public void setMinQuantity(double qty) {
        minQuantity = qty;
    }

    public String getKey() {
        return key;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    /**
     * Any '=' marks an entry in the old key=value format.
     */
    public static boolean hasAssignment(String string) {
        if (string.indexOf('=') != -1) {
            return true;
        }
        return false;
    }

    // Stops at the first entry in the old key=value format.
    public static ArrayList loadRules() {
        ArrayList rules = new ArrayList();
        String data = ConfigStorage.instance.getAlraFenOrderParams();
        // A null or empty stored string gives an empty list.
        if (data != null && data.length() != 0) {
            // The '|' is escaped because split takes a regex. The trailing '|' that saveRules
            // writes gives no empty last entry, since split drops trailing empty strings.
            for (String entry : data.split("\\|")) {
                if (hasAssignment(entry)) {
                    // The break drops this entry and every entry after it.
                    break;
                }
                rules.add(new OrderRuleEntry(entry));
            }
        }
        return rules;
    }

    public static void saveRules(ArrayList rules) {
        StringBuilder sb = new StringBuilder();
        // Every entry is followed by '|', and an empty list stores "".
        for (int i = 0; i < rules.size(); i++) {
            sb.append(((OrderRuleEntry) rules.get(i)).serialize());
            sb.append("|");
        }
        ConfigStorage.instance.setAlraFenOrderParams(sb.toString());
    }
}
