/*
 * Defines the contract for fragments on the contract details screen and static helpers that find
 * them in the fragment tree. Implementers must supply a logger, section logic, tab config, view
 * model, arguments, context and parent fragment; the other hooks have no-op or false/-1 defaults.
 * collectChildFragments and collectFragmentTree call each other to walk nested child fragment
 * managers depth first. findFragments looks at one manager only and narrows its fragments by a
 * caller predicate and by type.
 */
package atws.activity.contractdetails4;

import app.logging.Logger;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.activity.contractdetails.SubscriptionFactory;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;

import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public interface ContractDetails4Fragment extends ContractDetails4Host {
    /**
     * Defaults to false, so implementers that don't override it skip the refresh on resume.
     */
    default boolean shouldRefreshOnResume() {
        return false;
    }

    Logger getLog();

    ContractDetails4SectionFragLogic getSectionLogic();

    /**
     * Default -1 for implementers that pick no starting tab.
     */
    default int getInitialTabIndex() {
        return -1;
    }

    default void onRecordUpdated(final Record record) {
    }

    default boolean isSectionsHidden() {
        return false;
    }

    SubscriptionFactory getTabConfig();

    ContractDetailsViewModel getContractDetailsLog();

    Bundle getArguments();

    Context getContext();

    Fragment getParentFragment();

    default void onBeforeDestroy() {
    }

    /**
     * Same instanceof test as isContractDetails4FragmentAlt; either works as a stream filter.
     */
    static boolean isContractDetailsFragment(Fragment fragment) {
        return fragment instanceof ContractDetails4Fragment;
    }

    static ContractDetails4Fragment asContractDetails4Fragment(Fragment fragment) {
        // Unchecked cast that throws ClassCastException for other fragments, so callers test the
        // type first, as findFragments does.
        return (ContractDetails4Fragment) fragment;
    }

    static boolean isContractDetails4FragmentAlt(Fragment f) {
        return f instanceof ContractDetails4Fragment;
    }

    /**
     * Adds the fragment before its descendants, which gives a pre-order list: parent, then each
     * matching child's subtree in manager order.
     */
    static void collectFragmentTree(final List<Fragment> fragmentTree, final Fragment fragment) {
        fragmentTree.add(fragment);
        fragmentTree.addAll(collectChildFragments(fragment.getChildFragmentManager()));
    }

    static List<ContractDetails4Fragment> findFragments(final FragmentManager manager, final Predicate<Fragment> filter) {
        // The caller's predicate runs on every fragment, including ones of other types, before the
        // type check and cast.
        return manager.getFragments()
                .stream()
                .filter(filter)
                .filter(ContractDetails4Fragment::isContractDetails4FragmentAlt)
                .map(ContractDetails4Fragment::asContractDetails4Fragment)
                .collect(Collectors.toList());
    }

    /**
     * Recursion only goes through ContractDetails4Fragment instances, so a fragment of another
     * type is skipped along with all its children, even matching ones. An empty manager yields an
     * empty list.
     */
    static List<Fragment> collectChildFragments(final FragmentManager fragmentManager) {
        final List<Fragment> fragmentTree = new ArrayList<>();
        fragmentManager.getFragments()
                .stream()
                .filter(ContractDetails4Fragment::isContractDetailsFragment)
                .forEach(fragment -> collectFragmentTree(fragmentTree, fragment));
        return fragmentTree;
    }

}
