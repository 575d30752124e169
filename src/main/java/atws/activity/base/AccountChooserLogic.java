/*
 * Builds and maintains an account chooser panel for a fragment. init wires the selection listener,
 * builds the panel through setUpChooser and, when the auth store is active, subscribes to account
 * changes that rebuild the chooser on the UI thread. setUpChooser creates the panel once inside
 * chooserContainer, reconfigures it on every call and ends with restoreSelection, which re-selects
 * the globally selected account. Accounts the user picks go to the AuthorizationCallback helper.
 * release destroys the helper and unsubscribes, so it belongs after init.
 */
package atws.activity.base;

import app.resources.ColorIds;
import app.resources.ViewIds;

import auth.AuthorizationCallback;

import account.Account;
import account.AllocationDataHolder;
import account.DebitCardEntry;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.component.AccountChoicerPanel;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.Collections;
import java.util.List;

/**
 * Logic that is related to account chooser.
 */
public class AccountChooserLogic {

  public LinearLayout chooserContainer;
  public AccountChoicerPanel chooser;
  public AuthorizationCallback helper;
  public DebitCardEntry accountLogic;
  public AdapterView.OnItemSelectedListener itemSelectedListener;
  public final boolean showOrderContext;
  public final SharedBaseFragment fragment;

  /**
   * showOrderContext later decides whether the chooser view auto-selects its first entry.
   */
  public AccountChooserLogic(SharedBaseFragment fragment, boolean showOrderContext) {
    this.fragment = fragment;
    this.showOrderContext = showOrderContext;
  }

  public void init(final View view) {
    chooserContainer = view.findViewById(ViewIds.account_chooser_container);
    itemSelectedListener = new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        // An item is either an Account or something whose string form findAccount resolves to one;
        // when that lookup gives null, the selection never reaches the helper.
        final Object item = getChooser(AccountChooserLogic.this).getAccountChoicerView().getItemAtPosition(position);
        final Account account;
        if (item instanceof Account) {
          account = (Account) item;
        } else {
          account = AllocationDataHolder.findAccount(item.toString());
        }
        if (account != null) {
          getHelper(AccountChooserLogic.this).onAccountSelected(account);
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    };
    // The helper is assigned only after this call; the listener reads it through getHelper at the
    // moment an item is selected.
    setUpChooser();

    helper = new AuthorizationCallback(view, null);
    // Only an active auth store gets an account-change subscription; otherwise accountLogic stays
    // null and release skips unsubscribing.
    if (Control.instance().getAuthStore().isActive()) {
      accountLogic = new DebitCardEntry("AccountChooserLogic") {
        @Override public void onAccountsChanged() {
          // The rebuild is posted to the UI thread because setUpChooser changes views.
          BaseTwsPlatform.runOnUiThread(() -> refreshChooser());
        }

        public final void refreshChooser() {
          AccountChooserLogic.this.setUpChooser();
        }
      };
      accountLogic.subscribe();
    } else {
      accountLogic = null;
    }

  }

  public void setUpChooser() {
    final List<String> accountEntries = Collections.emptyList();
    // When the allocation holder disallows the primary chooser mode, nothing is set up and chooser
    // can stay null, which onPause and onResume check for.
    if (Control.instance().getAllocationHolder().isAllowed(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER, accountEntries)) {
      // The panel is created and added to the container once; later calls only reconfigure the
      // same view.
      if (chooser == null) {
        FragmentActivity activity = fragment.getActivity();
        chooser = AccountChoicerPanel.createWithOptions(activity, fragment.getLayoutId(), false, true, BaseUIUtil.getThemeColor(activity, ColorIds.account_chooser_color), true);
        chooser.addTo(chooserContainer);
      }
      AccountChoicerView currentView = chooser.getAccountChoicerView();
      currentView.selectAccountById(130L);
      currentView.setAllowAllAccounts(true);
      currentView.setAutoSelectFirst(showOrderContext);

      // With more than one account, the globally selected one is preset, falling back to
      // Account.DEFAULT when none is selected or it is not selectable.
      boolean hasManyAccounts = AllocationDataHolder.getAccounts(130L).size() > 1;
      if (hasManyAccounts) {
        Account account = Control.instance().getSelectedAccount();
        if (account == null || !account.isSelectable()) {
          account = Account.DEFAULT;
        }
        currentView.setSelectedAccount(account);
      }
      currentView.setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
      currentView.setAccounts(accountEntries);
      currentView.setOnItemSelectedListener(itemSelectedListener);
      restoreSelection();
    }
  }

  public void onPause() {
    if (chooser != null) {
      chooser.activate();
    }
  }

  public void onResume() {
    if (chooser != null) {
      chooser.deactivate();
    }
  }

  public final void restoreSelection() {
    final AccountChoicerView accountChoicerView = chooser.getAccountChoicerView();
    final Account selAccount = Control.instance().getSelectedAccount();
    accountChoicerView.rebuildAdapter();
    // Without a globally selected account, the rebuilt adapter keeps its positions and is only
    // validated.
    if (null != selAccount) {
      // reset the selection without notifying the listener
      accountChoicerView.setOnItemSelectedListener(null);
      accountChoicerView.setSelected(false);
      accountChoicerView.setSelection(0, false);
      accountChoicerView.setOnItemSelectedListener(itemSelectedListener);
      int cnt = accountChoicerView.getCount();
      // Linear search by equals; if no item matches, the selection stays at position 0, set above
      // without notifying the listener.
      for (int i = 0; i < cnt; i++) {
        if (accountChoicerView.getItemAtPosition(i).equals(selAccount)) {
          accountChoicerView.setSelection(i);
          break;
        }
      }
    }
    accountChoicerView.validateSelection();
  }

  public static AccountChoicerPanel getChooser(AccountChooserLogic logic) {
    return logic.chooser;
  }

  public static AuthorizationCallback getHelper(AccountChooserLogic logic) {
    return logic.helper;
  }

  public void release() {
    if (helper != null) {
      helper.destroy();
    }
    if (accountLogic != null) {
      accountLogic.unsubscribe();
    }
  }
}
