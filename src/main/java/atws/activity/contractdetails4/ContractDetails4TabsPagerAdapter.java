/*
 * Pager adapter that makes one tab page per tab descriptor, taking a copy of the descriptors from
 * the host fragment's subscription when it is built. The list doesn't follow later
 * reloadSubscription calls, so new tabs need a new adapter. Each page fragment gets its own copy
 * of the host's arguments and the shared contract view model. Titles and intro text come from the
 * same descriptor list, and currentIndex finds the position of the fake descriptor.
 */
package atws.activity.contractdetails4;

import app.logging.Logger;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import atws.activity.base.RequestCodeHost;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import atws.util.SelectedIndexProvider;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import utils.PrefixedLogger2;

public class ContractDetails4TabsPagerAdapter extends FragmentStateAdapter implements SelectedIndexProvider {

    /**
     * The hash code in the prefix tells adapter instances apart in the logs.
     */
    public final Logger log = new PrefixedLogger2("ContractDetails4TabsPagerAdapter@" + hashCode());

    public final ContractDetailsViewModel contractLogic;

    public final List<ContractDetails4TabDescriptor> tabDescriptors;

    public final Bundle fragmentArgs;

    public ContractDetails4TabsPagerAdapter(ContractDetailsFragment4 fragment, ContractDetailsViewModel logic,
                                            boolean refreshCode) {
        super(fragment);

        // Copied so that changing the request counter does not change the host fragment's own
        // arguments.
        this.fragmentArgs = new Bundle(fragment.getArguments());

        // A new request code replaces the counter only when refreshCode is set and the key is
        // already present, so pages from this adapter don't share a request code with earlier
        // ones.
        if (refreshCode && this.fragmentArgs.containsKey("atws.intent.counter")) {
            this.fragmentArgs.putInt("atws.intent.counter", RequestCodeHost.nextRequestCode());
        }

        // Fails right away with IllegalStateException if the fragment has no subscription yet, so
        // the adapter can only be built after it exists.
        ContractDetails4Subscription cdSubscription = getSubscription(fragment);

        // A copy, so later clearing and refilling of the subscription's list leaves the pages
        // unchanged.
        tabDescriptors = new ArrayList<>(cdSubscription.getTabDescriptors());

        this.contractLogic = logic;
        log.debug(".new");
    }

    public final ContractDetails4Subscription getSubscription(final ContractDetailsFragment4 fragment) {
        ContractDetails4Subscription retVal = fragment.getSubscription();
        if (retVal == null) {
            throw new IllegalStateException(".getSubscription fragment subscription was not found");
        }
        return retVal;
    }

    /**
     * Shared lookup for the intro descriptor and the page title.
     */
    public ContractDetails4TabDescriptor getTabDescriptor(int position) {
        try {
            return tabDescriptors.get(position);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException("Can't find tab for index: " + position);
        }
    }

    public String getTabIntroDescriptor(int position) {
        return getTabDescriptor(position).newIntroDescriptor();
    }

    @Override
    public Fragment createFragment(int position) {
        log.debug(".createFragment for position: " + position);
        ContractDetails4TabDescriptor descriptor = tabDescriptors.get(position);
        // Also stops a null entry in the list from being turned into a page.
        if (descriptor == null) {
            throw new IllegalStateException("Can't find tab for index: " + position);
        }
        // Each page gets a fresh copy of the arguments, so one page changing its bundle does not
        // affect the others.
        Fragment retVal = descriptor.createFragment(new Bundle(fragmentArgs), contractLogic);
        log.debug(".createFragment for position: " + position + ". Fragment created: " + retVal);
        return retVal;
    }

    @Override
    public int currentIndex() {
        // Returns the first position whose descriptor is the very same object as
        // ContractDetails4TabDescriptor.fake, or -1 when none is. Example: with descriptors [A,
        // fake, B] it returns 1.
        for (int i = 0; i < getItemCount(); i++) {
            if (tabDescriptors.get(i) == ContractDetails4TabDescriptor.fake) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        int count = tabDescriptors.size();
        // The debug check skips building the log string when debugging is off.
        if (Control.isDebugEnabled()) {
            log.debug(".getItemCount. Count: " + count);
        }
        return count;
    }

    public CharSequence getPageTitle(final int position) {
        // The title is computed from the descriptor and the contract view model each time, so it
        // follows the current contract data.
        String retVal = getTabDescriptor(position).title(contractLogic);
        log.debug(".getPageTitle for position: " + position + ". Title: " + retVal);
        return retVal;
    }
}
