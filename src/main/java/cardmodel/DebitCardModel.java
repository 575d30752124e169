package cardmodel;

import AlvoVik.IPlatformAccessor;
import AlvoVik.LorvaViaClient;

import app.action.ModelProvider;

import atws.lorvavia.LorvaViaPresetText;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import keyapi.callback.RenderedValue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The model of the debit card screens: the user's cards and the merchants a payment may be
 * pre-authorised for (as the last device report gave them, the merchants refreshed on request),
 * and the PIN-gated card actions.
 */
public class DebitCardModel extends DebitCardSubscription {
    public static final String TAG = registerId("DCM");

    public final AtomicReference<MerchantsCallbackWrapper.MerchantsData> merchantsResult = new AtomicReference<>();
    public volatile ArrayList<ColorScheme> merchants;

    public DebitCardModel(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    /**
     * Receives the outcomes of the card list screens: besides the PIN-gated actions, how much a
     * card can spend and the merchants.
     */
    public interface PinListener extends DebitCardSubscription.PinListener, MerchantsCallbackWrapper {
        void onPreAuthResult(AccountRelatedDataCallbackWrapper.AccountRelatedData balance);
    }

    /**
     * Checks the amount of a pre-authorisation.
     */
    public interface AmountValidator {
        RenderedValue validate(int amount);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * The cards of the authenticator's users, as the last device report listed them.
     */
    public static Card[] getDebitCards(IPlatformAccessor platform) {
        JSONArray json = LorvaViaClient.getDebitCards(platform);
        Card[] cards = new Card[json.length()];
        for (int i = 0; i < cards.length; i++) {
            JSONObject card = json.optJSONObject(i);
            cards[i] = new Card(card != null ? card : new JSONObject());
        }
        return cards;
    }

    public Card[] getCards() {
        return getDebitCards(getPlatform());
    }

    /**
     * The merchants of the last request, else of the last device report.
     */
    public ArrayList<ColorScheme> getMerchants() {
        ArrayList<ColorScheme> list = merchants;
        return list != null ? list : toMerchants(LorvaViaClient.getDebitCardMerchants(getPlatform()));
    }

    public void requestMerchants() {
        run("MerchantsAction", (api, onReply, onError) -> api.requestMerchants(isBusy(), onReply, onError),
                reply -> {
                    ArrayList<ColorScheme> list = toMerchants(reply.optJSONArray("merchants"));
                    merchants = list;
                    merchantsResult.set(new MerchantsCallbackWrapper.MerchantsData(list));
                },
                error -> merchantsResult.set(new MerchantsCallbackWrapper.MerchantsData(error)));
    }

    /**
     * A whole amount above zero is accepted.
     */
    public AmountValidator getAmountValidator() {
        return amount -> amount > 0 ? LorvaViaPresetText.NO_TEXT : LorvaViaPresetText.AMOUNT_NOT_POSITIVE;
    }

    public void setPinListener(PinListener listener) {
        setListener(listener);
    }

    @Override
    public void notifyListener() {
        super.notifyListener();
        DebitCardSubscription.PinListener current = listener;
        if (current instanceof PinListener) {
            MerchantsCallbackWrapper.MerchantsData data = merchantsResult.getAndSet(null);
            if (data != null) {
                ((PinListener) current).onBalanceUpdated(data);
            }
        }
    }

    @Override
    public void deliverBalance(DebitCardSubscription.PinListener listener, AccountRelatedDataCallbackWrapper.AccountRelatedData balance) {
        if (listener instanceof PinListener) {
            ((PinListener) listener).onPreAuthResult(balance);
        }
    }

    private static ArrayList<ColorScheme> toMerchants(JSONArray json) {
        ArrayList<ColorScheme> list = new ArrayList<>();
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject merchant = json.optJSONObject(i);
            if (merchant != null) {
                list.add(new ColorScheme(merchant));
            }
        }
        return list;
    }
}
