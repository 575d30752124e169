package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.melneno.ResultCallback;
import atws.app.R;

import app.contracts.ContractDescription2;

import app.gardenor.PerformanceDetailsWebViewWrapper;

import app.logging.StringUtils;

import utils.CommonUtils2;

import melneno.WebAppType;

/**
 * Base for contract-details sections whose content is a web app. The root view is hidden when
 * inflated. showSection creates a PerformanceDetailsWebViewWrapper once, for the subclass's web
 * app type and layout, and then makes the section visible. clearListeners releases that wrapper
 * and nulls it, so a later showSection builds a new one. This class registers itself as the web
 * app holder and ignores result callbacks.
 */
public abstract class WebDrivenCdSectionWrapper extends BaseCdSectionWrapper implements ResultCallback {
    public PerformanceDetailsWebViewWrapper webViewSection;

    public WebDrivenCdSectionWrapper(final String sectionKey, final ViewGroup panel, final ContractDetailsHost activity, ContractDescription2 conDesc, int layoutId, int captionRes) {
        super(sectionKey, panel, activity, conDesc, layoutId, StringUtils.getString(captionRes), true);
    }

    public WebDrivenCdSectionWrapper(final String sectionKey, final ViewGroup panel, final ContractDetailsHost activity, ContractDescription2 conDesc, int layoutId, String caption) {
        super(sectionKey, panel, activity, conDesc, layoutId, caption, true);
    }

    @Override
    public void onContentInflated() {
        // The section stays hidden until showSection is called.
        getRootView().setVisibility(View.GONE);
    }

    @Override
    public void bindData(Object extra) {
    }

    @Override
    public void onResult(Integer status) {
    }

    public void ensureWebView() {
        if (webViewSection == null) {
            Activity activity = getHost().getHostActivity();
            if (activity != null) {
                // This subclass turns off both page showing and downloads for section web views.
                webViewSection = new PerformanceDetailsWebViewWrapper(getRootView(), activity, getWebAppType(), getLayoutId()) {
                    @Override
                    public boolean canShowPage() {
                        return false;
                    }

                    @Override
                    public boolean isDownloadAllowed() {
                        return false;
                    }
                };
                webViewSection.setWebAppHolder(this);
                View webView = webViewSection.getWebView();
                // The right margin is set only when the web view exists and its layout params
                // support margins.
                ViewGroup.LayoutParams params = webView != null ? webView.getLayoutParams() : null;
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams)params).rightMargin = StringUtils.getDimension(R.dimen.component_med_gap);
                }
            } else {
                // Without a host activity no web view is created. showSection still makes the
                // section visible, and the next call tries again.
                CommonUtils2.logError("BaseWebViewCdSectionWrapper.showSection can't inflate Performance details webapp due activity is null");
            }
        }
    }

    public boolean isSectionVisible() {
        return getRootView().getVisibility() == View.VISIBLE;
    }

    public void showSection() {
        View section = getRootView();
        ensureWebView();
        if (section.getVisibility() != View.VISIBLE) {
            section.setVisibility(View.VISIBLE);
        }
    }

    public abstract WebAppType getWebAppType();

    public int getLayoutId() {
        return R.layout.web_driven_layout_section;
    }

    public PerformanceDetailsWebViewWrapper getWebView() {
        return webViewSection;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        if (webViewSection != null) {
            // Releasing and nulling lets ensureWebView create a fresh wrapper later.
            webViewSection.release();
            webViewSection = null;
        }
    }
}
