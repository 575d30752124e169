/*
 * Abstract base for a custom view that turns a drawable resource into a bitmap and sizes itself
 * around it. The constructor runs initIcon, which asks the subclass for a theme color attribute
 * and a drawable id, then builds the bitmap, paint, badge and bound rectangles. During layout,
 * onMeasure lets the subclass measure its content first and then sizes the view from the bitmap
 * plus part of extraBounds. onSizeChanged asks the subclass where the icon is drawn.
 */
package atws.shared.ui.component;

import app.resources.ColorIds;
import app.resources.DimenRes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import atws.shared.fyi.OrderHandlerBaseSuper;
import atws.shared.util.BaseUIUtil;

import resources.StringResources;

/**
 * Base view that loads an icon bitmap and sizes itself around it.
 */
public abstract class BitmapIconView extends View {

    public Bitmap icon;
    public Paint paint;
    public Rect drawBounds;
    public Rect iconBounds;
    public Rect extraBounds;
    public int iconColor;

    public abstract int getThemeColorAttr();

    public abstract int getIconDrawable();

    public abstract void measureContent(int widthMeasureSpec, int heightMeasureSpec);

    public abstract Rect computeIconBounds(int w, int h);

    public OrderHandlerBaseSuper badge;

    /**
     * In the layout editor the dimension comes from the context's resources; at run time it goes
     * through StringResources.
     */
    public int getDimension(int dimenId) {
        return isInEditMode() ? getContext().getResources().getDimensionPixelSize(dimenId) : StringResources.getDimensionPixelSize(dimenId);
    }

    /**
     * Called from the constructor, so the abstract getters it uses run before any subclass field
     * initializers and must not depend on them.
     */
    public final void initIcon() {
        iconColor = BaseUIUtil.getThemeColorForView(this, getThemeColorAttr());

        Drawable drawable = ContextCompat.getDrawable(getContext(), getIconDrawable());
        // Bitmap drawables are decoded again straight from the resource; vector drawables are
        // tinted with the theme's iconTint color and rasterized.
        if (drawable instanceof BitmapDrawable) {
            this.icon = BitmapFactory.decodeResource(getResources(), getIconDrawable());
        } else if (drawable instanceof VectorDrawable) {
            VectorDrawable vectorDrawable = (VectorDrawable) drawable;
            vectorDrawable.setTint(BaseUIUtil.getThemeColor(getContext(), ColorIds.iconTint));
            this.icon = BaseUIUtil.vectorToBitmap(vectorDrawable);
        }
        this.iconBounds = new Rect();
        this.iconBounds.set(0, 0, icon.getWidth(), icon.getHeight());
        paint = new Paint();
        paint.setAntiAlias(true);
        badge = new OrderHandlerBaseSuper(getDimension(DimenRes.iconSize));
        badge.setInEditMode(isInEditMode());
        extraBounds = new Rect();
        drawBounds = new Rect();
    }

    public BitmapIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIcon();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs before the size math below, so any extraBounds the subclass sets here is counted in
        // the desired width.
        measureContent(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredHeight = icon.getHeight();
        // Only three fifths of the extra width is added: with a 40 px icon and 20 px extra bounds
        // the desired width is 40 + 12 = 52.
        int desiredWidth = icon.getWidth() + (extraBounds.width() * 3 / 5);
        int width = View.resolveSize(desiredWidth, widthMeasureSpec);
        int height = View.resolveSize(desiredHeight, heightMeasureSpec);
        float widthRatio = (float) width / desiredWidth;
        float heightRatio = (float) height / desiredHeight;
        // The dimension with the smaller ratio is scaled by the larger one; e.g. desired 100x50
        // resolved to 200x50 gives ratios 2 and 1, so the height becomes 100.
        if (widthRatio > heightRatio) {
            height = (int) (height * widthRatio);
        } else if (widthRatio < heightRatio) {
            width = (int) (width * heightRatio);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        drawBounds.set(computeIconBounds(w, h));
    }
}
