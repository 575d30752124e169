/*
 * Base for a list's model. It reads its rows from a ListContainer, tracks a load state with a
 * matching user-facing message, and reports every change through the abstract notifyChanged as an
 * event code plus one number. Subclasses supply the tag, selection handling, change notification
 * and the three state messages. A new model starts in LOADING with an empty message.
 */
package app.model;

import amc.table.ListState;

import app.logging.Logger;
import utils.PipeVector;
import utils.PrefixedLogger2;

public abstract class ListModel {

    public final ListContainer model;
    public final Logger logger;

    public static int NO_INDEX = Integer.MAX_VALUE;
    public static int EVENT_ADDED = 1;
    public static int EVENT_CHANGED = 2;
    public static int EVENT_REMOVED = 0;
    public static int EVENT_RESET = 3;
    public String message = "";
    public ListState state;
    public int pendingCount = 0;

    public ListModel(ListContainer model) {
        state = ListState.LOADING;
        this.model = model;
        // getTag is abstract and runs here, before subclass constructors and field initializers,
        // so it must not rely on subclass instance fields.
        logger = new PrefixedLogger2(getTag() + "@" + hashCode());
    }

    public int getNoIndex() {
        return NO_INDEX;
    }

    public Logger getLogger() {
        return logger;
    }

    public ItemList getItems() {
        return model.getList();
    }

    public abstract String getTag();

    public int getSize() {
        return getItems().size();
    }

    public String getMessage() {
        return message;
    }

    public abstract void applySelection(int[] indexes);

    /**
     * The number's meaning depends on the event: the list size after an add, the index of a
     * changed or removed item, or -1 when the whole list is cleared.
     */
    public abstract void notifyChanged(int event, int count);

    public void onShow() {

    }

    public void onHide() {

    }

    public void onDetached() {

    }

    public void notifyItemChanged(int index) {
        notifyChanged(EVENT_CHANGED, index);
    }

    public void notifyItemsAdded() {
        notifyChanged(ListModel.EVENT_ADDED, getItems().size());
    }

    public void addItem(PipeVector item) {
        getItems().addAll2(item);
        notifyItemsAdded();
    }

    public void removeAt(int index) {
        // An out-of-range index, such as 5 on a list of 5 items, is ignored with no removal and no
        // notification.
        if (index >= getSize() || index < 0) {
            return;
        }
        getItems().removeElementAt(index);
        notifyChanged(ListModel.EVENT_REMOVED, index);
    }

    public void clear() {
        getItems().removeAllElements();
        notifyChanged(ListModel.EVENT_REMOVED, -1);
    }

    public void setState(ListState state, String message) {
        this.state = state;
        // A non-null message overrides the state's own message. With null, LOADED clears the
        // message to "", and the other states ask the subclass for theirs.
        if (message != null) {
            this.message = message;
            return;
        }
        String msg = "";
        switch (state) {
            case LOADING:
                msg = getLoadingMessage();
                break;
            case LOADED:
                break;
            case EMPTY:
                msg = getEmptyMessage();
                break;
            case ERROR:
                msg = getErrorMessage();
                break;
        }
        this.message = msg;
    }

    public abstract String getErrorMessage();

    public abstract String getEmptyMessage();

    public abstract String getLoadingMessage();

    public ListContainer getModel() {
        return model;
    }

    public void setSelection(int[] selection) {
        applySelection(selection);
    }

    public ListState getState() {
        return state;
    }
}
