package utils.popup;

import android.view.View;

import app.view.ViewActionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

/**
 * Shows a list of choices in a popup under a view; the choice whose label is the current one is
 * marked. Picking a choice closes the popup and hands the choice on.
 */
public class PopupListController implements ViewActionHandler {

    private ChoicePopup popup;

    /**
     * @param view           the anchor
     * @param action         the choices
     * @param token          the label of the current choice
     * @param statusListener gives a choice's id
     * @param cancelListener gives a choice's label
     * @param actionListener gets the picked choice
     */
    @Override
    public void bindView(View view, List action, String token, Function1 statusListener, Function1 cancelListener, Function1 actionListener) {
        unbind();
        List<IPopupListItem> items = new ArrayList<>();
        for (Object choice : action) {
            String label = String.valueOf(cancelListener.invoke(choice));
            items.add(new IconlessPopupListItem(String.valueOf(statusListener.invoke(choice)), label, Objects.equals(label, token)));
        }
        ChoicePopup newPopup = new ChoicePopup(items);
        popup = newPopup;
        newPopup.show(view, itemId -> {
            for (Object choice : action) {
                if (Objects.equals(String.valueOf(statusListener.invoke(choice)), itemId)) {
                    actionListener.invoke(choice);
                    break;
                }
            }
        }, 0, true);
    }

    /**
     * Closes the popup if it is showing.
     */
    @Override
    public void unbind() {
        ChoicePopup current = popup;
        popup = null;
        if (current != null) {
            current.close();
        }
    }

    private static final class ChoicePopup extends ListPopup {
        private final List<IPopupListItem> items;

        ChoicePopup(List<IPopupListItem> items) {
            this.items = items;
        }

        @Override
        protected List<IPopupListItem> getItems() {
            return items;
        }

        void close() {
            dismiss();
        }
    }
}
