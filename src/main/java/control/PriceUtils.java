package control;

/**
 * Checks of prices the server sends.
 */
public abstract class PriceUtils {

    /** A price that is missing, not a number, infinite or not above zero. */
    public static boolean isInvalid(Double price) {
        return price == null || price.isNaN() || price.isInfinite() || price <= 0;
    }
}
