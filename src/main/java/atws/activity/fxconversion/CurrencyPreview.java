/*
 * Turns an alert message into a currency-conversion preview: account, currency pair, conversion
 * legs, commission, total, order type and routing. The constructor reads the plain alert fields,
 * then parses the preview payload as JSON. A JSON error is logged and keeps whatever was filled in
 * before it, and isValid reports whether enough was parsed for the sheet to display.
 */
package atws.activity.fxconversion;

import app.fix.AlertMessage;
import app.fix.Message2;

import app.logging.StringUtils;

import app.ui.flag.FlagImageLoader;

import app.xml.tags.AlertFieldIds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.ValidPair;

public class CurrencyPreview {

    public final List<ConversionLeg> legs = new ArrayList<ConversionLeg>();
    public final String account;
    public String currencyFrom;
    public String currencyTo;
    public ValidPair commission;
    public ValidPair total;
    public String orderType;
    public String routing;

    public CurrencyPreview(AlertMessage message) {
        Message2 m = message.getMessage();
        account = AlertFieldIds.ACCOUNT.get(m);
        // A missing pair becomes "", which splits into one element. "EUR;USD" sets from EUR and to
        // USD; any count other than two leaves both null.
        String pairs = StringUtils.orEmpty(AlertFieldIds.CURRENCY_PAIR.get(m));
        String[] currencies = pairs.split(";");
        if (currencies.length == 2) {
            currencyFrom = currencies[0];
            currencyTo = currencies[1];
        }
        String xml = AlertFieldIds.PREVIEW_DATA.get(m);
        if (xml != null) {
            try {
                JSONObject page = new JSONObject(xml);
                JSONArray accountsArray = page.getJSONArray("account_contracts");
                // Only the first account's contracts are used. Legs are added one by one, so a
                // failure partway through keeps the earlier legs.
                JSONObject accountJson = (JSONObject) accountsArray.get(0);
                JSONArray contractsArray = accountJson.getJSONArray("contracts");
                for (int i = 0; i < contractsArray.length(); i++) {
                    JSONObject contractJson = (JSONObject) contractsArray.get(i);
                    ConversionLeg leg = new ConversionLeg(contractJson);
                    legs.add(leg);
                }
                // Only the first commission and total entries are read, each as a (currency,
                // value) pair.
                JSONObject commission = (JSONObject) (page.getJSONArray("commissions").get(0));
                this.commission = new ValidPair(commission.getString("currency"), commission.getString("value"));
                JSONObject total = (JSONObject) (page.getJSONArray("total").get(0));
                this.total = new ValidPair(total.getString("currency"), total.getString("value"));
                orderType = page.getString("order_type");
                routing = page.getString("routing");
            } catch (JSONException e) {
                CommonUtils2.logErrorWithCause(e.getMessage(), e);
            }
        }
    }

    public String getCurrencyTo() {
        return currencyTo;
    }

    public ValidPair getCommission() {
        return commission;
    }

    public boolean isValid() {
        // Valid only with at least one leg, valid commission and total pairs, and non-empty order
        // type and routing; a JSON failure before any of these leaves the preview invalid.
        return !legs.isEmpty() && ValidPair.isValidPair(commission) && ValidPair.isValidPair(total) && StringUtils.isNotEmpty(orderType) && StringUtils.isNotEmpty(routing);
    }

    public String getOrderType() {
        return orderType;
    }

    public String getAccount() {
        return account;
    }

    public String getRouting() {
        return routing;
    }

    public List<ConversionLeg> getLegs() {
        return legs;
    }

    public String getCurrencyFrom() {
        return currencyFrom;
    }

    public ValidPair getTotal() {
        return total;
    }

    /**
     * Each getString throws when a key is missing, which aborts the rest of the parse in
     * CurrencyPreview. Flag file names are derived from the currency codes.
     */
    public static class ConversionLeg {

        public final String m_amountFrom;
        public final String m_amountTo;
        public final String m_currencyFrom;
        public final String m_currencyTo;
        public final String m_flagFrom;
        public final String m_flagTo;

        public ConversionLeg(JSONObject contractJson) throws JSONException {
            m_amountFrom = contractJson.getString("amount_from");
            m_amountTo = contractJson.getString("amount_to");
            m_currencyFrom = contractJson.getString("currency_from");
            m_currencyTo = contractJson.getString("currency_to");
            m_flagFrom = FlagImageLoader.imageFileName(m_currencyFrom);
            m_flagTo = FlagImageLoader.imageFileName(m_currencyTo);
        }

        public String getAmountFrom() {
            return m_amountFrom;
        }

        public String getAmountTo() {
            return m_amountTo;
        }

        public String getCurrencyFrom() {
            return m_currencyFrom;
        }

        public String getCurrencyTo() {
            return m_currencyTo;
        }

        public String getFlagFrom() {
            return m_flagFrom;
        }

        public String getFlagTo() {
            return m_flagTo;
        }
    }
}
