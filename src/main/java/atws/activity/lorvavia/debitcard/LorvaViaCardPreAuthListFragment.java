/*
 * Shows the debit cards in a RecyclerView with optional direct debit, deposit check and deposit
 * history buttons, which the controller chooses through the fragment arguments. Cards and the
 * bitmap holder can be set before the adapter exists. In that case the cards are parked in
 * pendingCards and the bitmap holder in a field, and onAttachGuarded2 hands both to the adapter
 * when it creates it. Clicks on the buttons and on the list items go to the CardListListener and
 * are dropped while no listener is set.
 */
package atws.activity.lorvavia.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cardmodel.Card;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.SelectableAdapter;
import atws.shared.util.BaseUIUtil;

import java.util.Arrays;
import java.util.List;

public class LorvaViaCardPreAuthListFragment extends LorvaViaBaseFragment {

    /**
     * Cards set before the adapter exists; read only when onAttachGuarded2 creates the adapter.
     */
    public List pendingCards;
    public CardListAdapter adapter;
    public BitmapFragment bitmapFragment;
    public CardListListener callbacks;

    /**
     * Each flag is stored under its own key and read back in createContentView.
     */
    public static LorvaViaCardPreAuthListFragment newInstance(boolean directDebitAllowed, boolean depositCheckAllowed, boolean showHistory, int titleId) {

        LorvaViaCardPreAuthListFragment fragment = new LorvaViaCardPreAuthListFragment();

        Bundle args = LorvaViaBaseFragment.createTitleArgs(titleId);
        args.putBoolean("LorvaViaCardPreAuthListFragment.isDirectDebit", directDebitAllowed);
        args.putBoolean("LorvaViaCardPreAuthListFragment.isCheckDeposit", depositCheckAllowed);
        args.putBoolean("LorvaViaCardPreAuthListFragment.isCheckHistory", showHistory);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View skeleton = inflater.inflate(R.layout.lorvavia_card_preauth_list_fragment, container, false);

        View directDebitButton = skeleton.findViewById(R.id.directDebitButton);
        View depositHistoryButton = skeleton.findViewById(R.id.depositHistoryButton);
        boolean directDebitAllowed = getArguments().getBoolean("LorvaViaCardPreAuthListFragment.isDirectDebit");
        boolean depositCheckAllowed = getArguments().getBoolean("LorvaViaCardPreAuthListFragment.isCheckDeposit");
        boolean checkHistoryAllowed = getArguments().getBoolean("LorvaViaCardPreAuthListFragment.isCheckHistory");
        View depositCheckButton = skeleton.findViewById(R.id.depositCheckButton);
        // When disallowed, the deposit check button is hidden; when allowed, its visibility is
        // left as the layout sets it.
        if (depositCheckAllowed) {
            depositCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != callbacks) {
                        callbacks.onCheckDepositClicked();
                    }
                }
            });
        } else {
            depositCheckButton.setVisibility(View.GONE);
        }
        setupButtons(directDebitButton, depositHistoryButton, directDebitAllowed, checkHistoryAllowed);

        // The header and its separator show only when at least one button is offered; with all
        // three flags false, only the card list remains.
        boolean hasFeatures = directDebitAllowed || depositCheckAllowed || checkHistoryAllowed;

        View cardsHeader = skeleton.findViewById(R.id.cardsHeader);
        View cardsHeaderSeparator = skeleton.findViewById(R.id.cardsHeaderSeparator);
        BaseUIUtil.setVisibleOrGone(cardsHeader, hasFeatures);
        BaseUIUtil.setVisibleOrGone(cardsHeaderSeparator, hasFeatures);

        RecyclerView recyclerView = skeleton.findViewById(R.id.cardsRecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        return skeleton;
    }

    @Override
    public void onAttachGuarded2(Context context) {
        super.onAttachGuarded2(context);
        // Uses the parked cards when setCards ran first, else the adapter constructor that takes
        // no card list.
        if (null == pendingCards) {
            adapter = new CardListAdapter(context, bitmapFragment);
        } else {
            adapter = new CardListAdapter(context, pendingCards, bitmapFragment);
        }
        adapter.setItemClickListener(new SelectableAdapter.ItemClickListener() {
            @Override
            public void onItemClick(SelectableAdapter selectableAdapter, Object item, View clickedView) {
                handleCardClick(selectableAdapter, (Card) item, clickedView);
            }

            public void handleCardClick(SelectableAdapter selectableAdapter, Card item, View clickedView) {
                if (null != callbacks) {
                    callbacks.onCardSelected(item, clickedView);
                }
            }
        });
    }

    /**
     * The direct debit and history buttons both report through onDirectDebitClicked, with actions
     * 1 and 2, and the controller passes that number on as the controller id.
     */
    public final void setupButtons(View directDebitButton, View depositHistoryButton, boolean directDebitAllowed, boolean checkHistoryAllowed) {
        if (directDebitAllowed) {
            directDebitButton.setVisibility(View.VISIBLE);
            directDebitButton.setOnClickListener(new CardButtonClickListener(1));
        } else {
            directDebitButton.setVisibility(View.GONE);
        }
        if (checkHistoryAllowed) {
            depositHistoryButton.setVisibility(View.VISIBLE);
            depositHistoryButton.setOnClickListener(new CardButtonClickListener(2));
        } else {
            depositHistoryButton.setVisibility(View.GONE);
        }
    }

    /**
     * indexOfCard returns -1 for a card the adapter lacks, which is then ignored; before the
     * adapter exists nothing happens.
     */
    public void notifyCardChanged(Card changedCard) {
        if (null != adapter) {
            final int cardIndex = adapter.indexOfCard(changedCard);
            if (cardIndex != -1) {
                adapter.notifyItemChanged(cardIndex);
            }
        }
    }

    public void setBitmapFragment(BitmapFragment bitmapFragment) {
        this.bitmapFragment = bitmapFragment;
        // Without an adapter, the stored holder is used when onAttachGuarded2 creates one.
        if (null != adapter) {
            adapter.setBitmapFragment(bitmapFragment);
        }
    }

    /**
     * Goes straight to the adapter when it exists, otherwise parked in pendingCards for
     * onAttachGuarded2.
     */
    public void setCards(List cards) {
        if (null != adapter) {
            adapter.setCards(cards);
        } else {
            pendingCards = cards;
        }
    }

    public void setCardArray(Card[] cards) {
        // Arrays.asList gives a fixed-size list view over the given array.
        setCards(Arrays.asList(cards));
    }

    public void setCallbacks(CardListListener callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCardPreAuthListFragment";
    }

    public interface CardListListener {
        void onCheckDepositClicked();

        void onCardSelected(Card card, View cardItemView);

        void onDirectDebitClicked(int controllerId);
    }

    /**
     * Carries the action number that a click passes to onDirectDebitClicked.
     */
    public class CardButtonClickListener implements View.OnClickListener {
        public final int action;

        public CardButtonClickListener(int action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            if (null != callbacks) {
                callbacks.onDirectDebitClicked(action);
            }
        }
    }
}
