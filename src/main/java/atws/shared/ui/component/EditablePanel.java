/*
 * Base controller for a panel of wheel views with an optional text field and cancel and OK
 * buttons, all found by id under a root view. The constructor looks up the field and the wheel
 * container and hooks keyboard enter and the IME done action to submitText. bind must run before
 * the refresh methods: it labels the buttons and fills the container with one wheel per adapter,
 * each reporting scroll changes through onItemChanged. Typed text reaches the subclass only
 * through submitInput, which runs on enter, done or any button click.
 */
package atws.shared.ui.component;

import app.resources.ViewIds;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

/**
 * A panel for editing items in a wheel view.
 */
public abstract class EditablePanel {

    /**
     * Base wheel panel configuration.
     */
    public static class PanelConfig {

        public final String leftLabel;
        public final String rightLabel;
        public final int visibleCount;

        public PanelConfig(String leftLabel, String rightLabel, int visibleCount) {
            this.leftLabel = leftLabel;
            this.rightLabel = rightLabel;
            this.visibleCount = visibleCount;
        }

        public String getLeftLabel() {
            return leftLabel;
        }

        public String getRightLabel() {
            return rightLabel;
        }

        public int getVisibleCount() {
            return visibleCount;
        }
    }

    public final ViewGroup root;
    public ViewGroup itemContainer;
    public EditText editText;
    public final StringBuffer inputBuffer = new StringBuffer();
    /**
     * Typed text is submitted before onConfirm or onCancel runs, so the handlers see the value
     * from the field; a click on any other id only submits.
     */
    public View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            submitText();
            if (view.getId() == ViewIds.okButton) {
                onConfirm();
            } else if (view.getId() == ViewIds.cancelButton) {
                onCancel();
            }
        }
    };
    /**
     * One shared listener for every wheel; it ignores the view and the old and new values and only
     * signals that some wheel changed.
     */
    public final CellUpdateListener itemChangeListener = new CellUpdateListener() {
        @Override
        public void onCellUpdate(WheelScrollView view, int oldValue, int newValue) {
            onItemChanged();
        }
    };

    /**
     * @param root {@link ViewGroup} containing the container and controls of the wheel panel
     */
    public EditablePanel(ViewGroup root) {
        this.root = root;

        this.editText = (EditText) root.findViewById(ViewIds.inputText);
        itemContainer = (ViewGroup) root.findViewById(ViewIds.wheelContainer);
        // The text field is optional; without it no key handling is installed and submitText does
        // nothing.
        if (editText != null) {
            editText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Matching only ACTION_DOWN handles each enter press once, and returning true
                    // keeps the key from reaching the field itself.
                    if ((v.getId() == ViewIds.inputText) && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        BaseUIUtil.hideKeyboardFromBinder(root.getContext(), editText.getWindowToken());
                        submitText();
                        return true;
                    }
                    return false;
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        BaseUIUtil.hideKeyboardFromBinder(root.getContext(), editText.getWindowToken());
                        submitText();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Refresh wheel views.
     */
    public void refreshItems() {
        // Each child is cast to WheelScrollView, which holds when the container was filled by
        // bind.
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            ((WheelScrollView) itemContainer.getChildAt(i)).resetScroll();
        }
    }

    public void submitText() {
        if (editText != null) {
            submitInput(editText.getText());
        }
    }

    public ViewGroup getRoot() {
        return root;
    }

    /**
     * @return a {@link WheelScrollView} implementation for the derived class.
     */
    public abstract WheelScrollView createItemView();

    public StringBuffer getInputBuffer() {
        return inputBuffer;
    }

    public View findChild(int id) {
        return root.findViewById(id);
    }

    /**
     * Submit user input (when input comes from key board)
     */
    public abstract void submitInput(CharSequence sequence);

    /**
     * @return current value represented by the wheel view.
     */
    public abstract Object getValue();

    /**
     * Set data adapters and configure the panel.
     */
    public void bind(PanelConfig config, ItemSource... adapters) {
        if (editText != null) {
            configureEditText(editText);
        }

        // The left label goes to the cancel button and the right label to the OK button.
        setButton(config.getLeftLabel(), ViewIds.cancelButton);
        setButton(config.getRightLabel(), ViewIds.okButton);

        // Clearing first makes a repeated bind replace the wheels rather than append; with no
        // adapters the container ends up empty.
        itemContainer.removeAllViews();
        for (ItemSource adapter : adapters) {
            WheelScrollView itemView = createItemView();
            itemView.setAdapter(adapter);
            itemView.setVisibleItems(config.getVisibleCount());
            itemView.addScrollListener(itemChangeListener);
            itemContainer.addView(itemView);
        }
    }

    /**
     * Same reset loop as refreshItems, applied to every wheel in the container.
     */
    public void refreshAllItems() {
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            ((WheelScrollView) itemContainer.getChildAt(i)).resetScroll();
        }
    }

    /**
     * Handler for cancel action.
     */
    public abstract void onCancel();

    /**
     * Handler for wheel item selection.
     */
    public abstract void onItemChanged();

    /**
     * Handler for confirm action.
     */
    public abstract void onConfirm();

    /**
     * Apply implementation-specific changes to text control.
     */
    public abstract void configureEditText(EditText editText);

    /**
     * Only the wheel container's visibility is changed here.
     */
    public void setVisible(boolean visible) {
        BaseUIUtil.setVisibleOrGone(getItemContainer(), visible);
    }

    public final void setButton(String title, int id) {
        Button button = (Button) root.findViewById(id);
        // A missing button is skipped, so a layout may omit either one.
        if (button != null) {
            button.setText(title);
            button.setOnClickListener(buttonListener);
        }
    }

    /**
     * Setting text does not submit it; submitInput runs only on enter, done or a button click.
     */
    public void setInputText(CharSequence text) {
        if (editText != null) {
            editText.setText(text);
        }
    }

    public ViewGroup getItemContainer() {
        return itemContainer;
    }
}
