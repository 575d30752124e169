/*
 * Presents a bottom sheet that previews and then submits the closing of one or more currency
 * balances. Static entry points choose between a manual cancel-time dialog for cash balance
 * accounts and the sheet, build the argument bundle, and pick the concrete subclass by app type.
 * The sheet lazily creates one FxConversionFragment subscription keyed by its symbols, or adopts a
 * matching one already registered with the parent subscription; that subscription receives preview
 * and submit calls and stores the current display mode. Results arrive through showPreview,
 * showWarning and finishWithMessage, which post through m_handler before touching views, and
 * setDisplayMode switches between the loading, submit and warning containers.
 */
package atws.activity.fxconversion;

import app.logging.StringUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.base.BaseFragmentLogic;
import atws.activity.orders.CashBalanceManualCancelTimeDialog;
import atws.app.R;
import atws.impact.converter.ImpactCloseCurrencyBottomSheetFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.EntityValidation;
import atws.shared.app.BaseClient;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import account.Account;

import control.AppType;
import control.Control;
import control.LinksCache;

import app.ui.flag.FlagImageLoader;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import orders.OrderTypeToken;

import resources.StringResources;

import utils.CommonUtils2;
import utils.PrivacyModeSnackbar;

/**
 * Subclasses supply the content layout, the preview row layout and the warning state; everything
 * else, including arguments, subscription wiring and view binding, is shared here.
 */
public abstract class BaseCloseCurrencyBottomSheetFragment extends TwsBottomSheetDialogFragment implements BaseFragmentHost {

    /**
     * Cached subscription, either created by getSubscription or replaced by setRequest with one
     * found under the same key; cleared in onDestroy.
     */
    public FxConversionFragment m_request;
    public BaseFragmentLogic m_footer;
    /**
     * Parsed from the comma-separated symbols argument by readArguments; null until then and again
     * after onDestroy.
     */
    public List<String> m_symbols;
    public String m_orderOrigin;
    /**
     * Built lazily by getSubscriptionKey from the raw symbols argument.
     */
    public BaseSubscription.SubscriptionKey m_subscriptionKey;
    /**
     * Commission-rate links; only the first entry's URL is used, for the commission rates button.
     */
    public List<LinkInfo> m_baseCurrencies;

    /**
     * Both times are 0 when the matching extra was not put in the arguments, since Bundle.getLong
     * defaults to 0.
     */
    public long m_orderTime;
    public long m_cancelTime;

    public View m_loadingView;
    public View m_submitView;
    public View m_warningView;
    public ViewGroup m_rowsContainer;
    public TextView m_orderTypeView;
    public TextView m_routingView;
    public TextView m_commissionView;
    public TextView m_commissionSecondView;
    public TextView m_totalView;
    public TextView m_totalSecondView;
    public View m_commissionRatesButton;
    public View m_contentView;
    /**
     * Work posted here runs on the looper of the thread that created the fragment, which lets
     * preview, warning and finish results arrive from other threads.
     */
    public Handler m_handler = new Handler();


    /**
     * Shows the manual cancel time dialog for cash balance accounts,
     * otherwise the close currency bottom sheet.
     *
     * @param symbols comma-separated currency symbols to close
     * @param orderOrigin origin of request
     * @param context activity hosting the dialog
     */
    public static void openCloseCurrencySheet(Activity context, String symbols, String orderOrigin) {
        // Only a FragmentActivity has a support fragment manager; any other context is ignored
        // without feedback.
        if (!(context instanceof FragmentActivity)) {
            return;
        }

        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        // Cash balance accounts first get the manual cancel-time dialog instead of the sheet; the
        // non-cash path passes no order or cancel time.
        if (Account.isCashBalance(Control.getInstance().getSelectedAccount())) {
            showManualCancelTimeDialog(fragmentManager, symbols, orderOrigin);
        } else {
            showCloseCurrencySheetIfPossible(context, fragmentManager, symbols, orderOrigin, null, null);
        }
    }

    /**
     * Shows the bottom sheet once entity validation hands back a context.
     */
    public static void showCloseCurrencySheetIfPossible(Activity context,
                                                        FragmentManager fragmentManager,
                                                        String symbols,
                                                        String orderOrigin,
                                                        Long orderTime,
                                                        Long cancelTime) {
        if (!(context instanceof FragmentActivity)) {
            return;
        }

        // The sheet is created only inside the validation callback, so nothing is shown unless
        // entity validation calls back.
        EntityValidation.startEntityValidatedActivities(context, validContext -> showCloseCurrencySheet(symbols, orderOrigin, orderTime, cancelTime, fragmentManager, (Context) validContext));
    }


    /**
     * Null order or cancel times are left out of the bundle, so readArguments later reads them as
     * 0.
     */
    public static void showCloseCurrencySheet(String symbols,
                                              String orderOrigin,
                                              Long orderTime,
                                              Long cancelTime,
                                              FragmentManager fragmentManager,
                                              Context context) {
        Bundle args = new Bundle();
        args.putString("atws.activity.close.currency.symbols", symbols);
        args.putString("atws.act.contractdetails.orderOrigin", orderOrigin);
        if (orderTime != null) {
            args.putLong("atws.close.currency.order.time.extra", orderTime);
        }
        if (cancelTime != null) {
            args.putLong("atws.close.currency.order.cancel.time.extra", cancelTime);
        }

        BaseCloseCurrencyBottomSheetFragment fragment;
        // Impact builds get their own subclass; both share the argument keys and the subscription
        // key prefix defined here.
        if (AppType.impact()) {
            fragment = new ImpactCloseCurrencyBottomSheetFragment();
        } else {
            fragment = new CloseCurrencyBottomSheetFragment();
        }
        fragment.setArguments(args);

        // Falls back to the given fragment manager when the context is not a FragmentActivity
        FragmentManager fm = fragmentManager;
        if (context instanceof FragmentActivity) {
            fm = ((FragmentActivity) context).getSupportFragmentManager();
        }
        // The fragment is shown with the fixed tag "closeCurrencyBottomSheet".
        fragment.show(fm, "closeCurrencyBottomSheet");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The footer logic drives the subscription's lifecycle from the fragment callbacks below:
        // pause on save, show on resume, hide on pause, detach on view destruction.
        m_footer = new BaseFragmentLogic(this, null);
    }

    @Override
    public FxConversionFragment getSubscription() {
        // ensureArguments runs first so the symbols, origin and times passed to the new request
        // are populated even when this is called before createContentView.
        if (m_request == null) {
            ensureArguments();
            m_request = new FxConversionFragment(getSubscriptionKey(), m_symbols, m_orderOrigin, m_orderTime, m_cancelTime);
        }
        return m_request;
    }

    @Override
    public BaseFragmentLogic getFooter() {
        return m_footer;
    }

    @Override
    public void onSubscriptionChanged(BaseSubscription parentSubscription) {
        // Arguments are re-read unconditionally here, unlike ensureArguments, which reads them
        // only when symbols or origin are missing.
        readArguments();

        BaseSubscription.SubscriptionKey key = getSubscriptionKey();
        List<BaseSubscription> requests = parentSubscription.getSubscriptions();
        BaseSubscription existing = null;
        // No break, so if several subscriptions share the key the last match wins.
        for (BaseSubscription subscription : requests) {
            if (subscription.getKey().equals(key)) {
                existing = subscription;
            }
        }

        // With no match the sheet registers its own request; otherwise it adopts the registered
        // one instead of adding a second request for the same symbols.
        if (existing == null) {
            FxConversionFragment subscription = getSubscription();
            if (subscription != null) {
                parentSubscription.addRequest(subscription);
            }
        } else {
            setRequest(((FxConversionFragment) existing));
        }
    }

    /**
     * The prefix is always the base class name, so both subclasses produce the same key for the
     * same symbols; for "EUR,GBP" it is
     * "atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment:EUR,GBP".
     */
    public BaseSubscription.SubscriptionKey createSubscriptionKey(String symbols) {
        return new BaseSubscription.SubscriptionKey(BaseCloseCurrencyBottomSheetFragment.class.getName() + ":" + symbols);
    }

    public abstract int getContentLayoutId();

    public abstract void showWarningState();

    public abstract int getRowLayoutId();

    /**
     * The view is visible only while the auth store does not report hidden, and gone otherwise.
     */
    public void updateViewVisibility(View view) {
        boolean isShowing = !Control.getInstance().getAuthStore().isHidden();
        BaseUIUtil.setVisibleOrGone(view, isShowing);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_footer.pauseSubscription();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // getSubscription creates a request if none exists yet, so cancel always reaches a request
        // object.
        getSubscription().cancel();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_footer.onShowHook();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these makes a later getSubscription or getSubscriptionKey rebuild them from the
        // arguments instead of reusing stale values.
        m_symbols = null;
        m_subscriptionKey = null;
        m_request = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_footer.detachSubscription();
    }

    @Override
    public void onPause() {
        super.onPause();
        m_footer.hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The privacy mode snackbar is attached to the content view before the footer resumes the
        // subscription.
        new PrivacyModeSnackbar().showInFragment(this, m_contentView);
        m_footer.show();
    }

    @Override
    public Fragment getFragment4() {
        return this;
    }

    public View getContentView() {
        return m_contentView;
    }

    public View getWarningView() {
        return m_warningView;
    }

    public List<String> getSymbols() {
        return m_symbols;
    }

    @Override
    public View findViewById(int resId) {
        // View lookups only work after createContentView has inflated m_contentView; earlier calls
        // log an error with a stack trace and return null.
        if (m_contentView != null) {
            return m_contentView.findViewById(resId);
        } else {
            CommonUtils2.logErrorWithCause("Can not find view by id, m_content==null on " + this, new Exception("TRACE"));
            return null;
        }
    }

    public BaseSubscription.SubscriptionKey getSubscriptionKey() {
        if (m_subscriptionKey == null) {
            // The key uses the raw argument string, not the parsed list, so "EUR,GBP" and
            // "GBP,EUR" give different keys; getArguments must be set.
            m_subscriptionKey = createSubscriptionKey(getArguments().getString("atws.activity.close.currency.symbols"));
        }
        return m_subscriptionKey;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: arguments and subscription are prepared before views are bound, and the
        // warning, loading and submit containers must all be bound before setDisplayMode is used.
        m_contentView = inflater.inflate(getContentLayoutId(), container, false);

        ensureArguments();

        getSubscription().initialize(m_symbols, m_orderOrigin, m_orderTime, m_cancelTime);

        TextView header = (TextView) m_contentView.findViewById(R.id.header);
        TextView headerSubmitted = (TextView) m_contentView.findViewById(R.id.header_2);
        String headerText;
        // A single symbol gets the specific header with that symbol; several symbols, or an empty
        // list from an empty argument, get the generic plural header.
        if (m_symbols.size() == 1) {
            headerText = StringResources.getString(R.string.CLOSE_CURRENCY_BALANCE_SPEC, m_symbols.get(0));
        } else {
            headerText = StringResources.getString(R.string.CLOSE_CURRENCY_BALANCES);
        }

        // Both headers get the same text.
        header.setText(headerText);
        headerSubmitted.setText(headerText);

        setupWarningView();
        bindLoadingView();
        bindViews();

        return m_contentView;
    }

    public void setupWarningView() {
        m_warningView = m_contentView.findViewById(R.id.warning_container);
        // The warning container must contain learn_more_btn, which opens the FAQ entry for closing
        // FX positions.
        View faqButton = m_warningView.findViewById(R.id.learn_more_btn);
        LinksUtils2.bindFaqClickForId(faqButton, "all_close_nominal_fx", R.string.CLOSE_CURRENCIES_FAQ_HEADER);
    }

    public final void bindLoadingView() {
        m_loadingView = m_contentView.findViewById(R.id.loading_container);
    }

    public final void bindViews() {
        m_submitView = m_contentView.findViewById(R.id.submit_container);
        m_rowsContainer = m_submitView.findViewById(R.id.currency_rows);
        m_orderTypeView = m_submitView.findViewById(R.id.order_type_value);
        m_routingView = m_submitView.findViewById(R.id.routing_value);
        m_commissionView = m_submitView.findViewById(R.id.estimated_commission_value);
        m_commissionSecondView = m_submitView.findViewById(R.id.estimated_commission_value_2);
        m_totalView = m_submitView.findViewById(R.id.estimated_total_value);
        m_totalSecondView = m_submitView.findViewById(R.id.estimated_total_value_2);
        // Submitting switches to PLACE_ORDER, which shows the spinner; showPreview then keeps that
        // mode instead of returning to the preview.
        m_submitView.findViewById(R.id.submit_button).setOnClickListener(v -> {
            BaseCloseCurrencyBottomSheetFragment.this.getSubscription().submit();
            BaseCloseCurrencyBottomSheetFragment.this.setDisplayMode(ScreenDisplayMode.PLACE_ORDER);
        });

        m_commissionRatesButton = m_submitView.findViewById(R.id.commission_rates_btn);

        loadBaseCurrencies();
    }

    private void loadBaseCurrencies() {
        final LinkType linkType = LinkType.COMMISSION_RATES;
        // The links callback may arrive off the UI thread, so view changes are moved to the UI
        // thread through the activity; a null activity or an empty or missing link list leaves the
        // button untouched.
        LinksCache.getInstance().requestLinks(linkType, new LinkAvailabilityListener() {
            @Override
            public void onLinks(Map<String, List<LinkInfo>> links) {
                m_baseCurrencies = links.get(linkType.getKey());

                if (m_baseCurrencies != null && !m_baseCurrencies.isEmpty()) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_commissionRatesButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        BaseClient.getInstance().sendSso(m_baseCurrencies.get(0).getUrl());
                                    }
                                });

                                // A missing URL makes the button INVISIBLE rather than GONE, so it
                                // still takes its layout space.
                                if (m_baseCurrencies.get(0).getUrl() != null) {
                                    m_commissionRatesButton.setVisibility(View.VISIBLE);
                                } else {
                                    m_commissionRatesButton.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
                // Failure is only logged; the commission rates button keeps its layout state.
                CommonUtils2.logError("Failed to get " + linkType);
            }
        });
    }

    public static void showManualCancelTimeDialog(
            FragmentManager fragmentManager,
            String symbols,
            String orderOrigin) {
        CashBalanceManualCancelTimeDialog dialog = new CashBalanceManualCancelTimeDialog();
        // The dialog receives the selected account along with the symbols and origin.
        dialog.showCloseBalanceDialog(Control.getInstance().getSelectedAccount(), symbols, orderOrigin);
        dialog.show(fragmentManager, "manualCancelTime");
    }

    /**
     * Splits a comma-separated symbol list; returns an empty list for empty input.
     */
    public static List<String> splitSymbols(String symbols) {
        // Example: "EUR,GBP" yields [EUR, GBP]; spaces are not trimmed, so "EUR, GBP" yields "
        // GBP" as the second entry. Arrays.asList returns a fixed-size list.
        return StringUtils.isNotEmpty(symbols) ? Arrays.asList(symbols.split(",")) : Collections.emptyList();
    }

    @Override
    public Activity getHostActivity() {
        return m_footer.getHostActivity();
    }

    public final void ensureArguments() {
        // Order and cancel times are not checked here; they are read only together with symbols
        // and origin.
        if (m_symbols == null || m_orderOrigin == null) {
            readArguments();
        }
    }

    public final void readArguments() {
        Bundle arguments = getArguments();
        m_symbols = splitSymbols(arguments.getString("atws.activity.close.currency.symbols"));

        // Missing extras read as 0.
        m_orderTime = arguments.getLong("atws.close.currency.order.time.extra");
        m_cancelTime = arguments.getLong("atws.close.currency.order.cancel.time.extra");

        m_orderOrigin = arguments.getString("atws.act.contractdetails.orderOrigin");
    }

    @Override
    public boolean onDialogAction(int reqCode, Dialog dialog, Bundle data) {
        return false;
    }

    public void finishWithMessage(final String error) {
        // Posted so callers on any thread can finish the sheet. A non-empty error is logged and
        // toasted; otherwise a success message is shown. The sheet is dismissed in both cases,
        // allowing state loss because the task may run after the state was saved.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // The posted task can run after the fragment is detached, when context and symbols
                // are gone.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                if (StringUtils.isNotEmpty(error)) {
                    CommonUtils2.logError(error);
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                } else {
                    Activity activity = getActivity();
                    if (activity instanceof BaseActivity) {
                        StringBuilder message = new StringBuilder();
                        message.append(StringResources.getString(R.string.CLOSED)).append(" ");
                        // Builds the CLOSED text followed by the symbols separated by commas; for
                        // [EUR, GBP] the suffix is "EUR, GBP".
                        for (int i = 0; i < m_symbols.size(); i++) {
                            message.append(m_symbols.get(i));
                            if (i < m_symbols.size() - 1) {
                                message.append(", ");
                            }
                        }
                        ((BaseActivity) activity).showOrderSubmitted(message.toString());
                    } else {
                        // Hosts that are not a BaseActivity get a generic order submitted toast
                        // instead of the symbol list.
                        Toast.makeText(getContext(), R.string.ORDER_SUBMITTED, Toast.LENGTH_SHORT).show();
                    }
                }
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Example: [EUR, GBP, JPY] gives "EUR, GBP, JPY"; a single symbol gives just that symbol and
     * an empty list gives "".
     */
    public static String joinSymbols(List<String> symbols) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < symbols.size(); i++) {
            result.append(symbols.get(i));
            if (i < symbols.size() - 1) {
                result.append(", ");
            }
        }
        return result.toString();
    }

    public void loadPreview() {
        // The spinner is shown before the preview request goes out, so a fast reply is not
        // overwritten by the loading state.
        setDisplayMode(ScreenDisplayMode.LOAD_PREVIEW);
        getSubscription().requestPreview();
    }

    public static void applyDisplayMode(BaseCloseCurrencyBottomSheetFragment fragment, ScreenDisplayMode mode) {
        fragment.setDisplayMode(mode);
    }

    /**
     * The mode is stored in the subscription first, so showPreview can read it back later. All
     * loading modes, NULL and PLACE_ORDER show only the spinner. All three containers must already
     * be bound.
     */
    public final void setDisplayMode(ScreenDisplayMode mode) {
        getSubscription().setMode(mode);
        switch (mode) {
            case LOAD_BASE_CURRENCY:
            case LOAD_PREVIEW:
            case NULL:
            case PLACE_ORDER:
                m_submitView.setVisibility(View.GONE);
                m_warningView.setVisibility(View.GONE);
                m_loadingView.setVisibility(View.VISIBLE);
                break;
            case SHOW_PREVIEW:
                m_warningView.setVisibility(View.GONE);
                m_loadingView.setVisibility(View.GONE);
                m_submitView.setVisibility(View.VISIBLE);
                break;
            case SHOW_WARNING:
                m_loadingView.setVisibility(View.GONE);
                m_submitView.setVisibility(View.GONE);
                // The subclass hook runs before the warning container becomes visible, so it can
                // fill the warning content first.
                showWarningState();
                m_warningView.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setRequest(FxConversionFragment request) {
        m_request = request;
    }

    /**
     * Switches the bottom sheet to the warning state on the UI thread.
     */
    public void showWarning() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // Routed through the handler so a caller on another thread never touches the views
                // directly.
                applyDisplayMode(BaseCloseCurrencyBottomSheetFragment.this, ScreenDisplayMode.SHOW_WARNING);
            }
        });
    }

    /**
     * If the preview is valid and no order is being placed - display mode switches to the preview.
     * Otherwise the current display mode is re-applied; with validatePreview set, an invalid
     * preview shows an error toast and closes the sheet.
     * This method can be called from a non-UI thread.
     *
     * @param currencyPreview parsed currency preview alert message
     */
    public void showPreview(final CurrencyPreview currencyPreview, final boolean validatePreview) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // The posted task may run after the fragment is detached; it then does nothing.
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                // A null preview is not treated as a failure here; it falls through and only
                // reapplies the current mode.
                if (validatePreview && currencyPreview != null && !currencyPreview.isValid()) {
                    Toast.makeText(getContext(), R.string.CLOSE_CASH_PREVIEW_FAIL, Toast.LENGTH_LONG).show();
                    dismissAllowingStateLoss();
                    return;
                }

                ScreenDisplayMode mode = getSubscription().getMode();

                // keep the current mode while an order is being placed or the preview is not valid
                if (currencyPreview == null || !currencyPreview.isValid() || ScreenDisplayMode.PLACE_ORDER.equals(mode)) {
                    applyDisplayMode(BaseCloseCurrencyBottomSheetFragment.this, mode);
                } else {
                    applyDisplayMode(BaseCloseCurrencyBottomSheetFragment.this, ScreenDisplayMode.SHOW_PREVIEW);

                    // Rows are rebuilt on every valid preview, so the old ones are removed first
                    // to avoid duplicates.
                    m_rowsContainer.removeAllViews();
                    LayoutInflater inflater = getLayoutInflater();
                    for (CurrencyPreview.ConversionLeg leg : currencyPreview.getLegs()) {
                        View row = inflater.inflate(getRowLayoutId(), m_rowsContainer, false);

                        TextView currencyFrom = row.findViewById(R.id.currency_from);
                        currencyFrom.setText(leg.getCurrencyFrom());

                        TextView amountFrom = row.findViewById(R.id.amount_from);
                        amountFrom.setText(leg.getAmountFrom());

                        ImageView flagFrom = row.findViewById(R.id.flag_from);
                        // Flags load asynchronously, keyed by the image view's hash code, and the
                        // callback sets the bitmap when it arrives.
                        FlagImageLoader.instance().loadImageBySize(leg.getFlagFrom(), flagFrom.hashCode(), bitmap -> flagFrom.setImageBitmap(bitmap));

                        TextView currencyTo = row.findViewById(R.id.currency_to);
                        currencyTo.setText(leg.getCurrencyTo());

                        TextView amountTo = row.findViewById(R.id.amount_to);
                        amountTo.setText(leg.getAmountTo());

                        ImageView flagTo = row.findViewById(R.id.flag_to);
                        FlagImageLoader.instance().loadImageBySize(leg.getFlagTo(), flagTo.hashCode(), bitmap -> flagTo.setImageBitmap(bitmap));

                        // In right-to-left layouts the anchor view's rotation is reset to 0.
                        if (BaseUIUtil.isRtlLayout()) {
                            row.findViewById(R.id.anchor).setRotation(0);
                        }

                        m_rowsContainer.addView(row);
                    }

                    // The preview carries the order type as a display name; it is converted to a
                    // token to show its label.
                    OrderTypeToken orderType = OrderTypeToken.fromDisplayName(currencyPreview.getOrderType());
                    m_orderTypeView.setText(orderType.getLabel());

                    m_routingView.setText(currencyPreview.getRouting());

                    // CurrencyPreview builds these pairs from currency then value; the second
                    // element fills the main view and the first the secondary view, each wrapped
                    // for bidirectional text.
                    m_commissionView.setText(BaseUIUtil.wrapWithBidi(currencyPreview.getCommission().getSecond()));
                    m_commissionSecondView.setText(BaseUIUtil.wrapWithBidi(currencyPreview.getCommission().getFirst()));

                    m_totalView.setText(BaseUIUtil.wrapWithBidi(currencyPreview.getTotal().getSecond()));
                    m_totalSecondView.setText(BaseUIUtil.wrapWithBidi(currencyPreview.getTotal().getFirst()));
                }
            }
        });
    }

    /**
     * The current value lives in the subscription, not in the fragment, so an adopted request
     * brings its mode with it.
     */
    public enum ScreenDisplayMode {
        NULL, // initial state, spinner, no preview
        LOAD_BASE_CURRENCY, // load base currency, spinner, no preview
        SHOW_WARNING, // show warning, no spinner no preview
        LOAD_PREVIEW, // load preview, spinner, no preview
        SHOW_PREVIEW, // preview of actions
        PLACE_ORDER; // placing order, spinner, no preview

        /**
         * Treats a missing mode the same as the initial NULL state.
         */
        public static boolean isNull(ScreenDisplayMode mode) {
            return mode == null || mode == NULL;
        }
    }

}
