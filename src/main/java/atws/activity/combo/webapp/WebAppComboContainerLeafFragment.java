/*
 * Concrete combo container used by WebAppComboActivity; it shows the watermark and creates a plain
 * WebAppComboFragment as its child.
 */
package atws.activity.combo.webapp;

public final class WebAppComboContainerLeafFragment extends WebAppComboContainerBaseFragment<WebAppComboFragment<?>> {
    @Override
    public boolean shouldShowWatermark() {
        return true;
    }

    @Override
    public WebAppComboFragment createLeafFragment() {
        return new WebAppComboFragment<>();
    }

    @Override
    public String getSubscriptionName() {
        return "WebAppComboContainerLeafFragment";
    }
}
