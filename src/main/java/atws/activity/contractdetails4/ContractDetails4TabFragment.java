/*
 * Hosts one contract-details tab as a stack of child section fragments, with the tab chosen by the
 * descriptor named in the "tab_key" argument. onCreateGuarded2 resolves the tab's section
 * descriptors and listens for "bottomSheetHeightChanged" broadcasts, which pass a height to the
 * sections container through RecordUiUtils.applyMargins. updateRecordView adds fragments for the
 * allowed sections when a new record key arrives. updateSections forwards later records to the
 * section fragments that already exist. Dialog creation and dialog actions go to the child
 * fragments first and reach the base class only when no child takes them.
 */
package atws.activity.contractdetails4;

import app.logging.StringUtils;

import contractdetails4.section.ContractDetails4SectionSubscription;

import resources.StringResources;

import account.Account;
import account.AccountFilter;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.RecordUiUtils;
import atws.util.UiUtil;

import control.FixTagChangesSet;
import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;

import utils.KeyValuePair;

public class ContractDetails4TabFragment extends ContractDetails4BaseFragment<ContractDetails4SectionSubscription> implements AccountFilter {
    /**
     * Set in onAttach before super.onAttach. onCreateGuarded2 and getSubscriptionKey dereference
     * it without a null check.
     */
    public ContractDetails4TabDescriptor tabDescriptor;
    /**
     * Stays null until onCreateGuarded2 runs, and the methods that read it check for null.
     */
    public List<ContractDetails4SectionDescriptor> sectionDescriptors;
    /**
     * Looked up lazily in applyHeight and cached there. clearRootView resets it so that the next
     * view is looked up again.
     */
    public ViewGroup sectionsContainer;
    public String lastRecordKey;
    /**
     * Together with lastRecordKey, this flag makes updateRecordView skip repeat updates for a key
     * it has already loaded. onCreateGuarded2 resets it to false.
     */
    public boolean needsReload;

    public final BroadcastReceiver heightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A missing intent or missing extras gives a null height. When the extras lack
            // "heightValue", Bundle.getInt returns 0.
            Integer height = (intent != null && intent.getExtras() != null) ?
                    intent.getExtras().getInt("heightValue") : null;
            applyHeightTo(ContractDetails4TabFragment.this, height);
        }
    };

    public int getSectionsContainerId() {
        return R.id.sections_container;
    }

    /**
     * Resolves each section descriptor's fragment by tag and drops fragments that are not found or
     * are not BaseFragmentHost. The list is empty before the descriptors load.
     */
    public final List<BaseFragmentHost> getTabFragments() {
        List<BaseFragmentHost> result = new ArrayList<>();
        FragmentManager m = getChildFragmentManager();
        if (sectionDescriptors != null) {
            result = sectionDescriptors.stream()
                    .map(ContractDetails4SectionDescriptor::fragmentTag)
                    .map(m::findFragmentByTag)
                    .filter(f -> f instanceof BaseFragmentHost).map(f -> (BaseFragmentHost) f)
                    .collect(Collectors.toList());
        }
        return result;
    }


    @Override
    public boolean onDialogAction(int requestCode, Dialog dialog, Bundle args) {
        // The first child fragment that handles the action wins, and children are asked in
        // section-descriptor order.
        for (BaseFragmentHost tabFragment : getTabFragments()) {
            if (tabFragment.onDialogAction(requestCode, dialog, args)) {
                return true;
            }
        }
        return super.onDialogAction(requestCode, dialog, args);
    }

    @Override
    public ContractDetails4SectionSubscription createSubscription(BaseSubscription.SubscriptionKey subKey, ContractDetails4SectionFragLogic sectionLogic, ContractDetailsViewModel viewModel, Object... subParams) {
        // subParams are ignored, and every subscription is created with the TAB_CONTAINER
        // position.
        return new ContractDetails4SectionSubscription(subKey, sectionLogic, viewModel, ContractDetails4SectionDescriptor.TAB_CONTAINER);
    }

    public int getLayoutId4() {
        return R.layout.contract_details_4_tab;
    }

    public final boolean isSectionVisible(Record r, ContractDetails4SectionDescriptor sectionDescriptor) {
        return sectionDescriptor.sectionAllowed(r, tabDescriptor);
    }

    @Override
    public void updateRecordView(Record r, FixTagChangesSet fixUpdate) {
        String recKey = r.recordKey();
        if (!isDestroyedFlag()) {
            // Example: with first key "A", needsReload is false, so sections are added and the key
            // is recorded. A later update with "A" is skipped, while an update with "B" runs
            // again.
            if (!(needsReload && StringUtils.equals(recKey, lastRecordKey))) {
                needsReload = true;
                lastRecordKey = recKey;
                FragmentManager fm = getChildFragmentManager();
                // All added sections share one transaction. commitNow commits it synchronously, so
                // the fragments exist when this method returns. An empty transaction is not
                // committed.
                FragmentTransaction tr = fm.beginTransaction();
                if (sectionDescriptors != null && tabDescriptor != null) {
                    sectionDescriptors.stream().filter(section -> isSectionAllowed(r, tabDescriptor, section))
                            .filter(ContractDetails4SectionDescriptor::showsToUser)
                            .forEach(section -> addSectionFragment(fm, r, tr, section));
                }
                if (!tr.isEmpty()) {
                    tr.commitNow();
                }
            }
        }
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded2(savedInstanceState);
        // Depends on onAttach having set tabDescriptor earlier in the lifecycle.
        sectionDescriptors = tabDescriptor.getSections(getSectionLogic().requireContractDetails());
        needsReload = false;

        Context ctx = getContext();
        if (ctx != null) {
            // This receiver is unregistered in onDestroy.
            LocalBroadcastManager.getInstance(ctx).registerReceiver(heightReceiver,
                    new IntentFilter("bottomSheetHeightChanged"));
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId4(), container, false);
        if (shouldShowDividers()) {
            // Dividers always use R.id.sections_container, whatever getSectionsContainerId
            // returns, and that view must be a LinearLayout.
            LinearLayout sectionsContainer = (LinearLayout) view.findViewById(R.id.sections_container);
            sectionsContainer.setDividerDrawable(AppCompatResources.getDrawable(view.getContext(), R.drawable.contract_details_4_sections_divider));
            sectionsContainer.setDividerPadding(StringResources.getDimensionPixelSize(R.dimen.contract_details_4_divider_padding));
            sectionsContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        return view;
    }

    public final void addSectionFragment(FragmentManager fragmentManager, Record r, FragmentTransaction transaction, ContractDetails4SectionDescriptor section) {
        String tag = section.fragmentTag();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // A fragment already attached under the same tag is left in place, so repeated calls add
        // no duplicates.
        if (fragment == null) {
            fragment = section.createFragment();
            fragment.setArguments(ContractDetails4SectionDescriptor.prepareFragmentBundle(
                    section, r, getSectionLogic().requireContractDetails(), ContractDetails4SectionDescriptor.SectionPosition.MAIN,
                    requireArguments().getInt("atws.intent.counter", Integer.MAX_VALUE),
                    requireArguments().getInt("atws.activity.contractdetails4.carousel_idx", Integer.MAX_VALUE)
            ));
            transaction.add(R.id.sections_container, fragment, tag);
        }
    }

    /**
     * Does nothing for sections whose fragments are not created yet.
     */
    public void updateSections(Record r) {
        if (tabDescriptor != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            // Only sections that are allowed, shown to the user and already backed by a
            // ContractDetails4Fragment receive onRecordUpdated.
            tabDescriptor.contractDetailsSubscribers(getSectionLogic().requireContractDetails())
                    .filter(s -> isSectionVisible(r, s))
                    .filter(ContractDetails4SectionDescriptor::showsToUser)
                    .map(s -> fragmentManager.findFragmentByTag(getSectionTag(s)))
                    .filter(ContractDetails4TabFragment::isSectionFragment)
                    .forEach(f -> updateSectionRecord(r, f));
        }
    }

    public static boolean isSectionFragment(Fragment fragment) {
        return fragment instanceof ContractDetails4Fragment;
    }

    public static void updateSectionRecord(Record r, Fragment f) {
        ContractDetails4Fragment fragment = (ContractDetails4Fragment) f;
        fragment.onRecordUpdated(r);
    }

    @Override
    public void clearRootView() {
        sectionsContainer = null;
        super.clearRootView();
    }

    /**
     * Whether dividers are shown between the sections.
     */
    public boolean shouldShowDividers() {
        return true;
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);
        applyHeight(getInitialTabIndex());
    }

    private void applyHeight(final Integer value) {
        if (sectionsContainer == null) {
            View sections = findViewById(getSectionsContainerId());
            if (sections instanceof ViewGroup) {
                sectionsContainer = (ViewGroup) sections;
            }
        }

        // requestLayout runs only when applyMargins returns true.
        if (sectionsContainer != null &&
                RecordUiUtils.applyMargins(sectionsContainer, new KeyValuePair(null, null), new KeyValuePair(null, value))
        ) {
            sectionsContainer.requestLayout();
        }
    }

    public static void applyHeightTo(final ContractDetails4TabFragment tabFragment, final Integer value) {
        tabFragment.applyHeight(value);
    }

    public static boolean isSectionAllowed(Record r, ContractDetails4TabDescriptor tabDescriptor, ContractDetails4SectionDescriptor section) {
        return section.sectionAllowed(r, tabDescriptor);
    }

    @Override
    public void accountSelected(Account account) {
        // Forwards the account selection to the child fragments through UiUtil.
        UiUtil.notifyAccountSelected(getChildFragmentManager(), account);
    }

    @Override
    public boolean shouldRefreshOnResume() {
        FragmentManager m = getChildFragmentManager();
        // Only visible section fragments are checked, and the first one that asks for a refresh
        // ends the loop with true.
        List sectionFragments = ContractDetails4Fragment.findFragments(m, ContractDetails4TabFragment::isFragmentVisible);
        for (Object sectionFragment : sectionFragments) {
            ContractDetails4Fragment f = (ContractDetails4Fragment) sectionFragment;
            if (f.shouldRefreshOnResume()) {
                return true;
            }
        }
        return false;
    }

    public static String getSectionTag(ContractDetails4SectionDescriptor section) {
        return section.fragmentTag();
    }

    public static BaseFragmentHost asTabFragment(Fragment f) {
        return (BaseFragmentHost) f;
    }

    public static boolean isTabFragment(Fragment f) {
        return f instanceof BaseFragmentHost;
    }

    public static Fragment findFragmentByTag(FragmentManager m, String tag) {
        return m.findFragmentByTag(tag);
    }

    public static boolean isFragmentVisible(Fragment f) {
        return f.isVisible();
    }

    public static Fragment findSectionFragment(FragmentManager m, ContractDetails4SectionDescriptor section) {
        return m.findFragmentByTag(section.fragmentTag());
    }

    @Override
    public void onAttach(Context context) {
        // Read before super.onAttach, so tabDescriptor is already set when the base class's attach
        // handling runs.
        tabDescriptor = ContractDetails4TabDescriptor.valueOf(requireArguments().getString("tab_key"));
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        Context ctx = getContext();
        if (ctx != null) {
            // Unregisters the receiver added in onCreateGuarded2. It is skipped when no context is
            // available.
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(heightReceiver);
        }
        super.onDestroy();
    }

    @Override
    public Dialog createDialog(int dialogId, Bundle args, Activity activity) {
        // The first child fragment that returns a non-null dialog supplies it. Otherwise the base
        // class creates the dialog.
        for (BaseFragmentHost tabFragment : getTabFragments()) {
            Dialog dialog = tabFragment.createDialog(dialogId, args, activity);
            if (dialog != null) {
                return dialog;
            }
        }
        return super.createDialog(dialogId, args, activity);
    }

    @Override
    public String getSubscriptionName() {
        return "ContractDetails4TabFragment";
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionKey(String subKey, BaseSubscription.SubscriptionKey parentKey, int liquidityParamsHash) {
        // Appends the tab's code so each tab gets its own subscription key; for example, subKey
        // "X" and code "c" become "X_c".
        return super.getSubscriptionKey(subKey + "_" + tabDescriptor.code(), parentKey, liquidityParamsHash);
    }
}
