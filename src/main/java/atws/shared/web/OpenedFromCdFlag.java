/*
 * Web view flag subclass holding the opened_from_cd flag constant.
 */
package atws.shared.web;

public class OpenedFromCdFlag extends WebViewFlag {
    public static final OpenedFromCdFlag OPENED_FROM_CD = new OpenedFromCdFlag("opened_from_cd");

    public OpenedFromCdFlag(String str) {
        super(str);
    }
}
