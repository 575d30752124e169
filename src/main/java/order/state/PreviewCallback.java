/*
 * Receives a preview outcome: a PreviewMessage or an error text.
 */
package order.state;

public interface PreviewCallback {
    void onError(String errorMessage);
    void onResult(OrderPreview.PreviewMessage previewMessage);
}
