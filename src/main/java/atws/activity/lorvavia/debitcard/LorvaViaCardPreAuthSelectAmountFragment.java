/*
 * Screen where the user picks a merchant, types a whole-number amount and chooses a currency, then
 * hands all three to a PreAuthListener. The merchant list arrives later through setMerchants.
 * Until it does, the merchant panel shows its first child and submit is disabled. After that, the
 * spinner is bound through MerchantAdapter and a description follows the selection. saveState
 * writes the list and the selected position, onCreateGuarded2 reads them back, and
 * createContentView redraws the panel from whatever list is held.
 */
package atws.activity.lorvavia.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.lorvavia.LorvaViaPresetText;
import atws.shared.ui.AbstractTextWatcher;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.textfield.TextInputLayout;

import contract.Currency;

import java.util.ArrayList;

import resources.StringResources;
import cardmodel.ColorScheme;
import keyapi.callback.RenderedValue;
import utils.CommonUtils2;

public class LorvaViaCardPreAuthSelectAmountFragment extends LorvaViaBaseFragment {

    public ViewSwitcher merchantSwitcher;
    public View descriptionPanel;
    public Spinner merchantSpinner;
    public TextView descriptionTextView;

    public View actionButton;

    public Spinner currencySpinner;
    public TextInputLayout amountHolder;

    /**
     * Currency choices in spinner order; the selected value's toString is what
     * onActionButtonClicked sends as the currency.
     */
    public static final Currency[] CURRENCIES = new Currency[]{
            Currency.USD,
            Currency.EUR,
            Currency.AUD,
            Currency.CAD,
            Currency.CHF,
            Currency.CNH,
            Currency.CZK,
            Currency.DKK,
            Currency.GBP,
            Currency.ILS,
            Currency.INR,
            Currency.JPY,
            Currency.HKD,
            Currency.HUF,
            Currency.MXN,
            Currency.NOK,
            Currency.NZD,
            Currency.RUB,
            Currency.SEK,
            Currency.SGD
    };
    /**
     * List of ColorScheme items; null means not loaded yet, which keeps the panel in its empty
     * state with submit disabled.
     */
    public ArrayList merchants;

    public static LorvaViaCardPreAuthSelectAmountFragment newInstance(String transactionId) {
        LorvaViaCardPreAuthSelectAmountFragment fragment = new LorvaViaCardPreAuthSelectAmountFragment();
        Bundle arguments = new Bundle();
        // The transaction id is stored under "title" and createContentView shows it in the title
        // text view.
        arguments.putString("title", transactionId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getTitleRes() {
        return R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZE;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);
        // On a fresh start no merchant is selected (-1); on restore, the list and position come
        // from the values written in saveState.
        if (savedInstanceState == null) {
            m_selectedMerchantPosition = -1;
        } else {
            merchants = savedInstanceState.getParcelableArrayList(MERCHANTS_FIELD);
            m_selectedMerchantPosition = savedInstanceState.getInt(MERCHANT_POSITION_SELECTED_FIELD);
        }
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.lorvavia_card_preauth_selectamount_fragment, container, false);
        TextView titleTextView = (TextView) content.findViewById(R.id.titleTextView);

        titleTextView.setText(getArguments().getString("title"));

        descriptionPanel = content.findViewById(R.id.descriptionPanel);
        descriptionTextView = (TextView) descriptionPanel.findViewById(R.id.descriptionTextView);
        merchantSwitcher = (ViewSwitcher) content.findViewById(R.id.merchantPanel);
        merchantSpinner = (Spinner) merchantSwitcher.findViewById(R.id.merchantSpinner);

        amountHolder = (TextInputLayout) content.findViewById(R.id.amountHolder);
        // Every edit reruns validateAmount with LorvaViaPresetText.NO_TEXT, so the amount field's
        // validation display is reset as the user types.
        amountHolder.getEditText().addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateAmount(LorvaViaPresetText.NO_TEXT);
            }
        });

        currencySpinner = (Spinner) content.findViewById(R.id.currencySpinner);

        ArrayAdapter<Currency> adapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, CURRENCIES);
        currencySpinner.setAdapter(adapter);

        // Touching either spinner hides the soft keyboard; returning false leaves the event to the
        // spinner so it still opens.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    BaseUIUtil.hideKeyboard(view);
                }
                return false;
            }
        };

        merchantSpinner.setOnTouchListener(onTouchListener);
        currencySpinner.setOnTouchListener(onTouchListener);

        actionButton = content.findViewById(R.id.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionButtonClicked();
            }
        });

        // Brings the views in line with merchants that were set before the views existed, or that
        // were restored from saved state.
        updateMerchantPanel();

        return content;
    }

    /**
     * A null actionButton means the views are not created yet, so this returns early and
     * createContentView calls it again later. A null list shows switcher child 0 with submit
     * disabled; a loaded list shows child 1, binds the spinner and enables submit.
     */
    public final void updateMerchantPanel() {
        if (actionButton == null) {
            return;
        }
        if (merchants == null) {
            descriptionPanel.setVisibility(View.GONE);
            merchantSwitcher.setDisplayedChild(0);
            actionButton.setEnabled(false);
        } else {
            descriptionPanel.setVisibility(View.VISIBLE);
            merchantSwitcher.setDisplayedChild(1);
            bindMerchantSpinner();
            actionButton.setEnabled(true);
        }
    }

    /**
     * A fresh adapter is built on each call. The selection listener records the position and fills
     * the description: standard items show only their period, and other items show name and
     * period.
     */
    public final void bindMerchantSpinner() {
        merchantSpinner.setAdapter(new MerchantAdapter(getContext(), merchants));

        merchantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                m_selectedMerchantPosition = position;
                ColorScheme merchant = (ColorScheme) adapterView.getSelectedItem();
                if (merchant.isStandard()) {
                    descriptionTextView.setText(StringResources.getFormatted(R.string.LORVAVIA_DEBITCARD_SELECTAMOUNT_INFO_STANDARD, merchant.getPeriod()));
                } else {
                    descriptionTextView.setText(StringResources.getFormatted(R.string.LORVAVIA_DEBITCARD_SELECTAMOUNT_INFO_MERCHANT, merchant.getName(), merchant.getPeriod()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Spinner adapter over ColorScheme items that marks where standard items switch to merchant
     * items. For the kinds [standard, standard, merchant, merchant], the loop sees the change at
     * i=2 and sets separatorPosition to 1. With fewer than two items, or with all items of one
     * kind, it stays -1 and no separator appears. Only the first change is marked.
     */
    public static class MerchantAdapter extends BaseAdapter {

        public final LayoutInflater inflater;
        public final ArrayList merchants;
        public int separatorPosition;

        public MerchantAdapter(Context context, ArrayList merchants) {
            this.inflater = LayoutInflater.from(context);
            this.merchants = merchants;
            this.separatorPosition = -1;

            if (merchants.size() < 2) {
                return;
            }

            // The separator follows the last item before the standard/merchant kind changes
            for (int i = 1; i < this.merchants.size(); i++) {
                ColorScheme prev = (ColorScheme) this.merchants.get(i - 1);
                ColorScheme curr = (ColorScheme) this.merchants.get(i);
                if (prev.isStandard() != curr.isStandard()) {
                    separatorPosition = i - 1;
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return merchants.size();
        }

        @Override
        public Object getItem(int i) {
            return merchants.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Dropdown rows cache their views in a tag holder; separator visibility is set on every
         * bind because a reused row may have shown it before.
         */
        @Override
        public View getDropDownView(int position, View view, ViewGroup viewGroup) {
            ColorScheme merchant = (ColorScheme) getItem(position);
            DropDownViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.merchant_spinner_dropdown_item, viewGroup, false);
                holder = new DropDownViewHolder();
                holder.separator = view.findViewById(R.id.separator);
                holder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                holder.periodTextView = (TextView) view.findViewById(R.id.periodTextView);
                view.setTag(holder);
            } else {
                holder = (DropDownViewHolder) view.getTag();
            }

            holder.separator.setVisibility(position == separatorPosition ? View.VISIBLE : View.GONE);
            holder.nameTextView.setText(merchant.getName());
            holder.periodTextView.setText(merchant.getPeriod());
            return view;
        }

        /**
         * The closed spinner shows only the merchant name, using the unified single-text layout.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ColorScheme merchant = (ColorScheme) getItem(position);
            ItemViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.simple_spinner_dropdown_item_unified, viewGroup, false);
                holder = new ItemViewHolder();
                holder.nameTextView = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            holder.nameTextView.setText(merchant.getName());
            return view;
        }

        public static class ItemViewHolder {
            public TextView nameTextView;

        }

        /**
         * Extends the item holder so dropdown rows reuse its nameTextView field.
         */
        public static class DropDownViewHolder extends ItemViewHolder {
            public View separator;
            public TextView periodTextView;
        }
    }

    public void validateAmount(RenderedValue value) {
        showValidation(amountHolder, value);
    }

    /**
     * Does nothing until a listener is set. The amount is parsed as an int: "40" gives 40, empty
     * text gives 0, and non-integer text such as "12.5" gives 0 and logs a warning.
     */
    public final void onActionButtonClicked() {
        if (m_preAuthListener != null) {
            ColorScheme merchant = (ColorScheme) merchantSpinner.getSelectedItem();
            int amount;
            String currency = currencySpinner.getSelectedItem().toString();
            String amountText = amountHolder.getEditText().getText().toString();
            if (amountText.isEmpty()) {
                amount = 0;
            } else {
                try {
                    amount = Integer.parseInt(amountText);
                } catch (NumberFormatException e) {
                    amount = 0;
                    CommonUtils2.logWarning("Unexpected input text arrived for amount at IB Key/Debit Card/Pre-Auth/Select Amount screen. text=" + amountText);
                }
            }

            m_preAuthListener.submit(merchant, amount, currency);
        }
    }

    /**
     * Refreshes the panel at once when the views exist; otherwise createContentView applies the
     * list later.
     */
    public void setMerchants(ArrayList merchants) {
        this.merchants = merchants;
        updateMerchantPanel();
    }

    public PreAuthListener m_preAuthListener;

    public void setPreAuthListener(PreAuthListener listener) {
        m_preAuthListener = listener;
    }

    public interface PreAuthListener {
        void submit(ColorScheme merchant, int amount, String currency);
    }

    public int m_selectedMerchantPosition;

    private static final String MERCHANTS_FIELD = "merchants";
    private static final String MERCHANT_POSITION_SELECTED_FIELD = "merchantPositionSelected";

    /**
     * Merchants and selected position are written before delegating, and onCreateGuarded2 reads
     * them back under the same keys.
     */
    @Override
    public void saveState(Bundle state) {
        state.putParcelableArrayList(MERCHANTS_FIELD, merchants);
        state.putInt(MERCHANT_POSITION_SELECTED_FIELD, m_selectedMerchantPosition);
        super.saveState(state);
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCardPreAuthSelectAmountFragment";
    }

    @Override
    public int getSoftInputMode() {
        return 4;
    }
}
