/*
 * Drives a currency conversion screen: two spinners pick the from and to currencies, two amount
 * editors keep each other in step through the active pair, and a slider sends the conversion
 * order. Screen state lives in the ConverterSubscription2 from getSubscription(). The subscription
 * reports loaded instrument lists, balance failures and chart pair changes through listener
 * objects this fragment exposes, and those callbacks post to the UI thread before touching views.
 * Most user actions end in the same chain of update methods (impact table, amount adapters,
 * slider, rate text, alert, chart subscription), which reread the subscription and redraw. Those
 * update methods read view fields that createContentView assigns.
 */
package atws.activity.converter;

import account.Account;

import app.currency.AmountStepAdapter;
import app.currency.ConverterChartFragmentSubscription;
import app.currency.ConverterImpactView;
import app.currency.CurrencyAdapter;
import app.logging.StringUtils;
import app.nav.AppFacade;
import app.orders.entry.CalendarOrderEntry;

import currency.BaseCurrencyProvider;
import currency.Currency2;
import currency.CurrencyPair;
import currency.ExchangeRateCalculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.OrderEntryFlags;
import atws.shared.activity.orders.OrderParamItem;
import atws.shared.app.BaseClient;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.component.ChevronToggleDrawable;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.TwsSlider;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import control.Control;
import control.LinksCache;

import order.state.OrderPreviewSession;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import resources.StringResources;

import utils.CommonUtils2;
import utils.NumberUtils;
import utils.PrivacyModeSnackbar;

public class ConverterFragment
        extends BaseFragment<ConverterSubscription2>
        implements OrderEntryFlags, ConfigMenuSupport {
    /**
     * Shown in a balance view instead of the number when the entered amount equals the whole
     * balance, as decided by isBalanceMatch.
     */
    public static final String entireBalanceLabel = StringResources.getString(R.string.ENTIRE_BALANCE);
    /**
     * Format handed to setFormattedNumber; the formatted balance replaces %s after the localized
     * balance prefix.
     */
    public static final String balanceFormat = StringResources.getString(R.string.BALANCE) + ": %s";

    // From amount/selector row
    private Spinner fromCurrencySpinner;
    private CurrencyAmountEditor fromAmountEditor;
    private FormattedTextView fromBalanceText;
    /**
     * Adapter last built for the from editor, kept so updateBalanceView can set its limit to the
     * from currency's balance; updateAmountAdapters replaces it whenever a from currency is set.
     */
    private AmountStepAdapter fromRateAdapter;

    // To amount/selector row
    private Spinner toCurrencySpinner;
    private CurrencyAmountEditor toAmountEditor;
    private FormattedTextView toBalanceText;

    // Exchange rate info
    private TextView currencyRateText;
    /**
     * Chevron icon on the impact button; updateImpactIcon marks it expanded while the impact table
     * is showing.
     */
    private ChevronToggleDrawable impactDrawable;

    // Alert banner
    private View converterAlert;
    private View messagePart2;
    private TextView showMoreButton;

    // Sliders and buttons
    private TwsSlider transmitSlider;
    private FloatingActionButton requestImpactButton;

    // Impact table
    private ConverterImpactView impactTable;
    private ConverterChartFragment chartFragment;

    // Cached views needed for multiple-method access
    private View fromSelect;
    private View toSelect;
    private View placeHolder;
    private View placeHolder2;
    private View topView;
    /**
     * Largest root height seen by the global layout listener, null until the first layout; a
     * current height well below it is read as the soft keyboard being open.
     */
    private Integer viewHeight;
    /**
     * Set while the keyboard is judged open with a focused view, so the next layout with the
     * keyboard gone refreshes the chart series once and then clears the flag.
     */
    private boolean keyboardWasShown;

    // Commission costs/rates display
    private List commissionRates;
    private View commissionRatesButton;

    // Manual order time entry
    private CalendarOrderEntry manualOrderTime;
    private View orderTimeRow;

    // Adapters
    private CurrencyAdapter fromCurrencyAdapter;
    private CurrencyAdapter toCurrencyAdapter;

    // FX currency from arguments (deferred until instruments are loaded)
    private String pendingFxCurrency;

    /**
     * Bundle key under which a not yet applied FX currency survives recreation; createContentView
     * reads it from the arguments on a fresh start and from the saved state otherwise.
     */
    private static final String KEY_FX_CURRENCY = "atws.converter.fx_currency";

    // --- Spinner selection listener ---
    private final AdapterView.OnItemSelectedListener currencySelectionListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    // Skip when the position matches the one last stored in the spinner's tag
                    // (e.g. set by a programmatic setSelection()).
                    Object lastObj = parent.getTag();
                    if (lastObj instanceof Integer && ((Integer) lastObj) == position) {
                        return;
                    }
                    parent.setTag(position);

                    hideKeyboard();
                    // One listener serves both spinners, and the parent decides which side of the
                    // subscription changes. The select overlay stays visible only at position 0,
                    // which is also the position bindSpinner uses when nothing is selected.
                    if (parent.equals(getFromCurrencySpinner())) {
                        Object tmp = getFromCurrencyAdapter().getItem(position);
                        Currency2 from = tmp != null? (Currency2) tmp : null;
                        getSubscription().setFromInstrument(from);
                        BaseUIUtil.setVisibleOrGone(getFromSelect(), position == 0);
                    } else if (parent.equals(getToCurrencySpinner())) {
                        Object tmp = getToCurrencyAdapter().getItem(position);
                        Currency2 to = tmp != null? (Currency2)tmp : null;
                        getSubscription().setToInstrument(to);
                        BaseUIUtil.setVisibleOrGone(getToSelect(), position == 0);
                    }
                    // Hide the stepper side whose currency isn't selected yet
                    BaseUIUtil.setVisibleOrInvisible(getFromAmountEditor(), getSubscription().getActiveFromInstrument() != null);
                    if (getSubscription().getActiveFromInstrument() == null) {
                        getFromBalanceText().setVisibility(View.GONE);
                    }
                    BaseUIUtil.setVisibleOrInvisible(getToAmountEditor(), getSubscription().getActiveToInstrument() != null);
                    if (getSubscription().getActiveToInstrument() == null) {
                        getToBalanceText().setVisibility(View.GONE);
                    }
                    // Every dependent view is rebuilt from the subscription: updateImpactTable
                    // drops a preview made for other instruments, and updateOrderSubmit moves the
                    // chart subscription to the new pair or drops it.
                    updateImpactTable();
                    updateAmountAdapters();
                    updateSliderEnabled();
                    updateRateText();
                    updateConverterAlert();
                    updateOrderSubmit();
                }

                @Override
                public void onNothingSelected(AdapterView parent) {}
            };

    // --- Amount change listener (drives cross-field recalculation) ---
    private final TwsSpinnerEditor.OnItemSelectedListener amountChangeListener =
            new TwsSpinnerEditor.OnItemSelectedListener() {
                @Override
                public void onItemSelected(TwsSpinnerEditor parentView, int position) {
                    // Currencies and pair are read before the new amount is stored; the opposite
                    // editor is recomputed only when both currencies and the pair are known,
                    // otherwise just the edited side is stored.
                    Currency2 fromCurr = getSubscription().getActiveFromInstrument();
                    Currency2 toCurr = getSubscription().getActiveToInstrument();
                    CurrencyPair pair = getSubscription().getActivePair();
                    Double newVal = (Double) parentView.getSelection();
                    if (parentView.equals(getFromAmountEditor())) {
                        getSubscription().setFromAmount(newVal);
                        if (fromCurr != null && toCurr != null && pair != null) {
                            // The other editor's listener is detached around setSelection so the
                            // computed value does not fire this listener again and convert back.
                            // Example: if pair.convert returns 110.0 for 100 from units, the to
                            // editor receives the text "110.0".
                            getToAmountEditor().setOnItemSelectedListener(null);
                            getToAmountEditor().setSelection(Double.toString(pair.convert(newVal.doubleValue(), fromCurr)));
                            getToAmountEditor().setOnItemSelectedListener(this);
                        }
                    } else if (parentView.equals(getToAmountEditor())) {
                        getSubscription().setToAmount(newVal);
                        if (fromCurr != null && toCurr != null && pair != null) {
                            getFromAmountEditor().setOnItemSelectedListener(null);
                            // Mirror of the from branch: the to amount is converted with the to
                            // currency as source and written into the from editor.
                            getFromAmountEditor().setSelection(Double.toString(pair.convert(newVal.doubleValue(), toCurr)));
                            getFromAmountEditor().setOnItemSelectedListener(this);
                        }
                    }
                    updateImpactTable();
                    // Balance labels are refreshed because the new amount may now equal, or stop
                    // equalling, the whole balance.
                    updateBalanceViews();
                    updateConverterAlert();
                    hideKeyboard();
                }
            };

    // --- Subscription listeners ---
    private final ConverterSubscription.CompletionCallback toDataListener = new ConverterSubscription.CompletionCallback() {
        @Override
        public void onComplete() {
            postToUi(new Runnable() {
                @Override
                public void run() {
                    // Completion is reported through a callback, so binding is posted to the UI
                    // thread. The from list is passed as akFlipStore, so a pending FX currency
                    // that the from list also holds is left for the from side.
                    bindSpinner(getToCurrencySpinner(), getToCurrencyAdapter(),
                            getSubscription().copyToPositiveInstruments(),
                            getSubscription().copyFromPositiveInstruments(),
                            getToSelect(), getToAmountEditor(), false);
                }
            });
        }
    };

    private final ConverterSubscription.CompletionCallback fromDataListener = new ConverterSubscription.CompletionCallback() {
        @Override
        public void onComplete() {
            postToUi(new Runnable() {
                @Override
                public void run() {
                    // The from side passes defaultOnEmpty true, so a pending FX currency is
                    // applied here whenever the from list contains it.
                    bindSpinner(getFromCurrencySpinner(), getFromCurrencyAdapter(),
                            getSubscription().copyFromPositiveInstruments(),
                            getSubscription().copyToPositiveInstruments(),
                            getFromSelect(), getFromAmountEditor(), true);
                }
            });
        }
    };

    private final ConverterSubscription.FailureCallback balanceListener = new ConverterSubscription.FailureCallback() {
        @Override
        public void onFailure() {
            postToUi(new Runnable() {
                @Override
                public void run() {
                    // A balance failure leaves the instrument lists as they are and only
                    // recomputes impact, amounts, slider and rate text from what the subscription
                    // now holds.
                    updateImpactTable();
                    updateAmountAdapters();
                    updateSliderEnabled();
                    updateRateText();
                }
            });
        }
    };

    private ConverterSubscription2.ChartListener chartUpdateListener = new ConverterSubscription2.ChartListener() {
        @Override
        public void onPairSelected(CurrencyPair pair) {
            // Starts the chart for the chosen pair only once a chart child has been attached
            // through onAttachFragment.
            if (getChartFragment() != null) getChartFragment().startChart(pair);
        }
    };


    // --- Lifecycle ---

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subscription must exist before the adapters are filled from it below.
        ensureSubscription();
        String initialFxCurrency = null;
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.converter, container, false);

        // A fresh start takes the FX currency from the fragment arguments; after recreation it
        // comes from the saved state, which holds it only while it was still unapplied.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            initialFxCurrency = args.getString(KEY_FX_CURRENCY);
        } else {
            initialFxCurrency = savedInstanceState.getString(KEY_FX_CURRENCY);
        }

        impactDrawable = new ChevronToggleDrawable();

        currencyRateText = (TextView)root.findViewById(R.id.currency_rate);

        // From side views
        fromAmountEditor = (CurrencyAmountEditor)root.findViewById(R.id.from_amount_spinner);
        fromCurrencySpinner = (Spinner)root.findViewById(R.id.from_currency_spinner);
        fromBalanceText = (FormattedTextView)root.findViewById(R.id.from_balance);
        fromSelect = root.findViewById(R.id.from_select);

        // To side views
        toAmountEditor = (CurrencyAmountEditor)root.findViewById(R.id.to_amount_spinner);
        toCurrencySpinner = (Spinner)root.findViewById(R.id.to_currency_spinner);
        toBalanceText = (FormattedTextView)root.findViewById(R.id.to_balance);
        toSelect = root.findViewById(R.id.to_select);

        // Impact table
        impactTable = new ConverterImpactView(root.findViewById(R.id.impact_table));

        onViewVisibility(root, false);

        // Adapters are filled at once with the instruments already known; bindSpinner refills them
        // when the subscription reports new lists.
        fromCurrencyAdapter = new CurrencyAdapter(getContext());
        toCurrencyAdapter = new CurrencyAdapter(getContext());

        // Wire adapters to spinners.
        fromCurrencySpinner.setAdapter(fromCurrencyAdapter);
        toCurrencySpinner.setAdapter(toCurrencyAdapter);

        // Populate adapters with the instruments known so far.
        fromCurrencyAdapter.setItems(getSubscription().copyFromPositiveInstruments());
        toCurrencyAdapter.setItems(getSubscription().copyToPositiveInstruments());

        // Remember the FX currency from the arguments or the saved state.
        if (initialFxCurrency != null) {
            pendingFxCurrency = initialFxCurrency;
        }

        // The select overlays forward taps to their spinner so the currency dropdown opens.
        fromSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { getFromCurrencySpinner().performClick(); }
        });
        toSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { getToCurrencySpinner().performClick(); }
        });

        // Alert banner
        converterAlert = root.findViewById(R.id.converter_alert);
        messagePart2 = root.findViewById(R.id.message_part_2);
        showMoreButton = (TextView)root.findViewById(R.id.show_more_btn);
        Button dontShowButton = (Button)root.findViewById(R.id.dont_show_again);
        Button dismissButton = (Button)root.findViewById(R.id.dismiss);

        // Toggles the second part of the alert text and records the choice in the AlertState,
        // which updateConverterAlert reads back on redraw. Nothing happens when prepareAlert
        // returns null.
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConverterSubscription.AlertState state = getSubscription().prepareAlert();
                if (state != null) {
                    if (getMessagePart2().getVisibility() == View.VISIBLE) {
                        getMessagePart2().setVisibility(View.GONE);
                        getShowMoreButton().setText(R.string.SHOW_MORE);
                        state.setExpanded(false);
                    } else {
                        getMessagePart2().setVisibility(View.VISIBLE);
                        getShowMoreButton().setText(R.string.SHOW_LESS);
                        state.setExpanded(true);
                    }
                }
            }
        });

        // Persists the opt-out under the "converter_alert" key, unlike the dismiss button below,
        // which only marks the current AlertState as dismissed.
        dontShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppFacade.getPersistentStore().disableAlert("converter_alert");
                getConverterAlert().setVisibility(View.GONE);
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConverterSubscription.AlertState state = getSubscription().prepareAlert();
                if (state != null) {
                    state.setDismissed(true);
                    getConverterAlert().setVisibility(View.GONE);
                }
            }
        });

        // Impact FAB, slider
        requestImpactButton = (FloatingActionButton)root.findViewById(R.id.request_impact);
        // The button toggles: with a preview showing it clears the impact; otherwise it copies the
        // manual order time, or null without an entry, into the subscription's order id and then
        // asks for a preview.
        requestImpactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getImpactTable().isShowing()) {
                    hideKeyboard();
                    getSubscription().clearImpact();
                } else {
                    getSubscription().setOrderId(getManualOrderTime() == null ? null : getManualOrderTime().getSelectedTime());
                    requestImpactAndRefresh();
                }
            }
        });

        transmitSlider = (TwsSlider)root.findViewById(R.id.SliderTransmit);
        transmitSlider.setOnSubmitListener(new TwsSlider.SubmitListener() {
            @Override
            public void onSliderTapped(View v) { submit(true); }  // accessibility mode
            @Override
            public void onSliderCompleted(View v) { submit(false); } // standard mode
            public final void submit(boolean accessibility) {
                // Nothing happens while disconnected; a restricted selected account gets dialog 91
                // instead of the order flow, and otherwise sendOrderRequest goes through the
                // read-only/read-write switch.
                if (Control.getInstance().isConnected()) {
                    Account outAccount = Control.getInstance().getSelectedAccount();
                    if (outAccount != null && outAccount.isRestricted()) {
                        ConverterFragment.this.showDialogById(91);
                        return;
                    }
                    ConverterFragment.this.sendOrderRequest(accessibility);
                }
            }
        });

        // The slider's completed state comes from ConfigStorage rather than starting reset.
        boolean completed = ConfigStorage.instance.isSliderCompleted();
        transmitSlider.setCompleted(completed);

        View orderEditLogic = root.findViewById(R.id.order_edit_buttons);
        placeHolder = root.findViewById(R.id.placeHolder);
        placeHolder2 = root.findViewById(R.id.placeHolder2);
        // Keeps both placeholders as tall as the button panel's height minus the slider's
        // getTop(). Example: a panel 300 px tall with the slider's top at 100 px gives
        // placeholders of 200 px. Heights are written only when they differ, so requestLayout does
        // not run on each layout pass; placeHolder2 may be absent.
        orderEditLogic.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newHeight = bottom - top - getTransmitSlider().getTop();
                if (getPlaceHolder().getLayoutParams().height != newHeight) {
                    getPlaceHolder().getLayoutParams().height = newHeight;
                    getPlaceHolder().requestLayout();
                }
                if (getPlaceHolder2() != null && getPlaceHolder2().getLayoutParams().height != newHeight) {
                    getPlaceHolder2().getLayoutParams().height = newHeight;
                    getPlaceHolder2().requestLayout();
                }
            }
        });

        updateSliderEnabled();
        updateImpactTable();
        // Both amount editors start invisible; bindSpinner and the selection listener show each
        // one once its currency is chosen.
        BaseUIUtil.setVisibleOrInvisible(fromAmountEditor, false);
        BaseUIUtil.setVisibleOrInvisible(toAmountEditor, false);

        // A root that shrinks below the tallest seen height divided by 1.15 counts as the keyboard
        // being open. Example: with 2000 px as the tallest height, a root of 1800 px passes (2000
        // <= 2070) and the slider and impact button show; at 1600 px the check fails (2000 > 1840)
        // and both are gone.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getViewHeight() == null || getViewHeight().intValue() < root.getHeight()) {
                    setViewHeight(root.getHeight());
                }
                boolean visibility = (getViewHeight().intValue() <= root.getHeight() * 1.15);
                if (visibility) {
                    final boolean showViews = visibility;
                    final boolean keyboardShown = isKeyboardWasShown();
                    // Showing the views is posted, and the chart refresh posted again, so both run
                    // after the current layout pass; the refresh runs only when the keyboard had
                    // been recorded as shown.
                    getTransmitSlider().post(new Runnable() {
                        @Override
                        public void run() {
                            BaseUIUtil.setVisibleOrGone(getTransmitSlider(), showViews);
                            BaseUIUtil.setVisibleOrGone(getRequestImpactButton(), showViews);
                            if (getChartFragment() != null && keyboardShown) {
                                getTransmitSlider().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshChartSeries();
                                    }
                                });
                            }
                        }
                    });
                    setKeyboardWasShown(false);
                } else {
                    BaseUIUtil.setVisibleOrGone(getTransmitSlider(), visibility);
                    BaseUIUtil.setVisibleOrGone(getRequestImpactButton(), visibility);
                    Activity act = getActivity();
                    // The keyboard flag is set only while some view in the activity holds focus.
                    if (act != null && act.getCurrentFocus() != null && !isKeyboardWasShown()) {
                        setKeyboardWasShown(true);
                    }
                }
            }
        });

        topView = root.findViewById(R.id.top);

        // The commission line uses the theme accent color for its label part.
        updateCommissionCosts((TextView)root.findViewById(R.id.commission_costs),
                root.findViewById(R.id.commission_costs_shadow),
                BaseUIUtil.getThemeColorForView(root, R.attr.colorAccent),
                StringResources.getString(R.string.PREVIEW_TO_ESTIMATE));

        commissionRatesButton = root.findViewById(R.id.commission_rates_btn);

        loadCommissionRates();

        // setupOrderTime gets the saved state so a manual order time chosen before recreation is
        // restored.
        setupOrderTime(root, savedInstanceState);

        hideKeyboard();

        return root;
    }

    @Override
    public void clearRootView() {
        // Stops the slider animation before the views are released.
        transmitSlider.cancelAnimation();
        super.clearRootView();
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // Only a currency that bindSpinner has not yet applied is saved, so recreation does not
        // apply it a second time.
        if (pendingFxCurrency != null) {
            outState.putString(KEY_FX_CURRENCY, pendingFxCurrency);
        }
        // Saved as a string under the key that setupOrderTime reads back.
        if (manualOrderTime != null) {
            outState.putString("BUNDLE_MANUAL_ORDER_TIME", manualOrderTime.saveToString());
        }
    }

    @Override
    public boolean isReadOnly() { return true; }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        new PrivacyModeSnackbar().show(this, view.findViewById(R.id.top));
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {}

    /**
     * Forwards account changes to the manual order time entry, which exists only after
     * setupOrderTime has run.
     */
    public void notifyAccountChanged(Account account) {
        if (manualOrderTime != null) {
            manualOrderTime.onAccountChanged(account);
        }
    }

    public ConverterSubscription2.ChartListener getChangeListener() {
        return chartUpdateListener;
    }

    // --- Header menu item callbacks ---

    private static void showFaqHelp() {
        LinksUtils2.openFaqPage("atws_convert_currency", StringResources.getString(R.string.CONVERT_CURRENCY_FAQ_HEADER), false);
    }

    // --- ConfigMenuSupport ---

    @Override
    public List getMenuItems() {
        // A single FAQ action with the help icon; its lambda opens the converter FAQ page.
        List items = new ArrayList();
        items.add(new PageConfigContext(R.string.FAQ, PageConfigContext.PageConfigType.ACTION,
                () -> showFaqHelp(), null, "FAQ", Integer.valueOf(R.drawable.ic_help)));
        return items;
    }

    // --- Public API ---

    /**
     * Clears the impact table and refreshes the impact icon.
     */
    public void refreshAfterReset() {
        // Table and icon are views, so the reset is posted to the UI thread.
        postToUi(new Runnable() {
            @Override
            public void run() {
                getImpactTable().clear();
                updateImpactIcon();
            }
        });
    }

    @Override
    public ConverterSubscription2 createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // The extra args are not used; each key gets a new ConverterSubscription2.
        return new ConverterSubscription2(key);
    }

    public ConverterSubscription.FailureCallback getBalanceListener() {
        return balanceListener;
    }

    public ConverterSubscription.CompletionCallback getFromDataListener() {
        return fromDataListener;
    }

    public ConverterSubscription.CompletionCallback getToDataListener() {
        return toDataListener;
    }

    // --- Private helpers ---

    private void bindSpinner(Spinner spinner, CurrencyAdapter adapter,
                             Collection items, Collection akFlipStore,
                             View emptyView, View selectView,
                             boolean defaultOnEmpty) {
        // Refills one side and picks its selection. The spinner listener is removed while setItems
        // and setSelection run so they are not taken as a user pick, and it is reattached near the
        // end.
        Currency2 selected = null;
        spinner.setOnItemSelectedListener(null);
        adapter.setItems(items);

        // A pending FX currency wins over the subscription's current choice. The from side takes
        // it whenever its list holds it; the to side only if akFlipStore, the other list, lacks
        // it, so a currency in both lists goes to the from side. Once taken it is cleared; if no
        // list holds it yet, selected stays null until a later call.
        if (pendingFxCurrency != null) {
            Currency2 fxMatch = Currency2.find(pendingFxCurrency, items);
            if (fxMatch != null && (defaultOnEmpty || Currency2.find(pendingFxCurrency, akFlipStore) == null)) {
                pendingFxCurrency = null;
                if (defaultOnEmpty) {
                    getSubscription().setFromInstrument(fxMatch);
                } else {
                    getSubscription().setToInstrument(fxMatch);
                }
                selected = fxMatch;
            }
        } else if (defaultOnEmpty) {
            selected = getSubscription().getActiveFromInstrument();
        } else {
            selected = getSubscription().getActiveToInstrument();
        }

        // No selection maps to position 0; the tag stores the same position so the listener
        // ignores the callback this setSelection may trigger.
        final int newPosition = selected != null? adapter.positionOf(selected) : 0;
        spinner.setSelection(newPosition);
        spinner.setTag(newPosition);
        // Overlay and amount editor swap: the overlay is gone exactly when the editor is visible.
        BaseUIUtil.setVisibleOrGone(emptyView, selected == null);
        BaseUIUtil.setVisibleOrInvisible(selectView, selected != null);
        spinner.setOnItemSelectedListener(currencySelectionListener);
        // The rest of the screen is redrawn because the selected instrument may have changed
        // without a user pick.
        updateRateText();
        updateBalanceViews();
        updateAmountAdapters();
        updateConverterAlert();
        updateSliderEnabled();
        updateOrderSubmit();
        updateOrderTimeVisibility();
    }

    private void updateOrderSubmit() {
        if (isDestroyedFlag()) return;

        ConverterSubscription2 sub = getSubscription();
        // Subscribes the chart to the active pair once the subscription reports it ready to
        // convert, and drops the chart subscription otherwise.
        if (sub.isReadyToConvert()) {
            sub.subscribeChart(sub.getActiveFromInstrument(), sub.getActiveToInstrument());
        } else {
            sub.unsubscribeChart();
        }
    }

    public void refreshChartSeries() {
        // Lets the chart recompute its size; the layout listener calls this after the keyboard
        // closes.
        if (chartFragment != null) {
            chartFragment.scheduleSizeUpdate();
        }
    }

    private boolean isBalanceMatch(Currency2 forCurrency, Double currentAmount, boolean forFromSide) {
        // Compares balance and amount by exact double equality. The from side uses the amount as
        // is; the to side negates it, so a to balance of -500.0 matches an entered 500.0. A null
        // amount never matches.
        if (currentAmount == null) return false;
        Double from = forFromSide ? currentAmount : Double.valueOf(currentAmount.doubleValue() * -1.0);
        return forCurrency.getBalance() == from.doubleValue();
    }

    private void updateRateText() {
        if (isDestroyedFlag()) return;

        ConverterSubscription sub = getSubscription();
        Currency2 from = sub.getActiveFromInstrument();
        Currency2 to = sub.getActiveToInstrument();
        CurrencyPair pair = sub.getActivePair();

        // With a full pair the text reads "1 EUR = <rate> USD", one from unit in to units, wrapped
        // for bidirectional display; without one it falls back to the base currency, or to an
        // empty text when there is none.
        if (from != null && to != null && pair != null) {
            double rateVal = ExchangeRateCalculator.INSTANCE.getRate(pair, from);
            String rateStr = "1 " + from.getCode() + " = " + NumberUtils.PRECISE_FORMAT.format(rateVal) + " " + to.getCode();
            CharSequence sb = BaseUIUtil.wrapWithBidi(rateStr);
            currencyRateText.setText(sb);
        } else {
            BaseCurrencyProvider baseCurrencyProvider = BaseCurrencyProvider.instance;
            if (baseCurrencyProvider.hasBaseCurrency()) {
                currencyRateText.setText(StringResources.getString(R.string.BASE_CURRENCY) + " " + baseCurrencyProvider.getBaseCurrency());
            } else {
                currencyRateText.setText("");
            }
        }
    }

    private void updateImpactTable() {
        ConverterSubscription2 sub = getSubscription();
        // The last impact is kept only while the selected instruments match those of the preview;
        // otherwise both the subscription's impact and the table are cleared. The button icon is
        // refreshed either way.
        if (!sub.isSameInstrumentsAsPreview()) {
            sub.clearImpact();
            impactTable.clear();
        } else {
            impactTable.show(sub.getLastImpact());
        }
        updateImpactIcon();
    }

    @Override
    public boolean hasPendingChanges() {
        // True when the selected account needs an order time; updateOrderTimeVisibility also uses
        // it to put the subscription into modify-order mode and show the order time row.
        return Account.needsOrderTime(Control.getInstance().getSelectedAccount());
    }

    private void updateOrderTimeVisibility() {
        boolean hasPendingChanges = hasPendingChanges();
        getSubscription().setModifyOrder(hasPendingChanges);
        BaseUIUtil.setVisibleOrGone(orderTimeRow, hasPendingChanges);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        CommonUtils2.logInfo("ConverterFragment.onAttachFragment() childFragment=" + childFragment);

        // One chart subscription is shared between parent and child: the first attach creates it
        // through the child and stores it, and a later attach, as after recreation, hands the
        // stored one to the new child.
        if (childFragment instanceof ConverterChartFragment) {
            chartFragment = (ConverterChartFragment)childFragment;
            ConverterSubscription2 sub = getSubscription();
            ConverterChartFragmentSubscription chartSub = sub.getChartRequest();
            if (chartSub == null) {
                sub.setChartRequest(chartFragment.ensureSubscription());
            } else {
                chartFragment.setSubscription(chartSub);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases adapter listeners and the order time entry; each may be null if
        // createContentView never ran.
        if (fromCurrencyAdapter != null) fromCurrencyAdapter.unregisterListener();
        if (toCurrencyAdapter != null) toCurrencyAdapter.unregisterListener();
        if (manualOrderTime != null) manualOrderTime.destroy();
        super.onDestroy();
    }

    public void hideKeyboard() {
        // Focus moves to the top view first so no editor keeps focus once the keyboard is hidden.
        topView.requestFocus();
        FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity != null) {
            BaseUIUtil.hideSoftKeyboard(fragmentActivity);
        }
    }

    public void restartChartView() {
        // Resets the slider and re-evaluates the impact button on the UI thread; handleRoRwSwitch
        // calls it when switching is refused.
        postToUi(new Runnable() {
            @Override
            public void run() {
                getTransmitSlider().resetState();
                updateRequestButton();
            }
        });
    }

    private void updateRequestButton() {
        // Disabled while a transmission is in progress, so no preview is requested during an
        // order.
        requestImpactButton.setEnabled(getSubscription().isReadyToConvert() && !getSubscription().isTransmitting());
    }

    private void updateImpactIcon() {
        impactDrawable.setExpanded(impactTable.isShowing());
        requestImpactButton.setImageDrawable(impactDrawable);
        requestImpactButton.invalidate();
    }

    private void updateSliderEnabled() {
        if (isDestroyedFlag()) return;

        // The slider uses the same readiness check as the impact button, which additionally checks
        // the transmitting flag.
        transmitSlider.setEnabled(getSubscription().isReadyToConvert());
        updateRequestButton();
    }

    private void setupOrderTime(View ro, Bundle savedInstanceState) {
        // Builds the manual order time row; a non-empty saved string is restored, otherwise the
        // entry is initialized for the selected account.
        orderTimeRow = ro.findViewById(R.id.cap_order_time);
        TextView label = (TextView)orderTimeRow.findViewById(R.id.cap_row_label);
        label.setText(R.string.MANUAL_ORDER_TIME);
        manualOrderTime = new CalendarOrderEntry(this, getActivity(), orderTimeRow, OrderParamItem.OrderParamListener.NO_OP);
        String s = savedInstanceState == null ? null : savedInstanceState.getString("BUNDLE_MANUAL_ORDER_TIME");
        if (StringUtils.isNotEmpty(s)) {
            manualOrderTime.restoreFromString(s);
        } else {
            manualOrderTime.initForAccount(Control.getInstance().getSelectedAccount());
        }
    }

    public void applyImpactResult(final OrderPreviewSession.ImpactPreviewResponse response) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                // Shows a preview response on the UI thread and updates the chevron to match.
                getImpactTable().show(response);
                updateImpactIcon();
            }
        });
    }

    public void sendOrderRequest(final boolean isAccessibilityDialog) {
        // The keyboard is hidden at once; the switch check is deferred to the UI thread.
        hideKeyboard();
        postToUi(new Runnable() {
            @Override
            public void run() {
                handleRoRwSwitch(isAccessibilityDialog);
            }
        });
    }

    @Override
    public RoRwSwitchLogic createSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public String getLogTag() { return "ConverterFragment.RoRwSwitchLogic"; }

            @Override
            public boolean launchRequestedActivity(final Activity appActivity, final Intent switchIntent) {
                // The base logic gets the first chance; when it does not handle the intent, the
                // ACCESSIBILITY extra put by handleRoRwSwitch chooses between dialog 11 and
                // transmitting at once. Either way the intent counts as handled.
                if (super.launchRequestedActivity(appActivity, switchIntent)) return true;

                final boolean accessibilityMode = switchIntent.getBooleanExtra("ACCESSIBILITY", false);
                if (accessibilityMode) {
                    ConverterFragment.this.showDialogById(11);
                } else {
                    // The order id is set from the manual order time before transmitOrder, as the
                    // impact button does; updateRequestButton then reflects the transmitting
                    // state.
                    ConverterFragment.this.getSubscription().setOrderId(getManualOrderTime() == null ? null : getManualOrderTime().getSelectedTime());
                    ConverterFragment.this.getSubscription().transmitOrder();
                    updateRequestButton();
                }
                return true;
            }
        };
    }

    @Override
    public String getSubscriptionName() { return "ConverterFragment"; }

    private void handleRoRwSwitch(boolean isAccessibilityDialog) {
        // With switching allowed the request goes through the table with the accessibility flag in
        // a bundle; otherwise dialog 94 is shown and the slider is reset so the user can slide
        // again.
        if (!BaseClient.getInstance().isSwitchDisabled()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("ACCESSIBILITY", isAccessibilityDialog);
            getTable().requestSwitch(bundle);
            return;
        }
        showDialogById(94);
        restartChartView();
    }

    private void updateConverterAlert() {
        if (isDestroyedFlag()) return;

        // With no AlertState the banner is hidden; otherwise its dismissed and expanded flags
        // drive the banner, the second message part and the button text.
        ConverterSubscription.AlertState state = getSubscription().getAlertState();
        if (state != null) {
            BaseUIUtil.setVisibleOrGone(converterAlert, !state.isDismissed());
            BaseUIUtil.setVisibleOrGone(messagePart2, state.isExpanded());
            showMoreButton.setText(state.isExpanded() ? R.string.SHOW_LESS : R.string.SHOW_MORE);
        } else {
            converterAlert.setVisibility(View.GONE);
        }
    }

    private void updateAmountAdapters() {
        // Each editor gets a new step adapter whose maximum comes from the currency's amount
        // rules. The shown value is the stored amount, or, when missing, the other side's amount
        // converted through the pair. Listeners are detached while the value is set so no
        // recalculation fires.
        if (getContext() == null) return;

        ConverterSubscription sub = getSubscription();
        Currency2 fromCurr = sub.getActiveFromInstrument();
        Currency2 toCurr = sub.getActiveToInstrument();
        Double fromVal = sub.getFromAmount();
        Double toVal = sub.getToAmount();
        CurrencyPair pair = sub.getActivePair();

        if (toCurr != null) {
            Integer decimalsTo = toCurr.getAmountRules().getMaxAmount();
            // A maximum rule that is null or not positive falls back to 1000.0; for example 0
            // gives 1000.0 and 50000 gives 50000.0.
            double maxAmountTo = decimalsTo != null && decimalsTo > 0 ? decimalsTo : 1000.0d;
            toAmountEditor.setAdapter(new AmountStepAdapter(getContext(), maxAmountTo, null, null));
            toAmountEditor.setOnItemSelectedListener(null);
            Double existingTo = toVal != null ? toVal : (fromCurr != null && pair != null && fromVal != null ? pair.convert(fromVal.doubleValue(), fromCurr) : null);
            toAmountEditor.setSelection(existingTo != null ? existingTo.toString() : null);
            toAmountEditor.setOnItemSelectedListener(amountChangeListener);
        }

        if (fromCurr != null) {
            Integer decimalsFrom = fromCurr.getAmountRules().getMaxAmount();
            double maxAmountFrom = decimalsFrom != null && decimalsFrom > 0 ? decimalsFrom : 1000.0d;
            // Only the from adapter receives the currency's balance as its last argument; the
            // adapter is also kept in fromRateAdapter.
            AmountStepAdapter fromAdapter = new AmountStepAdapter(getContext(), maxAmountFrom, null, fromCurr.getBalance());
            fromRateAdapter = fromAdapter;
            fromAmountEditor.setAdapter(fromAdapter);
            fromAmountEditor.setOnItemSelectedListener(null);
            Double existingFrom = fromVal != null ? fromVal : (toCurr != null && pair != null && toVal != null ? pair.convert(toVal.doubleValue(), toCurr) : null);
            fromAmountEditor.setSelection(existingFrom != null ? existingFrom.toString() : null);
            fromAmountEditor.setOnItemSelectedListener(amountChangeListener);
        }

        updateBalanceViews();
    }

    private void updateBalanceViews() {
        if (isDestroyedFlag()) return;

        ConverterSubscription sub = getSubscription();
        updateBalanceView(fromAmountEditor, fromBalanceText, sub.getActiveFromInstrument(), true);
        updateBalanceView(toAmountEditor, toBalanceText, sub.getActiveToInstrument(), false);
    }

    private void updateBalanceView(CurrencyAmountEditor amountEditor, FormattedTextView balanceView,
                                   Currency2 forCurrency, boolean forFromSide) {
        // The editor learns the currency first; the balance line is shown only when the currency
        // reports a balance, as the whole-balance label or the formatted number.
        amountEditor.setBalanceFromCurrency(forCurrency);
        if (forCurrency != null && forCurrency.hasBalance()) {
            Double currentAmount = (Double)amountEditor.getSelection();
            if (isBalanceMatch(forCurrency, currentAmount, forFromSide)) {
                balanceView.setText(entireBalanceLabel);
            } else {
                balanceView.setFormattedNumber(forCurrency.getBalance(), balanceFormat);
            }
            // The from adapter's limit follows the current balance on every run, not only when the
            // adapter is built.
            if (forFromSide && fromRateAdapter != null) {
                fromRateAdapter.setLimit(forCurrency.getBalance());
            }
            balanceView.setVisibility(View.VISIBLE);
        } else {
            balanceView.setVisibility(View.GONE);
        }
    }

    private void loadCommissionRates() {
        // Requests commission rate links from LinksCache; an error is only logged and the button
        // keeps its layout visibility.
        final LinkType type = LinkType.COMMISSION_RATES;
        LinksCache.getInstance().requestLinks(type, new LinkAvailabilityListener() {
            @Override
            public void onError(String errorMsg) {
                CommonUtils2.logError("Failed to get " + type);
            }

            @Override
            public void onLinksReceived(Map data) {
                // This callback may arrive off the UI thread, so the button is wired via
                // runOnUiThread. It appears only when the rates list is non-null and non-empty; a
                // click opens the first link through SSO.
                setCommissionRates((List) data.get(type.getKey()));
                if (getCommissionRates() != null && !getCommissionRates().isEmpty()) {
                    Activity activity = ConverterFragment.this.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getCommissionRatesButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        BaseClient.getInstance().sendSso(((LinkInfo) getCommissionRates().get(0)).getUrl());
                                    }
                                });
                                getCommissionRatesButton().setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });
    }

    public void requestImpactAndRefresh() {
        // Hides the keyboard first, then asks the subscription for an impact preview on the UI
        // thread.
        hideKeyboard();
        postToUi(new Runnable() {
            @Override
            public void run() {
                getSubscription().requestImpactPreview();
            }
        });
    }

    public void resetConverterState() {
        // Clears impact, selection and alert state in the subscription only; views are redrawn by
        // later callbacks.
        ConverterSubscription2 sub = getSubscription();
        sub.clearImpact();
        sub.resetSelection(true);
        sub.clearAlertState();
    }

    public static void updateCommissionCosts(TextView tv, View shadow, int color, String label) {
        // The label, prefixed with the commission costs text, shows only when the auth store
        // enables commission costs; otherwise the text view and shadow are gone. The shadow may be
        // null.
        if (Control.getInstance().getAuthStore().isCommissionCostsEnabled()) {
            String prefix = StringResources.getString(R.string.COMMISSION_COSTS);
            SpannableString text = new SpannableString(prefix + " " + label);
            // Because the span starts at
            // prefix.length(), the space and the label are colored and the prefix is not.
            text.setSpan(new ForegroundColorSpan(color), prefix.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
            if (shadow != null) shadow.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
            if (shadow != null) shadow.setVisibility(View.GONE);
        }
    }

    /**
     * Package-private accessors used by the anonymous listeners above; they return the fields as
     * createContentView set them, null before it runs.
     */
    CurrencyAmountEditor getFromAmountEditor() {
        return fromAmountEditor;
    }

    FormattedTextView getFromBalanceText() {
        return fromBalanceText;
    }

    CurrencyAdapter getFromCurrencyAdapter() {
        return fromCurrencyAdapter;
    }

    Spinner getFromCurrencySpinner() {
        return fromCurrencySpinner;
    }

    View getFromSelect() {
        return fromSelect;
    }

    ConverterImpactView getImpactTable() {
        return impactTable;
    }

    View getConverterAlert() {
        return converterAlert;
    }

    View getMessagePart2() {
        return messagePart2;
    }

    TextView getShowMoreButton() {
        return showMoreButton;
    }

    FloatingActionButton getRequestImpactButton() {
        return requestImpactButton;
    }

    TwsSlider getTransmitSlider() {
        return transmitSlider;
    }

    ConverterChartFragment getChartFragment() {
        return chartFragment;
    }

    View getPlaceHolder() {
        return placeHolder;
    }

    View getPlaceHolder2() {
        return placeHolder2;
    }

    Integer getViewHeight() {
        return viewHeight;
    }

    void setViewHeight(Integer height) {
        viewHeight = height;
    }

    boolean isKeyboardWasShown() {
        return keyboardWasShown;
    }

    void setKeyboardWasShown(boolean shown) {
        keyboardWasShown = shown;
    }

    List getCommissionRates() {
        return commissionRates;
    }

    void setCommissionRates(List rates) {
        commissionRates = rates;
    }

    View getCommissionRatesButton() {
        return commissionRatesButton;
    }

    CalendarOrderEntry getManualOrderTime() {
        return manualOrderTime;
    }

    CurrencyAdapter getToCurrencyAdapter() {
        return toCurrencyAdapter;
    }

    Spinner getToCurrencySpinner() {
        return toCurrencySpinner;
    }

    CurrencyAmountEditor getToAmountEditor() {
        return toAmountEditor;
    }

    FormattedTextView getToBalanceText() {
        return toBalanceText;
    }

    View getToSelect() {
        return toSelect;
    }
}
