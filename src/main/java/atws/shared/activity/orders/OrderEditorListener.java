/*
 * Callback contract for an order editor: a session is marked started, changed with a CqeResult,
 * and finished.
 */
package atws.shared.activity.orders;

import app.http2.CqeResult;

public interface OrderEditorListener {
    void onEditStarted();

    void onEditChanged(CqeResult cqeResult);

    void onEditFinished();
}
