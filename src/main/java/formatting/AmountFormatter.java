package formatting;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Amounts for display: grouped digits and two decimals, "1234.5" gives "1,234.50" (in the
 * separators of the default locale). Text that is not a number is shown as it is.
 */
public abstract class AmountFormatter {

    private static DecimalFormat format() {
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.getDefault()));
        format.setParseBigDecimal(true);
        return format;
    }

    public static String formatAmount(Number amount) {
        if (amount == null) {
            return "";
        }
        return format().format(amount instanceof BigDecimal ? amount : new BigDecimal(amount.toString()));
    }

    public static String formatAmount(String amount) {
        if (amount == null || amount.trim().isEmpty()) {
            return "";
        }
        try {
            return format().format(new BigDecimal(amount.trim()));
        } catch (NumberFormatException e) {
            return amount;
        }
    }
}
