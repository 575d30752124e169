/*
 * Display contract for the default editor screen: a presenter pushes title, description, range,
 * quantity, price, errors, warnings, progress, field highlights and list refreshes through these
 * calls.
 */
package atws.shared.ui.defaulteditorscreen;

public interface DefaultEditorView {

    void showTitle(int title);

    void showDescription(int description);

    void showRange(int rangeFrom, int rangeTo);

    void showQuantity(int quantity);

    void showPrice(int price);

    void showError(int errorReason);

    void showMessage(String errorMessage);

    void showProgress(int minutesLeft, int secondsLeft);

    void showWarning(int warningTextId);

    void showHighlight(int fieldIndex, int errorTypeCode);

    void notifyDataSetChanged();
}
