/*
 * A mutable parameter bag, filled with chained setters that each return this, and then passed to
 * an order field's constructor. It holds the host activity and view, the item list, the listener,
 * flags, and up to six view ids. Each view id starts at Integer.MAX_VALUE, which getActionView
 * treats as not set. Field widgets read these values back with the getters. For example, a switch
 * field puts its switch id in the first index and its label id in the second.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import java.util.List;

public class OrderEditorParams {

    public Activity activity;
    public View view;
    /**
     * Integer.MAX_VALUE marks an index that was never set; getActionView checks for it before any
     * lookup.
     */
    public int firstIndex = Integer.MAX_VALUE;
    public int secondIndex = Integer.MAX_VALUE;
    public int thirdIndex = Integer.MAX_VALUE;
    public int fourthIndex = Integer.MAX_VALUE;
    public int fifthIndex = Integer.MAX_VALUE;
    public int sixthIndex = Integer.MAX_VALUE;
    public List items;
    public boolean enabled = true;
    public boolean selected;
    public OrderScreenHost parent;
    public OrderParamItem.OrderParamListener listener;
    /**
     * Stays null until setValue is called, so callers can tell "not given" apart from false.
     */
    public Boolean value;
    /** The field's text is a privacy-mode text that this field shows in clear. */
    public boolean privacyEnabled;

    public Boolean getValue() {
        return value;
    }

    public OrderEditorParams setActivity(Activity a) {
        activity = a;
        return this;
    }

    public OrderParamItem.OrderParamListener getListener() {
        return listener;
    }

    public OrderEditorParams setListener(OrderParamItem.OrderParamListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public OrderEditorParams setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public View getView() {
        return view;
    }

    public OrderEditorParams setView(View view) {
        this.view = view;
        return this;
    }

    public OrderEditorParams setItems(List items) {
        this.items = items;
        return this;
    }

    public List getItems() {
        return items;
    }

    public int getFifthIndex() {
        return fifthIndex;
    }

    public OrderEditorParams setFifthIndex(int fifthIndex) {
        this.fifthIndex = fifthIndex;
        return this;
    }

    public int getSixthIndex() {
        return sixthIndex;
    }

    public OrderEditorParams setSixthIndex(int sixthIndex) {
        this.sixthIndex = sixthIndex;
        return this;
    }

    public int getSecondIndex() {
        return secondIndex;
    }

    public OrderEditorParams setSecondIndex(int secondIndex) {
        this.secondIndex = secondIndex;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public OrderEditorParams setFirstIndex(int firstIndex) {
        this.firstIndex = firstIndex;
        return this;
    }

    public OrderScreenHost getParent() {
        return parent;
    }

    public OrderEditorParams setParent(OrderScreenHost parent) {
        this.parent = parent;
        return this;
    }

    public int getThirdIndex() {
        return thirdIndex;
    }

    public OrderEditorParams setThirdIndex(int thirdIndex) {
        this.thirdIndex = thirdIndex;
        return this;
    }

    public int getFourthIndex() {
        return fourthIndex;
    }

    public OrderEditorParams setFourthIndex(int fourthIndex) {
        this.fourthIndex = fourthIndex;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The id of the text view of the field: the fourth index. */
    public int getViewId() {
        // Returns the same number as getFourthIndex; it is only a view id if the caller stored one
        // there.
        return fourthIndex;
    }

    public boolean isPrivacyEnabled() {
        return privacyEnabled;
    }

    public OrderEditorParams setPrivacyEnabled(boolean privacyEnabled) {
        this.privacyEnabled = privacyEnabled;
        return this;
    }

    /** The view of the third index in the field's view, or null. */
    public View getActionView() {
        // Null when there is no view or the third index is unset; otherwise findViewById's result,
        // which may itself be null.
        return view != null && thirdIndex != Integer.MAX_VALUE ? view.findViewById(thirdIndex) : null;
    }

    public OrderEditorParams setValue(boolean value) {
        // The primitive is autoboxed, so after this call getValue never returns null.
        this.value = value;
        return this;
    }
}
