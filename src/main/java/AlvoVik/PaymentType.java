package AlvoVik;

/**
 * How a debit-card payment is made: at a shop (the card is shown) or online.
 */
public enum PaymentType {
    IN_PERSON,
    ONLINE
}
