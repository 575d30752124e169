/*
 * Keeps a contract record subscribed with exactly the market-data tags and portfolio partition
 * flags that the screen's tabs and sections need, and rebuilds that set in reloadSubscription. The
 * constructor registers a local broadcast receiver for editor-closed and buy/sell order events,
 * runs reloadSubscription, then requests overnight links, which are exposed through a LiveData
 * flag. Section resume and pause subscribe and unsubscribe flagsProvider and send a records update
 * when that changes something; resume also asks for contract details until a reply or text
 * arrives. onUnsubscribe unregisters the receiver and pauses before the superclass runs its own
 * teardown.
 */
package atws.activity.contractdetails4;

import app.logging.StringUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.options.OptionsUtils;

import app.contracts.ContractDetails;
import app.contracts.DetailsListener;

import control.ContractProvider;
import control.Control;
import control.LinksCache;
import control.PortfolioProvider;
import control.Record;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import app.impact.icons.TagBitmask;

import portfolio.PartitionFlags;

import contractdetails4.section.ContractDetails4SectionSubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

public class ContractDetails4Subscription extends ContractDetails4SectionSubscription implements ContractDetails4Listener {

    /**
     * Starts false; becomes true once a link is found, and stays true if a later response has
     * none, because overnightLink keeps its old value.
     */
    public final MutableLiveData<Boolean> overnightLinkLiveData = new MutableLiveData<>(false);

    /**
     * First overnight link from the cache response; openOvernightLink does nothing while it is
     * null.
     */
    public LinkInfo overnightLink = null;

    /**
     * Last account code seen by updateFromRecord; it starts null.
     */
    public String lastAccountCode;

    /**
     * Starts false, so the first record that has options counts as a change.
     */
    public boolean lastOptionsFlag;

    /**
     * Starts null; Set.equals(null) is false, so the first non-null attribute map always counts as
     * a change.
     */
    public Set<String> knownKeys;

    /**
     * Rebuilt on each reloadSubscription; the pager adapter takes a copy of it when it is built.
     */
    public final List<ContractDetails4TabDescriptor> tabDescriptors = new ArrayList<>();

    // all market data tags to request
    public final FlagSet mktDataFlags = new FlagSet();

    // all portfolio data tags to request
    public PartitionFlags partitionFlags = new PartitionFlags();

    /**
     * Reads the fields at call time, so the record always sees the current flag sets, including
     * after they are cleared and merged in place.
     */
    public final PortfolioProvider flagsProvider = new PortfolioProvider() {
        @Override
        public PartitionFlags getPortfolio() {
            return partitionFlags;
        }

        @Override
        public FlagSet getContractInfo() {
            return mktDataFlags;
        }
    };

    /**
     * Set by the receiver when the tabs or sections editor closes, and read through
     * getTabsEditorFlag.
     */
    public final AtomicBoolean tabsEditorClosedFlag = new AtomicBoolean(false);

    /**
     * Set only when the host can't be told directly, so a buy/sell order change that happens while
     * no ContractDetailsFragment4 is attached is still recorded.
     */
    public final AtomicBoolean buySellChangedFlag = new AtomicBoolean(false);

    // Set once contract details arrive (or their request fails); after that they are not requested again on resume.
    public final AtomicBoolean subscriptionDirty = new AtomicBoolean(false);

    /**
     * Must be unregistered in onUnsubscribe; otherwise the broadcast manager keeps it and this
     * subscription alive.
     */
    public final BroadcastReceiver refreshReceiver;

    /** The contract details the screen shows. */
    public ContractDetailsViewModel contractDetailsData() {
        return getCdData();
    }

    /**
     * Returns a new set each call, holding only MarketDataField.tag14; reloadSubscription's
     * temporary provider uses it.
     */
    public static FlagSet createDefaultMktDataFlags() {
        return new FlagSet(MarketDataField.tag14);
    }

    public ContractDetails4Subscription(
            BaseSubscription.SubscriptionKey key,
            ContractDetails4SectionFragLogic biz,
            ContractDetailsViewModel cdData) {

        // Passes MAIN_CONTAINER as the section descriptor, so this subscription serves the
        // top-level container and not a single section.
        super(key, biz, cdData, ContractDetails4SectionDescriptor.MAIN_CONTAINER);

        // All three actions come only through the local broadcast manager, since the filter below
        // registers with LocalBroadcastManager.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (StringUtils.equals("TABS_EDITOR_CLOSED", action) ||
                        StringUtils.equals("SECTIONS_EDITOR_CLOSED", action)) {
                    tabsEditorClosedFlag.set(true);
                } else if (StringUtils.equals("BUYSELL_BUTTONS_ORDER_CHANGES", action)) {
                    BaseFragmentHost host = getHost();
                    if (host instanceof ContractDetailsFragment4) {
                        ((ContractDetailsFragment4) host).onBuySellOrderChanged();
                    } else {
                        buySellChangedFlag.set(true);
                    }
                }
            }
        };

        // Uses the application context, so the registration is not tied to an activity's lifecycle
        // and has to be removed explicitly.
        LocalBroadcastManager localBroadcastMngr = LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext());
        IntentFilter filter = new IntentFilter("TABS_EDITOR_CLOSED");
        filter.addAction("SECTIONS_EDITOR_CLOSED");
        filter.addAction("BUYSELL_BUTTONS_ORDER_CHANGES");
        localBroadcastMngr.registerReceiver(refreshReceiver, filter);

        // Runs after super, because it reads the view model through getCdData and fills the flag
        // sets before any section resumes.
        reloadSubscription();

        // The listener is anonymous and keeps this subscription reachable until the cache calls
        // back.
        LinksCache.getInstance().requestLinks(LinkType.OVERNIGHT, new LinkAvailabilityListener() {

            @Override
            public void onFailure(String error) {
                // A failure is only logged; overnightLinkLiveData keeps its value.
                getLogger().error("Failed to get link for overnight learn more. Reason: " + error);
            }

            @Override
            public void onLinks(final Map linksMap) {
                // LiveData.setValue must be called on the main thread, so the work is posted
                // through BaseTwsPlatform.post and not done in this callback.
                BaseTwsPlatform.post(() -> onLinksAvailable(linksMap));
            }

            public void onLinksAvailable(Map linksMap) {
                // we use the first link only:
                List linksInfo = (List) linksMap.get(LinkType.OVERNIGHT.getKey());
                if (linksInfo != null && !linksInfo.isEmpty()) {
                    overnightLink = (LinkInfo) linksInfo.get(0);
                }

                // Written even when no link came back, so observers get a fresh value on every
                // successful response.
                overnightLinkLiveData.setValue(overnightLink != null);
            }
        });
    }

    @Override
    public void onUnsubscribe(final BaseFragmentHost host) {
        LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext())
                .unregisterReceiver(refreshReceiver);
        // Pauses first, so flagsProvider is removed from the record and an update is sent before
        // the superclass tears down.
        onSectionPause();
        super.onUnsubscribe(host);
    }

    @Override
    public PartitionFlags newPartFlags() {
        return new PartitionFlags();
    }

    public void observeOvernightLink(LifecycleOwner lifecycleOwner, final Observer<Boolean> observer) {
        overnightLinkLiveData.observe(lifecycleOwner, observer);
    }

    public AtomicBoolean getBuySellChangedFlag() {
        return buySellChangedFlag;
    }

    /**
     * Market-data tags are always merged; partition flags are added only when the auth store
     * allows advanced sections.
     */
    public final void addSectionFlags(final ContractDetailsViewModel details, boolean isAuthAdvSectionsAvailable, final ContractDetails4SectionDescriptor section) {
        mktDataFlags.merge(section.sectionMktDataFlags(details));
        if (isAuthAdvSectionsAvailable) {
            partitionFlags.add(section.sectionPartitionFlags(details));
        }
    }

    public void reloadSubscription() {
        // A temporary provider that keeps the record subscribed with at least the default tag
        // while flagsProvider is removed and rebuilt; it is detached at the end.
        final ContractProvider contractProvider = new ContractProvider() {
            @Override
            public FlagSet getContractInfo() {
                return createDefaultMktDataFlags();
            }
        };

        boolean forceRefresh = false;

        ContractDetailsViewModel details = getCdData();
        Record record = details.getRecord();
        // A true result is taken as the first subscription for the record, which forces an update
        // even if the tags and account stay the same.
        if (record.subscribe(contractProvider, true)) {
            forceRefresh = true;
        }

        // Copied, because mktDataFlags is cleared and refilled in place below and the tag
        // comparison needs the old contents.
        final FlagSet prevFlags = new FlagSet(flagsProvider.getContractInfo());
        final String prevAcc = flagsProvider.getPortfolio().getAccount();

        // Removed before the sets are reset, so the record never holds flagsProvider while its
        // sets are half rebuilt.
        record.unsubscribe(flagsProvider, true);
        partitionFlags.reset();

        mktDataFlags.clear();
        tabDescriptors.clear();
        mktDataFlags.merge(getMktDataFlags());
        boolean isAuthAdvSectionsAvailable = Control.getInstance().getAuthStore().allowsAdvancedSections();

        // Each tab adds its tags, and its partition flags when allowed, and is kept in
        // tabDescriptors in the order getTabs returns.
        for (ContractDetails4TabDescriptor tabDescriptor : ContractDetails4TabDescriptor.getTabs(getCdData())) {
            mktDataFlags.merge(tabDescriptor.mktDataFlags(details));
            if (isAuthAdvSectionsAvailable) {
                partitionFlags.add(tabDescriptor.partitionFlags(details));
            }
            tabDescriptors.add(tabDescriptor);
        }

        Stream.concat(ContractDetails4SectionDescriptor.getBottomSheetSections(), ContractDetails4SectionDescriptor.getTopPanelSections())
                .forEach(section -> addSectionFlags(details, isAuthAdvSectionsAvailable, section));

        // true when neither the first subscription, the requested tags nor the account require a records update
        boolean contractInfoChanged = !forceRefresh &&
                !MarketDataField.tagsDiffer(prevFlags, flagsProvider.getContractInfo()) &&
                StringUtils.equals(prevAcc, flagsProvider.getPortfolio().getAccount());

        // An update is sent only when the tags, the account or the first subscription differ.
        record.subscribe(flagsProvider, true);
        if (!contractInfoChanged) {
            Control.getInstance().sendRecordsUpdate(record);
        }

        // Detached only after flagsProvider is subscribed again, so the record keeps a provider
        // through the whole rebuild.
        record.detach(contractProvider);
    }

    /**
     * Sends a details request for the tag29 set, encoded as a base64 bitmask.
     */
    public final void subscribeToRecord(Record record) {
        DetailsListener detailsListener = new DetailsListener() {
            @Override
            public void onText(String text) {
                // A text reply ends the request just as data does: subscriptionDirty stops later
                // resumes from asking again.
                subscriptionDirty.set(true);
            }

            @Override
            public void onReply(final ContractDetails c) {
                // Stores the details on the record before the view refresh, so the refresh reads
                // the new details.
                record.setDetails(c);
                subscriptionDirty.set(true);
                runOnUiThread(() -> refreshView(record));
            }

            private void refreshView(Record rec) {
                BaseFragmentHost host = getHost();
                // Only a ContractDetailsFragment4 host is refreshed; with any other host the
                // details stay on the record but the view is not updated.
                if (host instanceof ContractDetailsFragment4) {
                    ContractDetailsFragment4 fragment = (ContractDetailsFragment4) host;
                    fragment.updateRecordView(rec, null);
                    fragment.onContractDetails(rec);
                }
            }
        };

        FlagSet tagSet = new FlagSet(MarketDataField.tag29);
        String base64 = TagBitmask.toBase64(TagBitmask.fromFlags(tagSet));
        record.requestDetails(detailsListener, base64);
    }

    public List<ContractDetails4TabDescriptor> getTabDescriptors() {
        return tabDescriptors;
    }

    public AtomicBoolean getTabsEditorFlag() {
        return tabsEditorClosedFlag;
    }

    /**
     * Returns true when the account code, the options state or the attribute key set differs from
     * the last call. All three checks run and store their new values even when an earlier one has
     * already changed. Example: a record whose account differs and whose options are unchanged
     * updates lastAccountCode and returns true. A null attribute map leaves knownKeys as it was.
     */
    public boolean updateFromRecord(final Record rec) {
        boolean accountCodeChanged = StringUtils.notEquals(lastAccountCode, rec.getAccountCode());
        if (accountCodeChanged) {
            lastAccountCode = rec.getAccountCode();
        }

        boolean optionsChanged = false;
        boolean isOptions = OptionsUtils.hasOptions(rec);
        if (isOptions != lastOptionsFlag) {
            optionsChanged = true;
            lastOptionsFlag = isOptions;
        }
        boolean attributesChanged = false;
        Map attributes = rec.getAttributes();
        if (attributes != null) {
            Set<String> keys = attributes.keySet();
            if (!keys.equals(knownKeys)) {
                knownKeys = keys;
                attributesChanged = true;
            }
        }

        return accountCodeChanged || optionsChanged || attributesChanged;
    }

    @Override
    public void openOvernightLink() {
        if (overnightLink != null) {
            // Opens the link's URL through BaseClient.sendSso.
            BaseClient.getInstance().sendSso(overnightLink.getUrl());
        }
    }

    @Override
    public void onSectionResume() {
        Record record = getCdData().getRecord();
        // A records update is sent only when subscribe reports a change, so resuming an already
        // subscribed record costs nothing.
        if (record.subscribe(flagsProvider, true)) {
            Control.getInstance().sendRecordsUpdate(record);
        }
        final boolean requestFullUpdate = subscriptionDirty.get();
        // Each resume before the first reply or text sends another details request; after that,
        // details are not requested again.
        if (!requestFullUpdate) {
            subscribeToRecord(record);
        }
    }

    @Override
    public void onSectionPause() {
        Record record = getCdData().getRecord();
        // The mirror of onSectionResume: an update is sent only when unsubscribe reports a change.
        if (record.unsubscribe(flagsProvider, true)) {
            Control.getInstance().sendRecordsUpdate(record);
        }
    }

    @Override
    public String getSubscriptionName() {
        return "ContractDetailsFragment4Subscription";
    }
}
