package app.activity.base;

import atws.shared.activity.base.BaseUiHolder;

/**
 * The UI holder of the exit strategy screen of a controller: the chart model it draws.
 */
public class ExitStrategyUiHolder extends BaseUiHolder {

    public final ExitStrategyController controller;

    public ExitStrategyUiHolder(ExitStrategyController controller) {
        this.controller = controller;
    }
}
