/*
 * Shows a list of Card objects as selectable rows. The adapter holds the list and a
 * BitmapFragment, and creates one CardViewHolder per row. Each holder writes the card's PRN and,
 * when the card's disabled state changes, shows or hides a disabled label and swaps between the
 * card image and the locked image. Replacing the list with setCards, or the image source with
 * setBitmapFragment, calls notifyDataSetChanged so the rows are bound again.
 */
package atws.activity.lorvavia.debitcard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.SelectableAdapter;

import cardmodel.Card;

import java.util.Collections;
import java.util.List;

public class CardListAdapter extends SelectableAdapter {
    /**
     * getItem casts each entry to Card, so the list must hold only Card objects.
     */
    public List cards;
    public BitmapFragment bitmapFragment;

    public static class CardViewHolder extends SelectableAdapter.ViewHolder {
        public final BitmapFragment bitmapFragment;
        public final TextView prnText;
        public final View disabledView;
        public final ImageView cardImage;
        /**
         * Null until the first bind. After that it holds the card.isDisabled() value from the last
         * refresh, so bindCard can skip setting the image and visibility again.
         */
        public Boolean lastEnabled;

        public CardViewHolder(LayoutInflater inflater, ViewGroup parent, SelectableAdapter adapter, BitmapFragment bitmapFragment) {
            // The row is inflated with attachToRoot false because the recycler view attaches the
            // row itself.
            this(inflater.inflate(R.layout.lorvavia_cards_recycler_view_item, parent, false), adapter, bitmapFragment);
        }

        public CardViewHolder(View view, SelectableAdapter adapter, BitmapFragment bitmapFragment) {
            // The card image view is passed to the base holder as its clickable view, and the next
            // lines read it back through clickableView as cardImage.
            super(view, view.findViewById(R.id.cardImageView), adapter);
            prnText = (TextView) view.findViewById(R.id.prnTextView);
            cardImage = (ImageView) clickableView;
            disabledView = view.findViewById(R.id.disabledTextView);
            this.bitmapFragment = bitmapFragment;
        }

        @Override
        public void bindItem(Object item) {
            bindCard((Card) item);
        }

        public void bindCard(Card card) {
            prnText.setText(card.getPrn());
            // Views are only refreshed when the disabled state changes
            if (lastEnabled == null || lastEnabled != card.isDisabled()) {
                lastEnabled = card.isDisabled();
                disabledView.setVisibility(card.isDisabled() ? View.VISIBLE : View.GONE);
                // Without a BitmapFragment the image is left as it is. lastEnabled is still
                // updated, so a later bind with the same state also leaves the image unchanged.
                if (bitmapFragment != null) {
                    cardImage.setImageBitmap(card.isDisabled() ? bitmapFragment.getLockedBitmap() : bitmapFragment.getCardBitmap());
                }
            }
        }
    }

    public final LayoutInflater inflater;

    public CardListAdapter(Context context, BitmapFragment bitmapFragment) {
        // Starts with an empty list until setCards supplies one.
        this(context, Collections.emptyList(), bitmapFragment);
    }

    public CardListAdapter(Context context, List cards, BitmapFragment bitmapFragment) {
        super(0, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cards = cards;
        this.bitmapFragment = bitmapFragment;
    }

    @Override
    public int indexOfItem(Object item) {
        return indexOfCard((Card) item);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public Card getItem(int selectedIdx) {
        return (Card) cards.get(selectedIdx);
    }

    public int indexOfCard(Card card) {
        // A null card gives -1 without touching the list. Otherwise List.indexOf matches by equals
        // and also returns -1 when the card is absent.
        return card == null ? -1 : cards.indexOf(card);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(inflater, parent, this, bitmapFragment);
    }

    public void setBitmapFragment(BitmapFragment bitmapFragment) {
        this.bitmapFragment = bitmapFragment;
        // Existing holders keep the BitmapFragment they were built with. Only holders created
        // after this call get the new one.
        notifyDataSetChanged();
    }

    public void setCards(List cards) {
        this.cards = cards;
        // Only the reference is stored. A list that is changed later in place is not noticed until
        // the next notify call.
        notifyDataSetChanged();
    }
}
