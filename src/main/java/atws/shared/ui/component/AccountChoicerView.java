/*
 * Shows the accounts supplied by an AccountController in a spinner and keeps the shown selection
 * in step with the controller and the app-wide selected account. The constructor creates the
 * controller, reads the XML style attributes and registers an AccountEventListener with the
 * controller. registerListener also registers it with the app model and builds the adapter.
 * Account events lead to rebuildAdapter or refresh, and both end in validateSelection. Touches
 * bypass the spinner's own popup and open the dropdown through the controller. Style setters
 * update both the view's fields, which are used when a new adapter is built, and the current
 * adapter.
 */
package atws.shared.ui.component;

import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.StyleableAttrs;
import app.resources.ViewIds;

import account.Account;
import account.AccountFilter;
import account.AccountListener3;
import account.AccountSelectionListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatSpinner;

import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;

import control.Control;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * Atom control which contains list of Account ids to select from and a title of the Account currently selected
 */

public class AccountChoicerView extends AppCompatSpinner {
    /**
     * Kept as one field instance so onDefaultAccountChanged can cancel a pending post of it with
     * removeCallbacks before posting it again.
     */
    public final Runnable refreshRunnable = () -> {
        refresh();
    };

    private void refresh() {
        rebuildAdapter();
        AccountChoicerHelper.fillViewVisibility(this);
    }

    /**
     * Raw ArrayAdapter of Account items. Each getView re-applies the colour, size, weight and icon
     * fields, so setter changes show only when rows are next bound.
     */
    public static class AccountSpinnerAdapter extends ArrayAdapter {
        public AccountSpinnerAdapter(Context context, int resource, int textViewResourceId, List objects, int textColor, float customTextSize, boolean boldAppearance, int accountIconId) {
            super(context, resource, textViewResourceId, objects);
            // A separate copy of the starting list, used by rebuildAdapter to decide whether this
            // adapter still matches the controller's accounts.
            items = new ArrayList(objects);
            textColor_ = textColor;
            customTextSize_ = customTextSize;
            boldAppearance_ = boldAppearance;
            ih = new AccountBackgroundBinder(context);
            accountIcon = accountIconId;
        }

        public List getItems() {
            return items;
        }

        public void setBold(boolean bold) {
            boldAppearance_ = bold;
        }

        public void setTextSize(float textSize) {
            customTextSize_ = textSize;
        }

        public void setTextColor(int textColor) {
            textColor_ = textColor;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows take their background from the binder for each account, while the
            // collapsed view is styled in getView.
            View view = super.getDropDownView(position, convertView, parent);
            Account rec = (Account) getItem(position);
            ih.bind(view, rec);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Account ad = (Account) getItem(position);
            final TextView tv = view.findViewById(ViewIds.account_text);

            // The real name is shown when the user is fully authenticated, the item is null (empty
            // text) or the account does not need authentication. Otherwise a placeholder string is
            // shown.
            if (getAppModel().getAuthStore().isFullyAuthenticated() || ad == null || !ad.requiresAuth()) {
                tv.setText(ad != null ? ad.getDisplayName() : (""));
            } else {
                tv.setText(StringIds.account_placeholder);
            }

            if (tv instanceof PrivacyModeTextView) {
                PrivacyModeTextView.updateFromAccountState((PrivacyModeTextView) tv, ad);
            }

            tv.setTextColor(textColor_);
            // Size is in pixels. A value of 0 or less keeps the size from the layout.
            if (customTextSize_ > 0)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, customTextSize_);
            // Both branches set a typeface, so a recycled row does not keep the weight it had
            // before setBold changed.
            if (boldAppearance_)
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            else
                tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.NORMAL));
            // -1 is the default from readAttributes when no icon attribute is set. A found icon is
            // tinted with the theme's primary text colour and shown at the end of the text with
            // 4dp padding.
            if (accountIcon != -1) {
                Drawable icon = AppCompatResources.getDrawable(tv.getContext(), accountIcon);
                if (icon != null) {
                    icon.setTint(BaseUIUtil.getThemeColor(tv.getContext(), android.R.attr.textColorPrimary));
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                    tv.setCompoundDrawablePadding(BaseUIUtil.dpToPx(4));
                    tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            return view;
        }

        public final List items;
        public final AccountBackgroundBinder ih;
        public int textColor_;
        public float customTextSize_;
        public boolean boldAppearance_;
        public final int accountIcon;
    }

    /**
     * One instance serves both as the controller listener and as the app model's account listener.
     */
    public class AccountEventListener implements AccountListener3, AccountSelectionListener {

        @Override
        public void onAccountsChanged(Account ad) {
            // The rebuild is sent through runOnUiThread so that adapter changes happen on the UI
            // thread.
            BaseTwsPlatform.runOnUiThread(AccountChoicerView.this::rebuildAdapter);
        }

        @Override
        public void onDefaultAccountChanged() {
            // Cancels any pending delayed refresh so that at most one is queued.
            handler.removeCallbacks(refreshRunnable);
            if (controller.getAccounts().contains(getAppModel().getSelectedAccount())) {
                BaseTwsPlatform.runOnUiThread(refreshRunnable);
            } else {
                // selected account is not in the list yet: refresh later
                handler.postDelayed(refreshRunnable, 1500);
            }
        }

        @Override
        public void accountSelected(Account account) {
            SpinnerAdapter adapter = getAdapter();
            // Acts only when an adapter exists and the account differs from the shown item, so
            // repeated notices for the same account do nothing.
            if (adapter != null && !StringUtils.areEqual(getSelectedItem(), account)) {
                Message msg = new Message();
                msg.what = UPDATE_SELECTION;
                // getPosition gives -1 for an account the adapter lacks. The handler ignores any
                // position outside the adapter.
                msg.arg1 = ((ArrayAdapter) adapter).getPosition(account);
                // The selection is applied later by message, so rebuildAdapter can drop it with
                // removeMessages if it replaces the adapter first.
                handler.sendMessage(msg);
                setSelectedAccount(account);
            }
        }

        /**
         * The no-argument Handler binds to the looper of the thread that builds the view, since
         * this field is created during construction.
         */
        public final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == UPDATE_SELECTION) {
                    SpinnerAdapter adapter = getAdapter();
                    if (adapter != null) {
                        if (msg.arg1 >= 0 && msg.arg1 < adapter.getCount()) {
                            setSelection(msg.arg1);
                        }
                    }
                }
            }
        };
    }

    /**
     * performClick routes here, so the dropdown comes from the controller rather than the
     * spinner's popup.
     */
    public void openDropdown() {
        controller.show15();
    }

    public void selectAccountById(long accountId) {
        controller.setRowHeight(accountId);
    }

    /**
     * The message code shared by accountSelected and the handler.
     */
    private static final int UPDATE_SELECTION = 1;
    public AccountSpinnerAdapter adapter;

    /**
     * A new adapter is built only when none is set, it is empty, the count differs or a controller
     * account is missing from the cached items. For example, cached [A,B] against controller [A,C]
     * is rebuilt, while [B,A] against cached [A,B] keeps the old adapter and its order.
     */
    public void rebuildAdapter() {
        List<Account> accounts = controller.getAccounts();
        if (getAdapter() == null || adapter == null || adapter.getCount() == 0 || adapter.getCount() != accounts.size() || !adapter.getItems().containsAll(accounts)) {
            adapter = new AccountSpinnerAdapter(getContext(), getItemLayoutRes(), ViewIds.account_text, accounts, textColor, customTextSize, boldAppearance, styleResId);
            adapter.setDropDownViewResource(LayoutIds.account_dropdown_item);
            this.setAdapter(adapter);
        }
        // Pending positions may refer to the old adapter, so they are dropped, and
        // validateSelection sets the selection again.
        listener.handler.removeMessages(UPDATE_SELECTION);
        validateSelection();
    }

    /**
     * Needs an adapter, so call it after rebuildAdapter. The account comes from the controller, or
     * else the app-wide account. If the adapter lacks it, the first item replaces it: through
     * switchAllocation under auto-select, or else set directly on the controller.
     */
    public void validateSelection() {
        Account selAcc = orDefaultAccount(controller.getSelectedAccount());
        // With an empty adapter the fallback is skipped and selAcc, possibly null, is passed on
        // unchanged.
        if (getChoicerAdapter().getCount() > 0) {
            if (selAcc == null || getChoicerAdapter().getPosition(selAcc) < 0) {
                int pos = 0;
                Account defAcc = (Account) getChoicerAdapter().getItem(pos);
                if (controller.isAutoSelect() && defAcc != null) {
                    AccountController.switchAllocation(defAcc, controller.isAllowAllAccounts(), getContext());
                } else {
                    controller.setSelectedAccount(defAcc);
                }
                CommonUtils2.logWithFlag(String.format("AccountChoicerView.updateAdapter: application global account %s is out of range for displaying screen, switching to %s", selAcc, defAcc), true);
                selAcc = defAcc;
            }
        }
        controller.selectAccount(selAcc);
    }

    public AccountSpinnerAdapter getChoicerAdapter() {
        return adapter;
    }

    /**
     * setAccountFilter removes the same filter from the controller.
     */
    public void setAccountSource(AccountFilter accountFilter) {
        controller.addListener(accountFilter);
    }

    public void setDisplayMode(ExpandableAllocationDisplayMode mode) {
        controller.setDisplayMode(mode);
    }

    public void setAccounts(List<String> list) {
        controller.setSelectedIds(list);
    }

    /**
     * Despite the name, this flag sets controller auto-select, which validateSelection uses to
     * choose switchAllocation.
     */
    public void setAllowAllAccounts(boolean b) {
        controller.setAutoSelect(b);
    }

    public AccountChoicerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The controller must exist before init, which registers the listener with it. textColor
        // is resolved from the theme first so readAttributes can use it as the default.
        controller = createController(getContext(), this);
        textColor = BaseUIUtil.resolveThemeColor(this, ColorIds.account_text_color);
        init(context, attrs);
    }

    public int getItemLayoutRes() {
        // When the controller expands on open, the compact row layout is used. isCompact reports
        // the same flag.
        return controller.isExpandedOnOpen() ? LayoutIds.account_item_compact : LayoutIds.account_item;
    }

    /**
     * A factory that subclasses can override. It runs inside the constructor, before any subclass
     * fields are initialized.
     */
    public AccountController createController(Context CONTEXT, View view) {
        return new AccountController(view);
    }

    public AccountController getController() {
        return controller;
    }

    /**
     * When true, onTouchEvent returns false, so touches pass through unhandled.
     */
    public boolean touchDisabled;

    public void setTouchDisabled(boolean touchDisabled) {
        this.touchDisabled = touchDisabled;
    }

    public void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        setLongClickable(false);
        // listener is a field initializer, so it already exists when the constructor body reaches
        // init.
        controller.addListener(listener);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes any dialog the controller opened, so none outlives the detached view.
        controller.dismissDialog();
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (touchDisabled) {
            return false;
        }
        // Every event is consumed, and a click fires only on ACTION_UP while enabled, which keeps
        // the spinner's built-in touch handling out.
        if (evt.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Does not call super, so the spinner's own popup never opens.
        openDropdown();
        return true;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        if (getChoicerAdapter() != null) {
            getChoicerAdapter().setTextColor(textColor);
        }
    }

    /**
     * The counterpart of registerListener. It also clears the controller's selection when the
     * selected account is not valid.
     */
    public void unregisterListener() {
        Control c = getAppModel();
        c.removeAccountListener(listener);
        Account defAcc = controller.getSelectedAccount();
        if (!Account.isValid(defAcc)) {
            controller.setSelectedAccount(null);
        }
    }

    public void registerListener() {
        Control c = getAppModel();
        c.addAccountListener(listener);
        // Builds at once so the view shows the current accounts without waiting for an account
        // event.
        rebuildAdapter();
    }

    public void setBoldAppearance(boolean boldAppearance) {
        this.boldAppearance = boldAppearance;
        if (getChoicerAdapter() != null) {
            getChoicerAdapter().setBold(boldAppearance);
        }
    }

    public void setCustomtextSize(float customTextSize) {
        this.customTextSize = customTextSize;
        if (getChoicerAdapter() != null) {
            getChoicerAdapter().setTextSize(customTextSize);
        }
    }

    public void readAttributes(Context context, AttributeSet attrs) {
        // The TypedArray is recycled in finally, even if a read throws and the exception is only
        // logged.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.account_choicer, 0, 0);
        try {
            textColor = a.getColor(StyleableAttrs.account_choicer_text_color, this.textColor);
            // 0 when absent, which the adapter treats as no size override.
            customTextSize = a.getInt(StyleableAttrs.account_choicer_text_size, 0);
            boldAppearance = a.getBoolean(StyleableAttrs.account_choicer_bold, false);
            // Holds the icon drawable's resource id, despite the name. -1 means no icon.
            styleResId = a.getResourceId(StyleableAttrs.account_choicer_icon, -1);
        } catch (Exception e) {
            CommonUtils2.logException(e);
        } finally {
            a.recycle();
        }
    }

    public static Control getAppModel() {
        return Control.getInstance();
    }

    public static Account orDefaultAccount(Account acc) {
        // Falls back to the app model's selected account when acc is null.
        return acc != null ? acc : getAppModel().getSelectedAccount();
    }

    //style of the account text
    public float customTextSize;
    public boolean boldAppearance;
    public int styleResId;
    public int textColor;
    public final AccountEventListener listener = new AccountEventListener();
    public final AccountController controller;

    public void setAccountFilter(AccountFilter accountFilter) {
        controller.removeListener(accountFilter);
    }

    /**
     * Sets expand-on-open, which also picks the compact row layout in getItemLayoutRes.
     */
    public void setAutoSelectFirst(boolean selectFirst) {
        controller.setExpandedOnOpen(selectFirst);
    }

    public boolean isCompact() {
        return controller.isExpandedOnOpen();
    }

    public Account getSelectedAccount() {
        return controller.getSelectedAccount();
    }

    public void setSelectedAccount(Account acc) {
        controller.setSelectedAccount(acc);
    }

    public void setSelectionEnabled(boolean enabled) {
        // Sets the controller flag that validateSelection passes to switchAllocation.
        controller.setAllowAllAccounts(enabled);
    }
}
