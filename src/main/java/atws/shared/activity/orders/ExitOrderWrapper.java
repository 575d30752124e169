package atws.shared.activity.orders;

import java.util.List;

import control.Record;
import orders.OrderRulesResponse;
import probability.PriceProbability;

/**
 * One exit order of the exit strategy screen (the profit taker or the stop loss): its price, put
 * by the attach rules around the price of the order or position it exits, the text the user typed
 * for it and the probability of that price being reached.
 */
public class ExitOrderWrapper extends AttachOrder {

    private final PriceEditor m_priceEditor = new PriceEditor();
    private PriceProbability m_probability;

    public ExitOrderWrapper(boolean profitTaker) {
        super(profitTaker);
    }

    /** The price text of the exit order; null until a price is put. */
    public String price() {
        return getOrderKey();
    }

    /**
     * Puts the price anew from the rules and the order parameters (side, size, order type and the
     * price they start from); the editor shows it and its old probability is dropped.
     */
    public void initPrice(OrderRulesResponse rules, Record record, final OrderParams params) {
        order = null;
        initAttach(rules, record, params == null ? null : new OrderValueSource() {
            @Override
            public String getLabel() {
                return params.orderType();
            }

            @Override
            public Character getSymbol() {
                return params.side();
            }

            @Override
            public String getDisplayValue() {
                return params.initialPrice();
            }

            @Override
            public Long getCountValue() {
                Number size = params.size();
                return size != null ? size.longValue() : null;
            }

            @Override
            public String getSubtitle() {
                return params.orderType();
            }

            @Override
            public boolean isEditable() {
                return !params.isOrderModification();
            }

            @Override
            public String getHintText() {
                return params.initialPrice() != null ? params.initialPrice() : params.lastPrice();
            }

            @Override
            public void setText(String text) {
                params.setInitialPrice(text);
            }

            @Override
            public String getDefaultText() {
                return params.lastPrice();
            }

            @Override
            public Number getNumericValue() {
                return params.size();
            }
        });
        m_priceEditor.setText(price());
        m_probability = null;
    }

    public PriceEditor priceEditor() {
        return m_priceEditor;
    }

    /** Adds the price of this exit order to the chart's price lines when it is on and priced. */
    public void addPriceLines(List lines) {
        if (isEnabled() && price() != null) {
            lines.add(price());
        }
    }

    public PriceProbability probability() {
        return m_probability;
    }

    public void setProbability(PriceProbability probability) {
        m_probability = probability;
    }

    /** The price as the user edits it; it starts at the price put by initPrice. */
    public class PriceEditor {
        private String m_text;

        public String text() {
            return m_text;
        }

        public void setText(String text) {
            m_text = text;
        }
    }
}
