/*
 * Portfolio logic for the option exercise list that builds the column-code request string. It
 * starts from the zero code, adds a separator, then appends an option-expiration code: "OE=ALL"
 * for the impact app, otherwise a code chosen from the user's stored option filter. The columns
 * come from the option expiration layout.
 */
package atws.activity.exercise;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import atws.shared.ui.table.LayoutManager;

import com.connection.fix.FixUtils;

import control.AppType;

import java.util.Collection;

import app.portfolio.base.ZalbeVioLogic;

import zalbevio.PortfolioSorting;
import zalbevio.ZalbeVioType;

import utils.CommonUtils2;

public class OptionExerciseFilterBuilder extends ZalbeVioLogic {
    public OptionExerciseFilterBuilder(OptionExerciseListTableModel tableModel, ZalbeVioType portfolioType, PortfolioSorting portfolioSorting, boolean shouldFlattenPositions, int viewportHeight, int viewportPosition, Integer positionViewPortHeight, Integer positionPendingScrollTop) {
        super(tableModel, portfolioType, portfolioSorting, shouldFlattenPositions, false, viewportHeight, viewportPosition, positionViewPortHeight, positionPendingScrollTop);
    }

    @Override
    public Boolean getStoredFlag() {
        return null;
    }

    @Override
    public void appendColumnCodes(StringBuilder columnCodes) {
        appendZeroCode(columnCodes);
        // A separator is added only when the builder already holds text, so an empty string never
        // gets a leading one.
        if (columnCodes.length() > 0) {
            columnCodes.append(FixUtils.SEPARATOR);
        }

        if (AppType.impact()) {
            columnCodes.append("OE=ALL");
            return;
        }
        PersistentSettings settings = UserPersistentStorage.getSettings();
        if (settings != null) {
            String optionFilterCode = settings.getOptionFilterCode();
            // The stored id maps to a filter: UPCOMING_EXP_AND_DIV gives "OE=EX_DIV",
            // LONG_AND_SHORT gives "OE=ALL", EXP_IN_DAYS adds a DAYS field, and any other filter
            // falls to "OE=GROUP_BY_STRAT".
            OptionFilter filter = OptionFilter.Companion.findById(optionFilterCode);
            String optionExpirations;
            switch (filter) {
                case UPCOMING_EXP_AND_DIV:
                    optionExpirations = "OE=EX_DIV";
                    break;
                case LONG_AND_SHORT:
                    optionExpirations = "OE=ALL";
                    break;
                case EXP_IN_DAYS:
                    // For example, with 30 stored expiry days this yields "OE=EXP_DAYS", the
                    // separator, then "DAYS=30".
                    optionExpirations = "OE=EXP_DAYS" + FixUtils.SEPARATOR + "DAYS=" + settings.getExpiryDays();
                    break;
                default:
                    optionExpirations = "OE=GROUP_BY_STRAT";
                    break;
            }

            columnCodes.append(optionExpirations);
        } else {
            // Without settings only the zero code and separator are appended.
            CommonUtils2.logError(PersistentSettings.class.getName() + " was null inside " + OptionExerciseFilterBuilder.class.getName());
        }
    }

    @Override
    public Collection getPositions() {
        return LayoutManager.getOptionExpirationLayout().getColumnIds();
    }
}
