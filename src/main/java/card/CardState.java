package card;

/**
 * What the card screen shows of a debit card: whether it is disabled, and its reference number
 * as the screen labels it.
 */
public interface CardState {
    boolean isDisabled();

    String getPrnText();
}
