/*
 * Builds the view for one configurable contract-details section and keeps its header in step with
 * the section config. The config is parsed from the fragment arguments in onAttachGuarded2 and
 * read back through getSectionConfig. createContentView, getLayoutResId, getSsoParams and
 * updateHeader all depend on that config, so they only give real results after attach.
 * createContentView wraps the subclass layout in a section wrapper, onViewReady finds the title
 * view, and every resume redraws the header. The data source set by setDataSource is dropped in
 * onDestroy.
 */
package atws.impact.contractdetails3.sections;

import app.logging.StringUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.contractdetails.ContractDetailsSection;
import app.contractdetails.view.ContractDetailsView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.impact.contractdetails3.config.ContractDetails3Section;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import contractdetails.bottomsheet.SectionArguments;

import org.json.JSONException;

/**
 * Base for contract-details sections. The section config comes from the fragment arguments, which
 * are parsed on attach, so getSectionConfig() returns null before that.
 */
public abstract class BaseContractDetailsFragment<T extends BaseSubscription> extends BaseFragment<T> implements ContractDetailsSection {

    public SectionArguments sectionHolder;

    public TextView titleView;
    public ViewGroup headerContainer;

    public ContractDetailsView listener;

    @Override
    public void onAttachGuarded2(Context context) {
        super.onAttachGuarded2(context);
        // Parsed here so that getSectionConfig(), getLayoutResId() and getSsoParams() work by the time
        // the view is created.
        sectionHolder = new SectionArguments(getArguments());
    }

    /**
     * Does nothing here, so creating the fragment starts no subscription; subclasses that need one
     * this early override it.
     */
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {}

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = null;
        View wrapperView;
        ViewGroup contentHolder = null;

        // The wrapper needs a parent to inflate against; with a null container the section is
        // returned unwrapped.
        if (container != null) {
            wrapperView = ContractDetailsSection.createSectionWrapper(getSectionConfig(), inflater, container);
            if (wrapperView != null) {
                contentHolder = wrapperView.findViewById(R.id.cd_section);
            }
        } else {
            getLog().warning(".onCreateViewGuarded can't create wrapper container. Parent view group is null");
            wrapperView = null;
        }

        // The content is inflated against the wrapper's holder (or the container) only for its
        // layout params, with attachToRoot false, and then added by hand, so it ends up inside the
        // holder exactly once.
        contentView = inflater.inflate(getLayoutResId(), contentHolder != null ? contentHolder : container, false);
        if (contentHolder != null) {
            contentHolder.addView(contentView);
        }

        ContractDetailsSection.bindSectionView(contentView, getSectionConfig());

        // Callers get the wrapper when one was built, otherwise the bare content view.
        return wrapperView != null ? wrapperView : contentView;
    }

    @Override
    public String getSsoParams() {
        return sectionHolder != null ? sectionHolder.getCodeName() : null;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        updateHeader();
    }

    @Override
    public void onViewReady(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(v, savedInstanceState);
        titleView = v.findViewById(R.id.section_title);
    }

    @Override
    public void setDataSource(ContractDetailsView contractDetailsModel) {
        listener = contractDetailsModel;
    }

    /**
     * Falls back to Integer.MIN_VALUE when there is no config, for example before attach.
     */
    public int getLayoutResId() {
        ContractDetails3Section sectionData = getSectionConfig();
        int resId = Integer.MIN_VALUE;
        if (sectionData != null) {
            resId = sectionData.getLayoutResId();
        } else {
            getLog().warning(".getLayoutResId section data is null");
        }
        return resId;
    }

    public void updateHeader() {
        ContractDetails3Section sectionData = getSectionConfig();
        if (sectionData == null) {
            getLog().warning(".updateHeader section sectionData is null");
            return;
        }
        // The header shows only when the config asks for it and the title is non-empty: showHeader
        // true with an empty title still hides it, and the title text is then left untouched.
        boolean show = sectionData.getShowHeader() && StringUtils.isNotEmpty(sectionData.getTitle());
        BaseUIUtil.setVisible(headerContainer, show);
        if (titleView != null && show) {
            titleView.setText(StringUtils.nullToEmpty(sectionData.getTitle()));
            BaseUIUtil.setVisible(titleView, StringUtils.isNotEmpty(sectionData.getTitle()));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before super so the destroyed fragment no longer holds the data source.
        listener = null;
        super.onDestroy();
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        // Returns the shared empty subscription, so a section that does not override this gets no
        // data from it.
        return BaseSubscription.EMPTY;
    }

    @Override
    public ContractDetails3Section getSectionConfig() {
        return sectionHolder != null ? sectionHolder.getSection() : null;
    }

}
