/*
 * Presenter contract that is bound to a DefaultEditorView and also listens to swipe and adapter
 * events.
 */
package atws.shared.ui.defaulteditorscreen;

import utils.SwipeActionCallback;

public interface DefaultEditorPresenter extends SwipeActionCallback.SwipeListener, DefaultEditorAdapter.Listener {

    void attachView(DefaultEditorView view);

    void loadData();

    void refresh();
}
