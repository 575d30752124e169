/*
 * Holds one contract details section's display settings as an immutable, serializable value. The
 * static create method looks up a descriptor by the wrapper id's code name. It picks a fragment
 * class and layout for the security type and builds the section. It returns null when the wrapper
 * is unavailable or no fragment class applies. The constructor copies the wrapper's URLs into the
 * three header fields, and toWebEntry later reads two of them back together with the record key.
 */
package atws.impact.contractdetails3.config;

import atws.shared.persistent.CdSectionWrapperId;

import atws.shared.web.WebAppParams;

import control.Record;

import app.contracts.SecurityType;

import app.logging.StringUtils;

import java.io.Serializable;

import utils.KeyValuePair;

public class ContractDetails3Section implements Serializable {
    public final String codeName;
    public final boolean enabled;
    public final Class fragmentClass;
    public final String headerDetail;
    public final String headerSubtitle;
    public final String headerTitle;
    public final int layoutResId;
    public final boolean needBottomSeparator;
    public final String positionName;
    /**
     * Holds the record's conidExStr, which toWebEntry passes on as the web entry's conid string.
     */
    public final String recordKey;
    public final boolean showHeader;
    public final String showMoreLinkTitle;
    public final KeyValuePair sideMargins;
    /**
     * Copied from the section position at creation time; being boxed, it can hold null.
     */
    public final Integer specificContainerId;
    public final String title;
    public final int topMargin;

    /**
     * The header fields receive URLs, not display text: base URL, URL and more URL go to title,
     * subtitle and detail in that order. When the wrapper has no URLs, all three stay null, and
     * toWebEntry then sends null base and relative URLs.
     */
    public ContractDetails3Section(CdSectionWrapperId cdSectionWrapperId, Class fragmentClass, boolean enabled, String title, String showMoreLinkTitle, int layoutResId, boolean showHeader, String recordKey, KeyValuePair sideMargins, int topMargin, boolean needBottomSeparator, Integer specificContainerId, String positionName) {
        this.codeName = cdSectionWrapperId.getId();
        CdSectionWrapperId.CdSectionUrls urls = cdSectionWrapperId.getUrls();
        if (urls != null) {
            this.headerTitle = urls.getBaseUrl();
            this.headerSubtitle = urls.getUrl();
            this.headerDetail = urls.getMoreUrl();
        } else {
            this.headerDetail = null;
            this.headerSubtitle = null;
            this.headerTitle = null;
        }
        this.fragmentClass = fragmentClass;
        this.enabled = enabled;
        this.title = title;
        this.showMoreLinkTitle = showMoreLinkTitle;
        this.layoutResId = layoutResId;
        this.showHeader = showHeader;
        this.recordKey = recordKey;
        this.sideMargins = sideMargins;
        this.topMargin = topMargin;
        this.needBottomSeparator = needBottomSeparator;
        this.specificContainerId = specificContainerId;
        this.positionName = positionName;
    }

    /**
     * Returns null in two cases: the wrapper reports it is unavailable, or the descriptor gives no
     * fragment class for this security type. The enabled flag comes from isCustom, not from
     * availability, and the record key comes from the record's conidExStr.
     */
    public static ContractDetails3Section create(CdSectionWrapperId cdSectionWrapperId, Record record, SecurityType securityType, ContractDetails3SectionDescriptor.SectionPosition sectionPosition) {
        if (cdSectionWrapperId.isAvailable()) {
            ContractDetails3SectionDescriptor descriptor = ContractDetails3SectionDescriptor.resolveByCodeName(cdSectionWrapperId.getId());
            String caption = cdSectionWrapperId.getCaption();
            Class fragmentClass = descriptor.fragmentClass(securityType);
            // a non-empty custom title from the descriptor wins over the section caption
            String customTitle = StringUtils.isNotEmpty(descriptor.customTitle()) ? descriptor.customTitle() : caption;
            if (fragmentClass != null) {
                // The position is kept only as its name plus its container id, copied out now, so
                // getSectionPosition must later map that name back to a constant.
                return new ContractDetails3Section(cdSectionWrapperId, fragmentClass, cdSectionWrapperId.isCustom(), customTitle, descriptor.showMoreLinkTitle(), descriptor.layoutResId(securityType), descriptor.showHeader(), record.conidExStr(), descriptor.sideMargins(), descriptor.topMargin(), descriptor.needBottomSeparator(), sectionPosition.specificContainerId(), sectionPosition.name());
            }
            return null;
        }
        return null;
    }

    public Class getFragmentClass() {
        return this.fragmentClass;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public int getLayoutResId() {
        return this.layoutResId;
    }

    public String getShowMoreLinkTitle() {
        return this.showMoreLinkTitle;
    }

    public String getHeaderDetail() {
        return this.headerDetail;
    }

    public boolean getNeedBottomSeparator() {
        return this.needBottomSeparator;
    }

    /**
     * Only headerTitle and headerSubtitle reach the params, as base and relative URL; headerDetail
     * is not included.
     */
    public WebAppParams toWebEntry() {
        WebAppParams webAppParams = new WebAppParams();
        webAppParams.setBaseUrl(this.headerTitle);
        webAppParams.setRelUrl(this.headerSubtitle);
        webAppParams.setConidExStr(this.recordKey);
        return webAppParams;
    }

    public String getCodeName() {
        return this.codeName;
    }

    /**
     * valueOf throws IllegalArgumentException when positionName matches no constant, so the field
     * must stay a name produced by SectionPosition.name().
     */
    public ContractDetails3SectionDescriptor.SectionPosition getSectionPosition() {
        return ContractDetails3SectionDescriptor.SectionPosition.valueOf(this.positionName);
    }

    public boolean getShowHeader() {
        return this.showHeader;
    }

    public KeyValuePair getSideMargins() {
        return this.sideMargins;
    }

    public Integer getSpecificContainerId() {
        return this.specificContainerId;
    }

    public String getTitle() {
        return this.title;
    }

    public int getTopMargin() {
        return this.topMargin;
    }
}
