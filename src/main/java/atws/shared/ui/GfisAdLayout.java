/*
 * Frame layout that holds one inflated ad view, is shown only while the auth store enables the ad,
 * and sends the ad's link over SSO when tapped. setupLayout runs from the constructor: it sets
 * visibility, inflates one of two ad layouts by app type, starts the link request, and adds the
 * inflated view through the superclass, because every add and remove override here throws. The
 * link arrives later in the listener, which stores it and posts to the handler, so the click
 * listener is attached on the thread that created the layout.
 */
package atws.shared.ui;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import app.resources.LayoutIds;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import atws.shared.app.BaseClient;

import control.AppType;
import control.Control;
import control.LinksCache;

import java.util.Map;

import utils.CommonUtils2;

/** Ad container that loads its click target and blocks changes to its children and visibility */
public class GfisAdLayout extends FrameLayout {

    /**
     * Created in setupLayout on the constructing thread's looper, before loadAdData, because the
     * link callback posts to it.
     */
    public Handler handler;

    /**
     * Written by the link callback and read on click; it stays null when no link is found, and
     * taps then do nothing.
     */
    public LinkInfo adData;

    public GfisAdLayout(
            @NonNull Context context,
            @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    @Override
    public void addView(View child) {
        // All child add and remove overrides throw, so the view added in setupLayout stays the
        // only child; code in this class must call super.addView.
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void removeView(View view) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeViews(int start, int count) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeViewAt(int index) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeAllViews() {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a request to show is checked against the flag; GONE and INVISIBLE pass through
        // unchanged. For example, setVisibility(VISIBLE) with the ad disabled results in GONE.
        if (visibility == VISIBLE) {
            if (Control.getInstance().getAuthStore().isGfisAdEnabled()) {
                visibility = VISIBLE;
            } else {
                visibility = View.GONE;
            }
        }

        super.setVisibility(visibility);
    }

    public final void setupLayout() {

        handler = new Handler();

        setVisibility(Control.getInstance().getAuthStore().isGfisAdEnabled() ? VISIBLE : GONE);

        // The parent is null, so the inflated view is not attached yet and gets default layout
        // params below.
        final View gfisView = View.inflate(
                getContext(),
                AppType.impact() ? LayoutIds.impact_ad_gfis : LayoutIds.ad_gfis,
                null);

        final LayoutParams params = generateDefaultLayoutParams();

        // The request starts before the child is added; the callback only sets adData and the
        // click listener.
        loadAdData();

        // Index -1 appends the child. The superclass method is used because this class's addView
        // throws.
        super.addView(
                gfisView,
                -1,
                params);
    }

    public final void loadAdData() {
        LinksCache
                .getInstance()
                .requestLinks(
                        LinkType.GFIS_AD,
                        new LinkAvailabilityListener() {
                            @Override
                            public void onLinksReceived(Map linksMap) {
                                // May be null when the map holds no ad link.
                                adData = LinksCache.findLinks(LinkType.GFIS_AD, linksMap);
                                // Posting moves the view call onto the thread that created the
                                // layout.
                                handler.post(this::attachClickListener);
                            }

                            private void attachClickListener() {
                                GfisAdLayout.this.setOnClickListener(this::onAdClicked);
                            }

                            private void onAdClicked(View view) {
                                if (adData != null) {
                                    BaseClient.getInstance().sendSso(adData.getUrl());
                                }
                            }

                            @Override
                            public void onError(String errorMessage) {
                                // No click listener is attached on error, so taps on the ad do
                                // nothing.
                                CommonUtils2.logError("Failed to get " + LinkType.GFIS_AD);
                            }
                        });
    }
}
