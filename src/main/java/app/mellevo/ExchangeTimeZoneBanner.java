package app.mellevo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.persistent.UserPersistentStorage;

/**
 * The chart's offer to show times in the exchange's time zone: a title, a short description, a
 * button to open the time zone settings and one to put the offer away for good. It shows only
 * while the user hasn't turned it down.
 */
public class ExchangeTimeZoneBanner {

    /**
     * The screen that shows the banner: it opens the settings and keeps the banner's state.
     */
    public interface ExchangeTimeZoneBannerListener {
        void showTimeZoneSettingsDialog();

        void refreshTimeZoneBannerState();

        void updateTimeZoneBanner();

        void updateUserTimeZoneStorage();
    }

    private final View bannerView;
    private final ExchangeTimeZoneBannerListener listener;

    public ExchangeTimeZoneBanner(View bannerView, ExchangeTimeZoneBannerListener listener, String title, String description, String actionText, String dismissText) {
        this.bannerView = bannerView;
        this.listener = listener;
        if (bannerView instanceof ViewGroup) {
            buildContent((ViewGroup) bannerView, title, description, actionText, dismissText);
        } else if (bannerView instanceof TextView) {
            ((TextView) bannerView).setText(title + "\n" + description);
            bannerView.setOnClickListener(v -> listener.showTimeZoneSettingsDialog());
        }
    }

    private void buildContent(ViewGroup container, String title, String description, String actionText, String dismissText) {
        Context context = container.getContext();
        container.removeAllViews();
        TextView titleView = new TextView(context);
        titleView.setText(title);
        container.addView(titleView);
        TextView descriptionView = new TextView(context);
        descriptionView.setText(description);
        container.addView(descriptionView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button dismiss = new Button(context);
        dismiss.setText(dismissText);
        dismiss.setOnClickListener(v -> dismissByUser());
        buttons.addView(dismiss);
        Button action = new Button(context);
        action.setText(actionText);
        action.setOnClickListener(v -> listener.showTimeZoneSettingsDialog());
        buttons.addView(action);
        container.addView(buttons);
    }

    /**
     * "Maybe later": the banner goes and doesn't come back.
     */
    public void dismissByUser() {
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            storage.setChartExchangeTimeZoneBannerDismissedByUser(true);
        }
        setVisible(false);
        listener.refreshTimeZoneBannerState();
    }

    /**
     * Whether the user has turned the offer down, here or in the settings.
     */
    public static boolean isTurnedDown() {
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        return storage == null || storage.isDoNotShowChartExchangeTimeZoneBanner() || storage.isChartExchangeTimeZoneBannerDismissedByUser();
    }

    /**
     * Shows the banner when the chart offers it and the user hasn't turned it down. The first time
     * it shows, the screen notes when.
     */
    public void updateVisibility(boolean offered) {
        boolean show = offered && !isTurnedDown();
        if (show && !isVisible()) {
            listener.updateUserTimeZoneStorage();
        }
        setVisible(show);
    }

    public void setVisible(boolean visible) {
        if (bannerView != null) {
            bannerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isVisible() {
        return bannerView != null && bannerView.getVisibility() == View.VISIBLE;
    }
}
