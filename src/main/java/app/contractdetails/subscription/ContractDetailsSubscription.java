/*
 * Web app subscription shown inside a contract details section. openMoreUrl opens a relative URL
 * in a new web app activity, filled from the section's configuration, the init data's contract id
 * and the section record. Visibility also requires the bound fragment not to be hidden. The base
 * supplies empty hooks for filling the quote item and for handing over or dropping a pending
 * account; prepareBuilder, onFragmentAttached and unsubscribe call them.
 */
package app.contractdetails.subscription;

import android.app.Activity;
import android.content.Intent;

import app.contractdetails.ContractDetailsSection;
import app.nav.AppFacade;
import app.quote.QuotePersistentItem;

import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.ReplaceParamUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.LensCustomSentDataWebApp;
import atws.impact.contractdetails3.config.ContractDetails3Section;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.web.WebAppParams;

import app.contracts.ComboContract;

import control.Record;

public class ContractDetailsSubscription extends LensCustomSentDataWebApp {
    public ContractDetailsSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    /**
     * Returns quietly when there is no host, the host isn't a ContractDetailsSection, or it has no
     * activity. A missing section config, missing init data or null intent is logged as an error
     * instead.
     */
    public void openMoreUrl(final String relUrl) {

        // open the url in a new container
        BaseFragmentHost fragmentHost = getFragmentHost();
        if (fragmentHost == null) {
            return;
        }

        Activity activity = fragmentHost.getHostActivity();
        if (!(fragmentHost instanceof ContractDetailsSection) || activity == null) {
            return;
        }

        ContractDetailsSection section = (ContractDetailsSection) fragmentHost;
        ContractDetails3Section descriptor = section.getSectionConfig();
        if (descriptor == null) {
            getLogger().err(".openMoreUrl can't open new container for webapp. Descriptor is null");
            return;
        }

        WebAppParams initData = this.initData;
        if (initData == null) {
            getLogger().err(".openMoreUrl can't open new container for webapp. Init data is null");
            return;
        }

        // The contract id comes from the init data's conid string, and the symbol from the section
        // header detail.
        Integer conId = new ComboContract(initData.getConidExStr()).getConId();
        String symbol = descriptor.getHeaderDetail();

        getLogger().log(String.format(".openMoreUrl %s (%s)", symbol, conId));

        Record record = section.getSectionRecord();

        // Without a section record, the rec type code and topics stay null in the intent.
        String recTypeCode = null;
        String[] topics = null;
        if (record != null) {
            recTypeCode = record.getRecTypeCode();
            topics = record.getTopics();
        }

        Intent intent = AppFacade.getInstance().createWebappIntent(activity, symbol, conId, recTypeCode, topics, relUrl, "CD", null);
        if (intent != null) {
            // Started for a result under OPEN_WEBAPP_REQUEST, so the host activity can tell this
            // result from others.
            activity.startActivityForResult(intent, ActivityRequestCodes.OPEN_WEBAPP_REQUEST);
        } else {
            getLogger().err(".openMoreUrl can't open new container for webapp. FUNDAMENTALS webapp descriptor is missing.");
        }
    }

    @Override
    public boolean isVisibleWebapp() {
        // Visible only when the base says so and a bound host's fragment is not hidden; no host
        // gives false.
        if (!super.isVisibleWebapp()) {
            return false;
        }

        BaseFragmentHost host = getFragmentHost();
        if (host != null) {
            return !host.getFragment4().isHidden();
        }
        return false;
    }

    @Override
    public String getSubscriptionName() {
        return "ContractDetailsWebappSubscription";
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new ReplaceParamUrlLogic(initData, this);
    }

    @Override
    public void prepareBuilder(QuotePersistentItem.QuotePersistentItemBuilder builder) {
        super.prepareBuilder(builder);
        // The hook runs only for a QuotePersistentItem.Builder; other builder types get only the
        // base preparation.
        if (builder instanceof QuotePersistentItem.Builder) {
            fillCdDataBuilder((QuotePersistentItem.Builder) builder);
        }
    }

    /**
     * Fills the quote item of a contract the section opens; the base leaves it as the page gave it.
     */
    public void fillCdDataBuilder(QuotePersistentItem.Builder cdDataBuilder) {
    }

    @Override
    public void onFragmentAttached(BaseFragmentHost host) {
        super.onFragmentAttached(host);
        // Runs after the base has attached the host, so an override receives the newly bound
        // screen.
        applyPendingAccount(host);
    }

    /**
     * Hands an account chosen while no section screen was bound to the screen now bound; the base
     * section keeps none.
     */
    public void applyPendingAccount(BaseFragmentHost fragment) {
    }

    /** Drops an account kept for the next bound screen; the base section keeps none. */
    public void resetPendingAccount() {
    }

    @Override
    public void unsubscribe() {
        // The kept account is dropped before the base unsubscribes, so it cannot reach a screen
        // attached later.
        resetPendingAccount();
        super.unsubscribe();
    }

}
