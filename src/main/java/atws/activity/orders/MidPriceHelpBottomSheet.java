/*
 * Shows a bottom-sheet dialog with mid-price help text and, for new orders where the auth store
 * supports presets, editors for a price cap, a signed offset and an offset type. Preset data and
 * the read-only flag come from the OrderEditFragment of the hosting OrderEditActivity. Apply and
 * Save write the chosen PriceRangeKey back to the presets and to that fragment's subscription. Any
 * cancellation of the dialog goes through confirmDiscard, which asks before dropping a changed
 * selection. The selection and whether the discard prompt was open go into the saved state, and
 * restoreState reads them back before the views are filled.
 */
package atws.activity.orders;

import app.logging.StringUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.activity.base.OrderSubscriptionController;
import atws.activity.base.SharedBaseFragment;
import atws.app.R;
import atws.shared.activity.orders.PriceCapGetPresetResponse;
import atws.shared.activity.orders.PriceRangeKey;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.editor.SignedDoubleRangeAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;
import atws.shared.util.ScreenMetrics;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import control.Control;
import control.TradeAction;

import java.util.List;

import links.LinkType;

import resources.StringResources;

import utils.CommonUtils2;
import utils.LabeledValue;

public class MidPriceHelpBottomSheet extends AppCompatDialogFragment {

    /**
     * Saved price-cap key; when set, it takes priority over the preset default in
     * populatePriceCapSpinner.
     */
    public String priceCap = null;

    // Restored offset; in the saved state Double.MAX_VALUE marks an absent value.
    public Double offset = null;
    
    /**
     * Saved offset-type key; when set, it takes priority over presets.getExtraValue() in
     * populateOffsetTypeSpinner.
     */
    public String offsetType = null;

    public View rootView;

    public Spinner priceCapSpinner;

    public Spinner priceCapOffsetTypeSpinner;

    public TwsSpinnerEditor priceCapOffsetEditor;

    public TradeAction orderSide;

    public Button skipButton;

    /**
     * Set only in onDialogShown, so hideSheet and the discard-dialog listeners need the dialog to
     * have been shown first.
     */
    public BottomSheetBehavior bottomSheetBehavior;

    public LinkTextView helpText;
    public View presetContainer;
    public View applyButton;
    public FrameLayout presetContainerOuter;
    public TextView priceCapText;
    /**
     * Replaced in updateViews only by a non-null preset from the subscription, so a missing update
     * keeps the previous value.
     */
    public PriceCapGetPresetResponse presets;
    /**
     * When true, Apply shows a tooltip instead of applying, and the button is drawn at half alpha.
     */
    public boolean readOnly;
    /**
     * Kept so isDialogShowing can report it to the saved state and onDestroy can close it.
     */
    public AlertDialog discardDialog;

    /**
     * Stores the selection in presets, then makes the order fragment apply it through
     * applyOrderStatus. It does nothing when the preset editors were never created.
     */
    public final void applySelectedPreset() {
        if (!hasAllViews()) {
            return;
        }

        PriceRangeKey selectedPriceRange = readSelection();
        presets.setPreset(selectedPriceRange);

        final OrderEditFragment fragment = getOrderEditFragment();
        if (fragment != null) {
            fragment.prepareForPresetChange();
            OrderSubscriptionController sub = fragment.getSubscription();
            sub.applyOrderStatus(selectedPriceRange);
        }
    }

    /**
     * Turns each displayed spinner label into the key the presets report for it. The offset is
     * written with Double.toString (for example 0.05 becomes "0.05") or stays null when the editor
     * has no selection.
     */
    public final PriceRangeKey readSelection() {
        final String priceCapLabel = presets.getPriceCapLabel((String)priceCapSpinner.getSelectedItem());
        final Double priceOffsetSelected = (Double) priceCapOffsetEditor.getSelection();
        String priceCapOffset = priceOffsetSelected != null ? Double.toString(priceOffsetSelected) : null;
        final String offsetModifier = presets.getModifierLabel((String) priceCapOffsetTypeSpinner.getSelectedItem());
        return new PriceRangeKey(priceCapLabel, priceCapOffset, offsetModifier);
    }

    public final boolean isDialogShowing() {
        return discardDialog != null && discardDialog.isShowing();
    }

    /**
     * Used whenever the dialog is cancelled. If the current selection equals the stored preset, or
     * the editors do not exist, the sheet is dismissed at once. Otherwise a Yes/No prompt appears,
     * and Yes dismisses the sheet.
     */
    public final void confirmDiscard() {
        if (hasAllViews() && !readSelection().equals(presets.getPreset())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.ARE_YOU_SURE_TO_DISCARD_CHANGES)
                    .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A hidden sheet has already led to this cancel, so it is collapsed
                            // back into view when the user keeps editing.
                            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    });
            discardDialog = builder.create();
            discardDialog.show();
        } else {
            // Allows state loss so a dismissal that happens after state has been saved does not
            // throw.
            dismissAllowingStateLoss();
        }
    }

    /**
     * The default key is the saved cap or, failing that, presets.getModifierName(). For keys
     * [NONE, MID, LAST] and default "LAST", index 2 is selected. If nothing matches, the index of
     * the "NONE" entry is used, or 0 when there is none. Because the loop does not break, the last
     * match wins.
     */
    public final void populatePriceCapSpinner(Spinner spinner, PriceCapGetPresetResponse presets, String defPriceCap) {
        if (spinner == null || presets == null) return;
        String defModifierName = defPriceCap != null ? defPriceCap : presets.getModifierName();
        final List<LabeledValue> priceCaps = presets.getPriceCapValues();

        final String[] values = new String[priceCaps.size()];
        int defIndex = -1;
        int defIndexNone = 0;
        for (int i = 0; i < priceCaps.size(); i++) {
            values[i] = priceCaps.get(i).getLabel();
            if (StringUtils.areEqual(defModifierName, priceCaps.get(i).getKey())) {
                defIndex = i;
            }

            if ("NONE".equals(priceCaps.get(i).getKey())) {
                defIndexNone = i;
            }
        }
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, values));
        spinner.setSelection(defIndex>-1?defIndex:defIndexNone);
    }

    /**
     * The offset comes first from the saved value, then from parsing presets.getValue(). If the
     * text cannot be parsed, the error is logged and the editor starts at 0.
     */
    public final void populateOffsetEditor(TwsSpinnerEditor offsetEditor, PriceCapGetPresetResponse presets, Double defOffset) {
        if (offsetEditor == null || presets == null) return;
        double value;
        if (defOffset != null) {
            value = defOffset;
        } else {
            try {
                value = Double.parseDouble(presets.getValue());
            } catch (NumberFormatException e) {
                CommonUtils2.logError("Could not parse default price cap offset from presets. Offset value=" + presets.getValue());
                value = 0;
            }
        }

        // Wide signed range for the offset editor, in steps of 0.01 with two decimals.
        final int maxValue = (int) 1.073741823E7;
        offsetEditor.setAdapter(new SignedDoubleRangeAdapter(getActivity(), -maxValue, maxValue - 1, 0.01, 2));
        offsetEditor.setSelection(Double.toString(value));
    }

    /**
     * The default comes from the saved type or presets.getExtraValue(). Without a match, the first
     * item (index 0) is selected. Duplicate keys resolve to the last match.
     */
    public final void populateOffsetTypeSpinner(Spinner spinner, PriceCapGetPresetResponse presets, String defModifierType) {
        if (spinner == null || presets == null) return;
        String defModifierName = defModifierType != null ? defModifierType : presets.getExtraValue();
        final List<LabeledValue> offsetTypes = presets.getModifierValues();

        final String[] values = new String[offsetTypes.size()];
        int defIndex = 0;
        for (int i = 0; i < offsetTypes.size(); i++) {
            values[i] = offsetTypes.get(i).getLabel();
            if (StringUtils.areEqual(defModifierName, offsetTypes.get(i).getKey())) {
                defIndex = i;
            }
        }
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, values));
        spinner.setSelection(defIndex);
    }

    /**
     * Save stores the selection as an order snapshot and closes the sheet. Apply either applies it
     * as order status or, when read-only, anchors an error tooltip to the preset area and leaves
     * the sheet open.
     */
    public final void setupButtons() {
        View saveBtn = rootView.findViewById(R.id.applySaveButton);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelectedPreset();
                dismiss();
            }
        });

        applyButton = rootView.findViewById(R.id.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    TooltipFactory.getInstance().createTooltip(getContext(), TooltipType.PRESET_ERROR_HELP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                            .show(presetContainerOuter, v);
                } else {
                    applySelectedPreset();
                    dismiss();
                }
            }
        });
    }

    /**
     * Spinners and editor exist only when the preset branch of onCreateView ran, so this guards
     * every read of the selection.
     */
    public final boolean hasAllViews() {
        return priceCapSpinner != null && priceCapOffsetEditor != null && priceCapOffsetTypeSpinner != null && presets != null;
    }

    /**
     * Fires when the dialog is first shown. It sets the peek height to five sixths of the screen
     * height in integer arithmetic, so 1920 px gives 1600. If the saved state recorded an open
     * discard prompt that no longer exists after recreation, the sheet is hidden. Hiding makes
     * BottomSheetDialog cancel itself, which routes into confirmDiscard and can bring the prompt
     * back.
     */
    public final void onDialogShown(final boolean m_showDialog, DialogInterface dialog) {
        FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setPeekHeight(ScreenMetrics.getScreenHeight(getContext()) * 5 / 6);
            if (m_showDialog && !isDialogShowing()) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        }
    }

    /**
     * Only opens the help link when an order fragment is found. The LinkHandler then passes the
     * resulting URL to BaseClient.
     */
    public final void onHelpLinkClicked() {
        SharedBaseFragment fragment = getOrderEditFragment();
        if (fragment != null) {
            ((OrderSubscriptionController) fragment.getSubscription()).openLink(LinkType.HELP, LinksUtils.getHelpUrl(), new LinkHandler(this));
        }
    }

    /**
     * Returns null when the host is not an OrderEditActivity. Apply and Save then still update
     * presets but reach no subscription.
     */
    public final OrderEditFragment getOrderEditFragment() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            return (OrderEditFragment) ((OrderEditActivity) activity).getContentFragment();
        } else {
            return null;
        }
    }

    /**
     * Runs at the start of onCreateView. The updateViews call at this point only loads presets and
     * readOnly, because the populate methods return early while the spinners are still null.
     */
    public final void restoreState (Bundle savedInstanceState) {
        // Update values from the order edit fragment
        updateViews();
        if (savedInstanceState != null) {
            priceCap = savedInstanceState.getString("atws.activity.order.midprice.price.cap");
            double offsetTmp = savedInstanceState.getDouble("atws.activity.order.midprice.offset", Double.MAX_VALUE);
            // Converts the sentinel back to null so populateOffsetEditor falls back to the preset
            // value.
            offset = offsetTmp != Double.MAX_VALUE ? (Double) offsetTmp : null;
            offsetType = savedInstanceState.getString("atws.activity.order.midprice.offset.type");
        } else {
            priceCap = null;
            offset = null;
            offsetType = null;
        }
    }

    /**
     * Same path as applySelectedPreset, but it ends in applyOrderSnapshot instead of
     * applyOrderStatus.
     */
    public final void saveSelectedPreset() {
        if (!hasAllViews()) {
            return;
        }

        PriceRangeKey selectedPriceRange = readSelection();
        presets.setPreset(selectedPriceRange);

        final OrderEditFragment fragment = getOrderEditFragment();
        if (fragment != null) {
            fragment.prepareForPresetChange();
            OrderSubscriptionController sub = fragment.getSubscription();
            sub.applyOrderSnapshot(selectedPriceRange);
        }
    }

    /**
     * Pulls the latest preset and read-only flag from the order fragment, shows the preset area
     * only when presets exist, and refills all three editors. Saved values still take priority
     * over preset defaults.
     */
    public final void updateViews() {
        final OrderEditFragment oef = getOrderEditFragment();
        if (oef != null) {
            final PriceCapGetPresetResponse p = oef.getSubscription().getOrderPreset();
            if (p != null) {
                presets = p;
            }
            readOnly = oef.isReadOnly();
        }

        if (presetContainer != null) {
            BaseUIUtil.setVisible(presetContainer, presets != null);
        }
        populatePriceCapSpinner(priceCapSpinner, presets, priceCap);
        populateOffsetTypeSpinner(priceCapOffsetTypeSpinner, presets, offsetType);
        populateOffsetEditor(priceCapOffsetEditor, presets, offset);

        if (applyButton != null && readOnly) {
            applyButton.setAlpha(0.5f);
        }
    }

    /**
     * Does not dismiss directly: the hidden state makes the dialog cancel, and cancel leads to
     * confirmDiscard.
     */
    public final void hideSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // cancel is routed to the discard check, and back press hides the sheet, which in turn
        // cancels it. So an outside touch, back press and Skip all pass through confirmDiscard.
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), getTheme()) {
            @Override
            public void cancel() {
                confirmDiscard();
            }
            @Override
            public void onBackPressed() {
                hideSheet();
            }
        };
        // True only when the previous instance saved state while its discard prompt was open.
        final boolean showDialog = savedInstanceState != null && savedInstanceState.getBoolean("atws.activity.order.midprice.show_dialog");
        dialog.setOnShowListener((di)->onDialogShown(showDialog, di));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoreState(savedInstanceState);

        rootView = inflater.inflate(R.layout.mid_price_help, null);

        // Defaults to false, so without arguments the preset editors are never built.
        boolean isNewOrder = false;
        Bundle data = getArguments();
        if (data != null) {
            char side = data.getChar("atws.act.contractdetails.orderSide");
            orderSide = TradeAction.fromCode(side);
            isNewOrder = data.getBoolean("atws.activity.order.midprice.is.new.order", false);
        }

        helpText = rootView.findViewById(R.id.help_text);
        Spanned text = Html.fromHtml(StringResources.getString(R.string.ZERO_SPREAD_HELP_TEXT_WITH_NO_LINK));
        helpText.removeLinkUnderlines();
        Spanned link = BaseUIUtil.toSpanned(StringResources.getString(R.string.ZERO_SPREAD_HELP_LINK));
        helpText.setText(TextUtils.concat(text, " ", link), TextView.BufferType.SPANNABLE);
        // The help link opens through onHelpLinkClicked rather than as a plain link.
        helpText.setPreClickAction(()->onHelpLinkClicked(), true);

        // Set preset and price modifier controls
        presetContainer = rootView.findViewById(R.id.mid_price_preset_container);
        presetContainerOuter = rootView.findViewById(R.id.mid_price_preset_container_outer);
        // Both conditions are needed. Otherwise the editors stay null, hasAllViews is false, and
        // cancelling simply dismisses.
        if (Control.getInstance().getAuthStore().isPresetsSupported() && isNewOrder) {
            boolean showPreset = presets != null;
            BaseUIUtil.setVisible(presetContainer, showPreset);

            priceCapText = rootView.findViewById(R.id.price_cap_text);
            priceCapText.setText(orderSide.isBuy() ? R.string.SET_THE_PRICE_CAP_TEXT_BUY_2 : R.string.SET_THE_PRICE_CAP_TEXT_SELL_2);

            priceCapSpinner = rootView.findViewById(R.id.priceCapSpinner);
            populatePriceCapSpinner(priceCapSpinner, presets, priceCap);
            // Choosing a cap whose key is "NONE" disables the offset editor and offset-type
            // spinner. Any text selection in the disabled editor is cleared.
            priceCapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (presets != null) {
                        final String presetName = (String) priceCapSpinner.getAdapter().getItem(pos);
                        final String modifierName = presets.getPriceCapLabel(presetName);
                        final boolean isDisabled = StringUtils.areEqual(modifierName, "NONE");
                        priceCapOffsetEditor.setEnabled(!isDisabled);
                        priceCapOffsetTypeSpinner.setEnabled(!isDisabled);

                        if (!priceCapOffsetEditor.isEnabled()) {
                            Selection.removeSelection(priceCapOffsetEditor.getText());
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            TextView offsetText = rootView.findViewById(R.id.offset_text);
            offsetText.setText(orderSide.isBuy() ? R.string.OFFSET_PLUS : R.string.OFFSET_MINUS);
            priceCapOffsetEditor = rootView.findViewById(R.id.priceCapOffsetEditor);
            populateOffsetEditor(priceCapOffsetEditor, presets, offset);

            priceCapOffsetTypeSpinner = rootView.findViewById(R.id.priceCapOffsetTypeSpinner);
            populateOffsetTypeSpinner(priceCapOffsetTypeSpinner, presets, offsetType);
            // Must come before updateViews so applyButton exists when the read-only alpha is
            // applied.
            setupButtons();

            skipButton = rootView.findViewById(R.id.skip_btn);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSheet();
                }
            });

            // Runs after every view exists, so the editors are refilled and the read-only look is
            // applied with the latest preset.
            updateViews();

        } else {
            presetContainer.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the discard prompt so it does not stay open after the fragment is destroyed.
        if (isDialogShowing()) {
            discardDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection is saved as keys, not display labels. A null offset is left out, which
        // makes restoreState read the MAX_VALUE default.
        if (hasAllViews()) {
            outState.putString("atws.activity.order.midprice.price.cap", presets.getPriceCapLabel((String)priceCapSpinner.getSelectedItem()));
            final Double offsetSelected = (Double) priceCapOffsetEditor.getSelection();
            if (offsetSelected != null) {
                outState.putDouble("atws.activity.order.midprice.offset", offsetSelected);
            }
            outState.putString("atws.activity.order.midprice.offset.type", presets.getModifierLabel((String)priceCapOffsetTypeSpinner.getSelectedItem()));
        }
        // Written even without editors, so onCreateDialog can tell the next instance whether the
        // discard prompt was open.
        outState.putBoolean("atws.activity.order.midprice.show_dialog", isDialogShowing());
    }

}
