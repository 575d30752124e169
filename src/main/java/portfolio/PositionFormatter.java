package portfolio;

import app.contracts.SecurityType;

/**
 * The symbol that a position is shown with.
 */
public final class PositionFormatter {

    private PositionFormatter() {
    }

    public static String resolveSymbol(Position position, SecurityType secType) {
        return PositionData.resolveSymbol(position, secType);
    }
}
