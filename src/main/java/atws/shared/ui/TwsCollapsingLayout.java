package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.material.appbar.AppBarLayout;

import atws.app.R;

/**
 * Collapsing header inside an AppBarLayout. It holds an expanded form (child R.id.source) and a
 * collapsed form (child R.id.target): as the app bar scrolls away the source fades out and the
 * target fades in. The collapsed form's height is the least height the header keeps.
 */
public class TwsCollapsingLayout extends FrameLayout implements AppBarLayout.OnOffsetChangedListener {
    private AppBarLayout m_appBar;
    private boolean m_expanded = true;

    public TwsCollapsingLayout(Context context) {
        super(context);
    }

    public TwsCollapsingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwsCollapsingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
            m_appBar = (AppBarLayout) parent;
            m_appBar.addOnOffsetChangedListener(this);
        }
        applyFraction(m_expanded ? 0 : 1);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (m_appBar != null) {
            m_appBar.removeOnOffsetChangedListener(this);
            m_appBar = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View target = findViewById(R.id.target);
        int minHeight = target != null ? target.getMeasuredHeight() : 0;
        if (getMinimumHeight() != minHeight) {
            setMinimumHeight(minHeight);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int range = appBarLayout.getTotalScrollRange();
        float fraction = range > 0 ? Math.min(1f, -verticalOffset / (float) range) : 0f;
        m_expanded = fraction < 1f;
        applyFraction(fraction);
    }

    private void applyFraction(float collapsedFraction) {
        View source = findViewById(R.id.source);
        View target = findViewById(R.id.target);
        if (source != null && target != null) {
            source.setAlpha(1f - collapsedFraction);
            target.setAlpha(collapsedFraction);
            target.setVisibility(collapsedFraction > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public void setExpanded(boolean expanded, boolean animate) {
        m_expanded = expanded;
        if (m_appBar != null) {
            m_appBar.setExpanded(expanded, animate);
        } else {
            applyFraction(expanded ? 0 : 1);
        }
    }

    /**
     * Collapses the header when asked to and market data is there to show in the collapsed form;
     * otherwise expands it at once.
     */
    public void setCollapsing(boolean needCollapse, boolean isMktDataAvailable) {
        if (needCollapse && isMktDataAvailable) {
            setExpanded(false, true);
        } else {
            setExpanded(true, false);
        }
    }
}
