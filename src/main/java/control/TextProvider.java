/*
 * Supplies text for the mark, last, close and mid prices.
 */
package control;

public interface TextProvider {
    String markPrice();

    String lastPrice();

    String close();

    String midPrice();
}
