/*
 * An editable spinner: an EditText flanked by previous and next arrow views, plus a PopupWindow
 * list. All three are fed by one SpinnerAdapter2. Typed, restored or picked text goes through
 * applySelection. That method asks the adapter for a matching position, rewrites the editor text,
 * updates selectedPosition and selectedText, and notifies the OnItemSelectedListener. The arrows
 * move selectedPosition directly, clamped to the adapter range. A DataSetObserver resyncs the text
 * when the adapter changes. setAdapter must run before any selection has effect. popupPadding is
 * filled on the first click before showPopup reads it.
 */
package atws.shared.ui.editor;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StyleableAttrs;
import app.resources.ViewIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import atws.shared.ui.ClickTouchListener;
import atws.shared.ui.ExpandedTouchDelegate;
import atws.shared.util.ScreenMetrics;

import utils.CommonUtils2;

/**
 * An input edit text with additional buttons to step through the adapter values, and a drop-down list popup
 * that is shown when the view is clicked.
 */
public class TwsSpinnerEditor<T extends TwsSpinnerEditor.SpinnerAdapter2> extends ViewGroup {

    // number of items around the selection that are measured for the drop-down width
    private static final int HALF_ITEM_COUNT_TOP = 3;
    // touch delegate edge flags
    private static final int EDGE_TOP = 1;
    /**
     * The flags are bits that can be combined in the styled touchDelegateEdges integer. For
     * example, EDGE_RIGHT | EDGE_BOTTOM equals 10.
     */
    private static final int EDGE_BOTTOM = 2;
    private static final int EDGE_LEFT = 4;
    private static final int EDGE_RIGHT = 8;
    /**
     * Reused scratch rect holding this view's bounds in parent coordinates for the touch delegate.
     */
    public final Rect hitRect = new Rect();
    /**
     * Local content area that shrinks as each arrow is laid out. The EditText gets whatever is
     * left.
     */
    public final Rect contentRect = new Rect();
    public ListView dropDownList;
    public PopupWindow popupWindow;
    // Frame in which the popup is shown
    public Rect popupPadding;
    public InputMethodManager inputMethodManager;
    /**
     * Held as SpinnerAdapter2, while setAdapter accepts only T.
     */
    public SpinnerAdapter2 adapter;
    public OnItemSelectedListener onItemSelectedListener;
    public EditText editText;
    public View prevArrow;
    public View nextArrow;
    // selected position in adapter. It's -1 when nothing is selected.
    public int selectedPosition = -1;
    // selected text in view. Always corresponds to data in given position.
    public CharSequence selectedText;
    // desired width of drop-down, wrap content, match parent, or fixed size in pixels.
    public int dropDownWidth;
    // minimum width of drop-down in pixels
    public int dropDownMaxWidth;
    // edges that should receive touch events that are directed to neighbour view
    public int touchDelegateEdges;
    // Whether text of the edit view can be kept when no item in the adapter matches it.
    // If true and item isn't found, then event is send to onUnknownText()
    // If false the text of the selected item is restored
    public boolean allowUnknownText;
    /**
     * A single instance, so that setAdapter can unregister it from the previous adapter.
     */
    public final DataSetObserver dataObserver = new AdapterDataObserver();

    public TwsSpinnerEditor(Context context, AttributeSet attrs) {
        this(context, attrs, ColorIds.twsSpinnerEditorStyle);
    }

    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, LayoutIds.spinnerEditorPopup, ViewIds.spinnerEditorList);
    }

    /**
     * The popup layout is inflated without a parent. listViewId must name a ListView inside it,
     * because initViews uses the list immediately.
     */
    public TwsSpinnerEditor(Context context, AttributeSet attrs, int defStyleAttr, int mainLayoutId,
                            int listViewId) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainLayout = inflater.inflate(mainLayoutId, null);
        ListView list = mainLayout.findViewById(listViewId);
        initViews(context, attrs, defStyleAttr, mainLayout, list);
    }

    /**
     * The order matters. Styled attributes and the popup are set up first, then the three children
     * are created and added through super.addView, since this class's own addView overloads throw.
     * onInitViews runs last, once everything exists.
     */
    public final void initViews(Context context, AttributeSet attrs, int defStyleAttr, View mainLayout, ListView list) {
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        TypedArray stylable = context.getTheme().obtainStyledAttributes(attrs,
                StyleableAttrs.TwsSpinnerEditor,
                defStyleAttr,
                0);
        boolean showArrows = true;
        // try/finally recycles the TypedArray even if reading an attribute throws.
        try {
            dropDownList = list;
            dropDownList.setClickable(true);
            dropDownList.setOnItemClickListener(new ItemClickListener());
            popupWindow = new PopupWindow(context, attrs, defStyleAttr);
            popupWindow.setFocusable(true);
            popupWindow.setContentView(mainLayout);

            showArrows = stylable.getBoolean(StyleableAttrs.TwsSpinnerEditor_showArrows, true);
            dropDownWidth = stylable.getLayoutDimension(StyleableAttrs.TwsSpinnerEditor_dropDownWidth,
                    LayoutParams.MATCH_PARENT);
            // -1 when the attribute is absent. showPopup uses this value as a lower bound on the
            // popup width.
            dropDownMaxWidth = stylable.getDimensionPixelSize(StyleableAttrs.TwsSpinnerEditor_dropDownMinWidth, -1);
            touchDelegateEdges = stylable.getInt(StyleableAttrs.TwsSpinnerEditor_touchDelegateEdges, 0);
            // Only a mask exactly equal to EDGE_LEFT (4) or EDGE_RIGHT (8) is mirrored. Any other
            // mask passes through unchanged.
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                // in RTL the left and right edges are swapped
                if (touchDelegateEdges == EDGE_LEFT) {
                    touchDelegateEdges = EDGE_RIGHT;
                } else if (touchDelegateEdges == EDGE_RIGHT) {
                    touchDelegateEdges = EDGE_LEFT;
                }
            }

        } finally {
            stylable.recycle();
        }

        editText = new EditText(context, attrs, android.R.attr.spinnerItemStyle);
        // The child has no id and does not save its own state. The text is persisted by this
        // view's SavedState instead.
        editText.setId(View.NO_ID);
        editText.setSaveEnabled(false);
        editText.setBackground(null);
        // Typed text is committed through setSelection on an editor action and on focus loss.
        editText.setOnEditorActionListener(this::onEditorAction);
        editText.setOnFocusChangeListener(this::onEditorFocusChange);
        editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editText.setFocusableInTouchMode(true);
        editText.setClickable(true);
        // Selecting all on focus lets a new value replace the old one as soon as the user types.
        editText.setSelectAllOnFocus(true);
        LayoutParams editTextLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        editText.setLayoutParams(editTextLayoutParams);
        editText.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        editText.setTextDirection(TEXT_DIRECTION_ANY_RTL);

        int arrowWidth = getResources().getDimensionPixelSize(DimenRes.spinnerArrowWidth);

        prevArrow = new View(context);
        prevArrow.setBackgroundResource(ResourceIds.spinnerArrowPrevious);
        // The plain View steps back by one position and the Button below steps forward by one.
        prevArrow.setOnClickListener(new StepClickListener(-1));
        prevArrow.setOnTouchListener(new ClickTouchListener());
        ViewGroup.LayoutParams leftArrowParams = new ViewGroup.LayoutParams(arrowWidth,
                ViewGroup.LayoutParams.MATCH_PARENT);
        prevArrow.setLayoutParams(leftArrowParams);

        nextArrow = new Button(context);
        nextArrow.setBackgroundResource(ResourceIds.spinnerArrowNext);
        nextArrow.setOnClickListener(new StepClickListener(1));
        nextArrow.setOnTouchListener(new ClickTouchListener());
        ViewGroup.LayoutParams rightArrowParams = new ViewGroup.LayoutParams(arrowWidth,
                ViewGroup.LayoutParams.MATCH_PARENT);
        nextArrow.setLayoutParams(rightArrowParams);

        // GONE arrows are skipped by layoutArrowView, so the EditText takes the full content
        // width.
        if (!showArrows) {
            prevArrow.setVisibility(View.GONE);
            nextArrow.setVisibility(View.GONE);
        }

        // The child order is fixed: the EditText at index 0, the previous arrow at 1 and the next
        // arrow at 2.
        super.addView(editText, -1, editText.getLayoutParams());
        super.addView(prevArrow, -1, prevArrow.getLayoutParams());
        super.addView(nextArrow, -1, nextArrow.getLayoutParams());

        onInitViews(context, attrs, defStyleAttr, mainLayout, list);
    }

    /**
     * Notifies ui of the fact that the child views are configured.
     */
    public void onInitViews(Context context, AttributeSet attrs, int defStyleAttr, View mainLayout,
                            ListView list) {

    }

    /**
     * Places an arrow at the trailing edge, right in LTR and left in RTL, then cuts its width out
     * of contentRect. Example: width 300, no padding and 40 px arrows in LTR. The previous arrow
     * lands at 260–300, the next arrow at 220–260, and the EditText at 0–220.
     */
    public final void layoutArrowView(View view) {
        if (view.getVisibility() != GONE) {
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                view.layout(contentRect.left, contentRect.top, contentRect.left + view.getMeasuredWidth(), contentRect.top + view.getMeasuredHeight());
                contentRect.left += view.getMeasuredWidth();
            } else {
                view.layout(contentRect.right - view.getMeasuredWidth(), contentRect.top, contentRect.right, contentRect.top + view.getMeasuredHeight());
                contentRect.right -= view.getMeasuredWidth();
            }
        }
    }

    @Override
    public void addView(View child) {
        throw new UnsupportedOperationException("addView(View) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView(View, int) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, int, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView(View, int, int) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, LayoutParams) is not supported in TwsSpinnerEditor");
    }

    @Override
    public void onDetachedFromWindow() {
        // Dismissing here keeps the popup from staying on screen after this view leaves its
        // window.
        popupWindow.dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The rect is in local coordinates, so the right and bottom edges come from r - l and b -
        // t minus the padding.
        contentRect.left = getPaddingLeft();
        contentRect.top = getPaddingTop();
        contentRect.right = r - l - getPaddingRight();
        contentRect.bottom = b - t - getPaddingBottom();

        layoutArrowView(prevArrow);
        layoutArrowView(nextArrow);
        editText.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
        // The delegate is recomputed after every layout, because the hit rect depends on this
        // view's current position.
        updateTouchDelegate();
    }

    /**
     * The parent must be a View. With no edges, the parent's touch delegate is cleared whoever set
     * it. Otherwise each flagged side of the hit rect is stretched to the parent's edge. Example:
     * hit rect (10,5,110,45) in a 200x50 parent with mask 10 becomes (10,5,200,50).
     */
    public final void updateTouchDelegate() {
        View parent = (View) getParent();
        if (this.touchDelegateEdges == 0) {
            parent.setTouchDelegate(null);
        } else {
            getHitRect(hitRect);
            // do not attach delegate while the hit rect is still empty
            if (hitRect.left == 0 &&
                    hitRect.top == 0 &&
                    hitRect.right == 0 &&
                    hitRect.bottom == 0) {
                return;
            }
            boolean shouldAttach = false;
            if ((touchDelegateEdges & EDGE_RIGHT) > 0) {
                shouldAttach = true;
                hitRect.right = parent.getWidth();
            }
            if ((touchDelegateEdges & EDGE_BOTTOM) > 0) {
                shouldAttach = true;
                hitRect.bottom = parent.getHeight();
            }
            if ((touchDelegateEdges & EDGE_LEFT) > 0) {
                shouldAttach = true;
                hitRect.left = 0;
            }
            if ((touchDelegateEdges & EDGE_TOP) > 0) {
                shouldAttach = true;
                hitRect.top = 0;
            }
            if (shouldAttach) {
                parent.setTouchDelegate(new ExpandedTouchDelegate(hitRect, this));
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children receive the parent's specs unchanged. This view's own size then comes from the
        // default View measurement.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState. The saved text is applied only if an
        // adapter is already set, and that path also notifies the listener.
        SavedState wasSavedState = (SavedState) state;
        super.onRestoreInstanceState(wasSavedState.getSuperState());

        if (adapter != null) {
            setSelection(wasSavedState.savedText);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable originalState = super.onSaveInstanceState();
        SavedState saveState = new SavedState(originalState);
        saveState.savedText = editText.getText().toString();
        return saveState;
    }

    /**
     * Reports the current selectedPosition, so callers must update it before calling.
     */
    public final void dispatchSelectionChange() {
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, selectedPosition);
        }
    }

    /**
     * @param syncText if true first syncs text from the editor with the value of this component.
     * @return return selected object
     */
    public Object getSelectedItem(boolean syncText) {
        // While the editor is focused, typed text is committed first. That commit may dispatch a
        // selection change. With no selection the method returns null.
        if (syncText && editText.hasFocus()) {
            setSelection(editText.getText());
        }
        if (selectedPosition != -1) {
            return adapter.getItem(selectedPosition);
        }
        return null;
    }

    public Object getSelection() {
        return getSelectedItem(true);
    }

    public Spannable getText() {
        return editText.getText();
    }

    /**
     * Hide input method. When the input method is hidden while the popup is shown, the popup frame is adjusted.
     */
    public void hideInputMethod() {
        // The callback runs on this view's handler. Only when the keyboard was actually hidden and
        // the popup is showing, on versions before Android 11, is the popup's bottom edge
        // recomputed and its height updated to bottom minus top.
        inputMethodManager.hideSoftInputFromWindow(
                getWindowToken(), 0, new ResultReceiver(getHandler()) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode == InputMethodManager.RESULT_HIDDEN) {
                            if (popupWindow.isShowing()) {
                                if (!ScreenMetrics.isAndroid11Plus) {
                                    popupPadding.bottom = ScreenMetrics.getHeightPixels(getContext(),
                                            false, true);
                                    popupWindow.update(WindowManager.LayoutParams.MATCH_PARENT,
                                            popupPadding.bottom - popupPadding.top);
                                }
                            }
                        }
                    }
                }
        );
    }

    public void setOnItemSelectedListener(OnItemSelectedListener selectedListener) {
        this.onItemSelectedListener = selectedListener;
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    /**
     * The full path: rewrite the editor text and notify the listener.
     */
    public void setSelection(CharSequence enteredText) {
        applySelection(enteredText, true, true);
    }

    public void onEditorFocusChange(View focused, boolean hasFocus) {
        if (!hasFocus) {
            setSelection(editText.getText());
        }
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Commits on every editor action. DONE also clears focus, which triggers
        // onEditorFocusChange and a second commit. That second commit does not dispatch again,
        // because the position and text are already unchanged.
        setSelection(editText.getText());
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            editText.clearFocus();
        }
        // Returning false lets the EditText's default action handling still run.
        return false;
    }

    /**
     * Called to notify UI that entered text is unknown to adapter.
     */
    public void onUnknownText(CharSequence itemText) {

    }

    @Override
    public boolean performClick() {
        // The popup path runs only when no click listener consumed the click. It reports the click
        // as performed even if the popup was already showing.
        boolean performed = super.performClick();
        if (!performed) {
            if (!popupWindow.isShowing()) {
                // The frame is computed once on the first click and reused for every later popup.
                if (popupPadding == null) {
                    if (ScreenMetrics.isAndroid11Plus) {
                        popupPadding = ScreenMetrics.getSafeArea(getContext());
                    } else {
                        popupPadding = new Rect();
                        getWindowVisibleDisplayFrame(popupPadding);
                    }
                }
                hideInputMethod();
                showPopup();
            }
            performed = true;
        }
        return performed;
    }

    public final void showPopup() {
        if (adapter == null) {
            return;
        }
        // Committing focused text first makes the list open at the value the user typed.
        if (editText.hasFocus()) {
            setSelection(editText.getText());
        }
        int[] location = new int[2];
        getLocationOnScreen(location);

        ListView list = dropDownList;
        // Setting the same adapter again resets the list's state before scrolling.
        list.setAdapter(list.getAdapter());
        // Scrolls so that the selected row appears at the same screen height as this view.
        dropDownList.setSelectionFromTop(this.selectedPosition, location[1] - getListViewTopOffset());

        // WRAP_CONTENT measures the rows, MATCH_PARENT uses this view's inner width, and any other
        // value is a fixed pixel width. Example: width 300, padding 10 and 10, MATCH_PARENT gives
        // 280. With background padding of 8 on each side, the final width is 296.
        int popupWidth = dropDownWidth;
        if (dropDownWidth == LayoutParams.WRAP_CONTENT) {
            popupWidth = measureContentWidth();
        } else if (dropDownWidth == LayoutParams.MATCH_PARENT) {
            popupWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        }
        popupWidth = Math.max(popupWidth, dropDownMaxWidth);
        Rect background = new Rect();
        popupWindow.getBackground().getPadding(background);
        popupWidth = popupWidth + background.left + background.right;
        popupWindow.setWidth(popupWidth);
        // The popup is as tall as the frame and is placed at its top, so the list covers the frame
        // vertically.
        popupWindow.setHeight(popupPadding.bottom - popupPadding.top);
        onPopupShowing();
        boolean rtl = (getLayoutDirection() == LAYOUT_DIRECTION_RTL);
        popupWindow.showAtLocation(this,
                Gravity.NO_GRAVITY,
                rtl ? popupPadding.left + location[0] + getWidth() - popupWidth - background.left
                        : (location[0] + popupPadding.left) - background.left,
                popupPadding.top
        );
    }

    /**
     * @return top offset of ListView relative to root screen view. Ths method is called in showPopup().
     * Adjust returned value in subclasses to correct scrolling to selected position
     */
    public int getListViewTopOffset() {
        // Example: a frame top of 24 and background top padding of 8 give 32.
        Rect background = new Rect();
        popupWindow.getBackground().getPadding(background);
        return popupPadding.top + background.top;
    }

    /**
     * Measure the width of content views in the list, to find desired width of the popup list.
     *
     * @return width for desired width of the popup list.
     */
    public final int measureContentWidth() {
        // Side effect: this view's padding is overwritten with its background's padding before
        // measuring.
        applyBackgroundPadding();
        if (adapter == null) {
            return 0;
        }

        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int maximumWidth = 0;
        final int selectedPos = Math.max(0, selectedPosition);
        // Measures up to HALF_ITEM_COUNT_TOP rows starting at the selection, plus the first and
        // last rows. Example: 100 items with selection 10 gives rows 10 to 12 and itemCount 5.
        // Index 13 maps to row 0 and index 14 to row 99.
        final int partialBottom = Math.min(adapter.getCount(), selectedPos + HALF_ITEM_COUNT_TOP);
        int partialTop = Math.max(0, partialBottom - HALF_ITEM_COUNT_TOP);
        int itemCount = partialBottom - partialTop;
        if (partialTop > 0) {
            itemCount++;
        }
        if (partialBottom < adapter.getCount()) {
            itemCount++;
        }

        View viewStub = null;
        int currentType = 0;
        for (int i = 0; i < itemCount; i++) {
            int position = partialTop + i;
            if (position >= partialBottom) {
                if (partialTop > 0 && position == partialBottom) {
                    position = 0;
                } else {
                    position = adapter.getCount() - 1;
                }
            }
            int positionType = adapter.getItemViewType(position);
            // A recycled view is passed back only for rows of the same view type. A type change
            // drops the stub.
            if (positionType != currentType) {
                viewStub = null;
                currentType = positionType;
            }
            viewStub = adapter.getView(position, viewStub, this);
            ViewGroup.LayoutParams layoutParams = viewStub.getLayoutParams();
            if (layoutParams == null) {
                // give the item view default layout params
                viewStub.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            // UNSPECIFIED specs let each row report its natural width.
            viewStub.measure(widthMeasureSpec, heightMeasureSpec);
            maximumWidth = Math.max(maximumWidth, viewStub.getMeasuredWidth());
        }
        return maximumWidth;
    }

    public final void applyBackgroundPadding() {
        Drawable background = getBackground();
        if (background != null) {
            Rect padding = new Rect();
            background.getPadding(padding);
            setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
    }

    /**
     * The adapter must not be null. The observer moves from the old adapter to the new one.
     * Position 0 is selected without notifying the listener. An empty adapter leaves
     * selectedPosition at -1 and the editor text unchanged.
     */
    public void setAdapter(T adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataObserver);
        this.selectedPosition = this.adapter.getCount() > 0 ? 0 : -1;
        if (selectedPosition != -1) {
            this.selectedText = this.adapter.getItemText(selectedPosition);
            editText.setText(selectedText);
        }
        editText.setInputType(this.adapter.getInputType());
        dropDownList.setAdapter(this.adapter);
    }

    public void setAllowUnknownText(boolean enabled) {
        this.allowUnknownText = enabled;
    }

    /**
     * This method will receive notification when popup is shown. Shown popup could be adjusted here.
     */
    public void onPopupShowing() {

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the editor and both arrows in step with this view's enabled state.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Select an item giving matching text
     *
     * @param enteredText - text that should be used as name of selected item
     * @param dispatch    whether dispatch selection
     * @param setText     whether set text into editor box
     */
    public void applySelection(CharSequence enteredText, boolean dispatch, boolean setText) {
        // There are three outcomes. A match rewrites the text and updates the selection. Unknown
        // text is kept and reported when allowUnknownText is set. Otherwise the previously
        // selected item's text is restored. An unknown or rejected entry leaves selectedPosition
        // unchanged.
        if (adapter != null) {
            int pos = adapter.findPosition(enteredText);
            if (pos != -1) {
                CharSequence itemText = adapter.getItemText(pos);
                if (setText) {
                    editText.setText(itemText);
                }
                // Comparing the text as well catches adapters that map different texts to the same
                // position. With QuantityAdapter at step 100, "250" and "260" both land on count -
                // 4 but produce different item text.
                if (selectedPosition != pos || !selectedText.equals(itemText)) {
                    selectedPosition = pos;
                    selectedText = itemText;
                    if (dispatch) {
                        dispatchSelectionChange();
                    }
                }
            } else if (allowUnknownText) {
                if (setText) {
                    editText.setText(enteredText);
                }
                if (dispatch) {
                    onUnknownText(enteredText);
                }
            } else {
                CommonUtils2.logWarning("Text = \"" + enteredText + "\""
                        + " can't be selected, because there is not data item for that.");
                if (selectedPosition != -1) {
                    // rollback editText content
                    if (setText) {
                        // setTextKeepState restores the text while keeping the current cursor
                        // state.
                        editText.setTextKeepState(adapter.getItemText(selectedPosition));
                    }
                }

            }
        } else {
            CommonUtils2.logWarning("Adapter must be set before setSelection(CharSequence) is called on TwsSpinnerEditor");
        }
    }

    public PopupWindow getPopup() {
        return popupWindow;
    }

    public interface OnItemSelectedListener {

        void onItemSelected(TwsSpinnerEditor<? extends SpinnerAdapter2> spinner, int position);
    }

    /**
     * Simple click listener that changes selected position on click of arrow views.
     */
    public class StepClickListener implements OnClickListener {

        public final int stepSize;

        public StepClickListener(int stepSize) {
            super();
            this.stepSize = stepSize;
        }

        @Override
        public void onClick(View v) {
            // Needs more than one item. Typed text is applied first without notifying, so the step
            // starts from the typed value.
            if (adapter != null && adapter.getCount() > 1) {
                if (editText.hasFocus()) {
                    // if editText has user input, then it's contents should be applied first.
                    applySelection(editText.getText(), /*dispatch*/ false, /*setText*/ true);
                }
                // Example: 5 items at position 4 stepping +1 gives 5, which is clamped to 4.
                // Stepping -1 from -1 or 0 is clamped to 0. The listener is notified even when the
                // position does not change.
                int nextItem = selectedPosition + stepSize;
                if (stepSize > 0 && nextItem < selectedPosition) { // overflow
                    nextItem = Integer.MAX_VALUE; // maximum int value
                }
                nextItem = Math.min(nextItem, adapter.getCount() - 1);
                nextItem = Math.max(nextItem, 0);
                selectedPosition = nextItem;
                selectedText = adapter.getItemText(selectedPosition);
                editText.setText(selectedText);
                dispatchSelectionChange();
            }
        }
    }

    /**
     * Listens to clicks on list items and apply selection.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Picks go through setSelection, the same path as typed text, and then close the
            // popup.
            setSelection(adapter.getItemText(position));
            popupWindow.dismiss();
        }
    }

    /**
     * On any data change the current position is kept if it is still in range. Otherwise the
     * selection is cleared to -1 with empty text. The editor text is rewritten and the listener is
     * not notified.
     */
    public class AdapterDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            CharSequence text;
            if (selectedPosition >= 0 && selectedPosition < adapter.getCount()) {
                text = adapter.getItemText(selectedPosition);
            } else {
                selectedPosition = -1;
                text = "";
            }
            editText.setText(text);
            selectedText = text;
        }
    }


    /**
     * The parcel holds the super state followed by savedText. The Parcel constructor reads them
     * back in that same order.
     */
    public static class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        public String savedText = "";

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            savedText = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(savedText);
        }
    }


    /**
     * findPosition returns -1 when nothing matches, which TwsSpinnerEditor treats as not found.
     * getInputType sets the editor's keyboard type when the adapter is attached.
     */
    public interface SpinnerAdapter2 extends ListAdapter {

        int getInputType();

        /**
         * Return a position of adapter value name equals to {@code text}
         */
        int findPosition(CharSequence text);

        /**
         * Return a text representation of value at given index, to put it to editor's input view.
         */
        CharSequence getItemText(int position);
    }
}
