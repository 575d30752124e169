/*
 * Runs a contract-details section whose body is a REST API web app using single sign-on, with a
 * show-more link in its title. Each time the web app is needed, it is looked up in the host's
 * contract details subscription by this section's wrapper, and every caller of that lookup copes
 * with a null result. Expanding or collapsing the section enables or disables the web app,
 * activates it on expansion, and recomputes whether the link shows. A null error code passed to
 * onResult also recomputes the link. m_showMoreLink stays null until initTitle has run.
 */
package atws.activity.melneno.restapiwebapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.WebDrivenCdSectionWrapper;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.BaseUIUtil;

import app.contracts.ContractDescription2;

import control.Record;

import webapp.WebAppUrlUtils;

import melneno.WebAppType;

/**
 * Contract details section hosting a REST API web app with a "show more" link in its title.
 */
public class SectionExtraWebApp extends WebDrivenCdSectionWrapper {

    /**
     * Wrapper the section was built from: it finds this section's web app subscription in the
     * host, and its main URL decides whether the link can show.
     */
    public final CdSectionWrapperId subscription2;
    /**
     * Created hidden by initTitle and null before that.
     */
    public TextView m_showMoreLink;

    public SectionExtraWebApp(CdSectionWrapperId wrapper, ViewGroup container, ContractDetailsHost contractDetailsHost, ContractDescription2 contract, int addPosition) {
        super(wrapper.getId(), container, contractDetailsHost, contract, addPosition, wrapper.getCaption());
        subscription2 = wrapper;
    }

    /**
     * Left empty: the section's content comes through the web app subscription found by getWebApp.
     */
    @Override
    public void bindData(Object subscription) {
        // Do nothing
    }


    @Override
    public View initTitle(String caption) {
        View view = super.initTitle(caption);
        ViewGroup titleContainer = view.findViewById(R.id.sectionTitleExtraContainer);

        // Inflating with titleContainer as root attaches the header to it and returns that
        // container, so the link is searched for inside it.
        View header = LayoutInflater.from(view.getContext()).inflate(R.layout.reuters_section_extra_header, titleContainer);
        m_showMoreLink = header.findViewById(R.id.show_more_link);
        // Stays hidden until a successful result or an expansion shows it.
        m_showMoreLink.setVisibility(View.GONE);
        m_showMoreLink.setOnClickListener(this::onShowMoreClicked);

        return view;
    }

    @Override
    public void onResult(Integer errorCode) {
        // Only a null code shows the link, still subject to every check in
        // updateShowMoreVisibility; any other code leaves the link as it is.
        if (errorCode == null) {
            updateShowMoreVisibility(true);
        }
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    public void applyStateChange(boolean refresh) {
        // A refresh happens only when one is asked for and a web view exists.
        if (getWebView() != null && refresh) {
            getWebView().refresh();
        }
    }

    public RestWebAppSectionSubscription createWebApp(CdSectionWrapperId wrapper, boolean refresh, Record record) {
        return new RestWebAppSectionSubscription(wrapper, refresh, record);
    }

    public RestWebAppSectionSubscription getWebApp() {
        return getHost().getContractDetailsSubscription().findRestApiSection(subscription2);
    }

    /**
     * Enabling follows the expanded flag. Returns the subscription found, or null when the host
     * has none for this wrapper, so callers can act on it further.
     */
    public final RestWebAppSectionSubscription applyExpanded(boolean expanded) {
        RestWebAppSectionSubscription subscription = getWebApp();
        if (subscription != null) {
            subscription.setEnabled(expanded);
        }
        return subscription;
    }

    @Override
    public void onExpandAnimationEnd(boolean expanded) {
        super.onExpandAnimationEnd(expanded);

        RestWebAppSectionSubscription subscription = applyExpanded(expanded);

        // Activation happens only on expansion; collapsing disables the web app but never
        // deactivates it.
        if (expanded && subscription != null && !subscription.isActive()) {
            subscription.setActive(true);
        }

        updateShowMoreVisibility(expanded);
    }

    /**
     * The web app of the section starts enabled when the section is expanded.
     */
    public boolean isInitiallyExpanded() {
        return isExpanded();
    }

    /**
     * Shows the section (one the record names hot); its show-more link follows the section's current
     * expanded state.
     */
    public final void showMoreVisibility() {
        showSection();
        updateShowMoreVisibility(isExpanded());
    }

    /**
     * The link shows only when the passed flag and isExpanded() are both true, the main URL is
     * supported and SSO is available. For example, expanded=true while isExpanded() is false hides
     * it. With no subscription the link is left untouched.
     */
    public final void updateShowMoreVisibility(boolean expanded) {
        RestWebAppSectionSubscription subscription = getWebApp();
        if (subscription != null) {
            BaseUIUtil.setVisibleOrGone(m_showMoreLink,
                    expanded && isExpanded()
                            && WebAppUrlUtils.isSupported(subscription2.getUrls().getMainUrl())
                            && subscription.isSsoAvailable());
        }
    }

    public final void onShowMoreClicked(View view) {
        RestWebAppSectionSubscription subscription = getWebApp();
        if (subscription != null) {
            // The host's title is passed with the more-URL request.
            subscription.openMoreUrl(getHost().getTitle().toString());
        }
    }
}
