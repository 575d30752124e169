/*
 * A swipe-to-submit slider view: the user drags a round thumb along a track, and letting go near
 * the far end animates the thumb to that end and may call SubmitListener.onSliderCompleted, while
 * letting go earlier animates it back to the start. initAttributes reads text, colours, drawables
 * and arrow style from XML attributes. onSizeChanged makes the thumb as wide as the view is tall,
 * rounds the drawables and builds the glow bitmap. onDraw then places everything from the shared
 * thumbX and state fields. In completed mode the whole slider is drawn as the thumb with status
 * text, and a tap calls onSliderTapped instead; right-to-left layouts mirror every direction.
 */
package atws.shared.ui.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import app.resources.ColorIds;
import app.resources.ColorIds2;
import app.resources.DimenRes;
import app.resources.StyleableAttrs;
import resources.StringResources;
import app.logging.StringUtils;
import atws.shared.util.BaseUIUtil;

public class TwsSlider extends View
{
  private Rect textBounds;
  private int primaryTextSize;
  private int primaryColor;
  private Paint primaryPaint;
  private int secondaryTextSize;
  private int secondaryColor;
  private Paint secondaryPaint;
  private Paint statusPaint;
  private String primaryText;
  private String secondaryText;
  private String statusText;

  private Drawable arrowDrawable;

  private Drawable trackDrawable;
  private Drawable fillDrawable;
  private Drawable thumbDrawable;

  private Rect bounds;
  /**
   * Centre x of the thumb in view pixels; onDraw pins it while state is INITIAL or SUBMIT, and
   * touch moves and animator frames write it while state is MOVING.
   */
  private int thumbX;
  /**
   * Set to the view height in onSizeChanged and zero before that, so drawable setters called
   * earlier pass 0 to roundCorners and leave corners unrounded until the first size change.
   */
  private int thumbWidth;

  private Paint glowPaint;
  private Bitmap glowBitmap;
  /**
   * Horizontal gap between the thumb and each glow bitmap drawn beside it.
   */
  private int glowOffset;

  /**
   * When true the slider no longer drags; it draws as a single pressed-tintable button showing
   * statusText.
   */
  private boolean completed = false;

  private ValueAnimator slideAnimator = null;
  private SubmitListener submitListener = null;

  /**
   * Tint put on the thumb between touch down and up while completed.
   */
  private PorterDuffColorFilter pressedFilter = new PorterDuffColorFilter(
      StringResources.getColor(ColorIds2.slider_pressed_overlay), PorterDuff.Mode.SRC_ATOP);


  /**
   * Upper cap on measured width; the constructor's value is always replaced in initAttributes by
   * the attribute or Float.MAX_VALUE.
   */
  private float maxWidth;

  private SliderState state;

  /**
   * Set only when a touch down lands on the thumb; move and release handling for dragging is
   * skipped without it.
   */
  private boolean dragging = false;

  /**
   * Previous touch x, so moves shift the thumb by the finger's delta and keep the grab offset.
   */
  private float lastTouchX;

  public TwsSlider(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    textBounds = new Rect();
    glowOffset = StringResources.getDimensionPixelSize(DimenRes.slider_glow_offset);
    // Replaced again in initAttributes once the attributes are read.
    maxWidth = Integer.MAX_VALUE;
    initAttributes(context, attrs);
  }

  /**
   * Every position, text offset and icon path in this class is mirrored on this flag.
   */
  private boolean isSliderRtl()
  {
    return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  }

  private void initAttributes(Context context, AttributeSet attrs)
  {
    Typeface typeface = null;
    int arrowType = 0;
    int arrowColor;
    TypedArray attr = context.getTheme()
        .obtainStyledAttributes(attrs, StyleableAttrs.TwsSlider, 0, 0);
    try {
      // Integer.MAX_VALUE serves as the "no font attribute" marker, since getResourceId returns
      // the default when the attribute is absent.
      int fontId = attr.getResourceId(StyleableAttrs.TwsSlider_font, Integer.MAX_VALUE);
      if (fontId != Integer.MAX_VALUE) {
        typeface = ResourcesCompat.getFont(context, fontId);
      }
      CharSequence text = attr.getText(StyleableAttrs.TwsSlider_primaryText);
      primaryText = text != null ? text.toString() : "";
      text = attr.getText(StyleableAttrs.TwsSlider_secondaryText);
      secondaryText = text != null ? text.toString() : "";
      text = attr.getText(StyleableAttrs.TwsSlider_statusText);
      statusText = text != null ? text.toString() : "";
      primaryColor = attr.getColor(StyleableAttrs.TwsSlider_primaryTextColor, Color.WHITE);
      secondaryColor = attr.getColor(StyleableAttrs.TwsSlider_secondaryTextColor, Color.WHITE);
      arrowColor = attr.getColor(StyleableAttrs.TwsSlider_arrowColor, Color.WHITE);
      float defaultTextSize = StringResources.getDimension(DimenRes.slider_text_size);
      primaryTextSize = (int) attr.getDimension(StyleableAttrs.TwsSlider_primaryTextSize, defaultTextSize);
      secondaryTextSize = (int) attr.getDimension(StyleableAttrs.TwsSlider_secondaryTextSize, defaultTextSize);

      thumbDrawable = attr.getDrawable(StyleableAttrs.TwsSlider_thumbDrawable);
      // The default keeps the view's current enabled state when the attribute is not set.
      setEnabled(attr.getBoolean(StyleableAttrs.TwsSlider_enabled, isEnabled()));

      if (thumbDrawable == null) {
        thumbDrawable = new PaintDrawable(Color.BLACK);
      }

      arrowType = attr.getInt(StyleableAttrs.TwsSlider_arrowType, 0);

      // Arrow type 0 gives the chevron, 1 the cross and 2 the triple arrow.
      switch (arrowType) {
        case 0:
          arrowDrawable = new ChevronDrawable(arrowColor);
          break;
        case 1:
          arrowDrawable = new TwsSlider.CrossDrawable(arrowColor);
          break;
        case 2:
          arrowDrawable = new ArrowDrawable(arrowColor);
          break;
      }
      // The callback lets the icon's invalidateSelf reach this view; verifyDrawable below must
      // accept the same drawable for that redraw to happen.
      arrowDrawable.setCallback(this);

      fillDrawable = attr.getDrawable(StyleableAttrs.TwsSlider_fillDrawable);

      if (fillDrawable == null) {
        fillDrawable = new PaintDrawable(Color.GRAY);
      }
      trackDrawable = attr.getDrawable(StyleableAttrs.TwsSlider_trackDrawable);
      if (trackDrawable == null) {
        trackDrawable = new PaintDrawable(
            BaseUIUtil.getThemeColorForView(this, ColorIds.slider_track_color));
      }

      maxWidth = attr.getDimension(StyleableAttrs.TwsSlider_maxWidth, Float.MAX_VALUE);
      completed = attr.getBoolean(StyleableAttrs.TwsSlider_completed, false);

      glowPaint = new Paint();
      state = SliderState.INITIAL;

    } finally {
      // Recycled in finally so the TypedArray is released even if reading an attribute throws.
      attr.recycle();
    }

    // The three paints are built from the values read above; the status paint reuses the secondary
    // text size but takes the arrow colour.
    primaryPaint = new Paint();
    primaryPaint.setTextSize(primaryTextSize);
    primaryPaint.setColor(primaryColor);
    primaryPaint.setTextAlign(Paint.Align.CENTER);
    primaryPaint.setAntiAlias(true);
    if (typeface != null) {
      primaryPaint.setTypeface(typeface);
    }
    secondaryPaint = new Paint();
    secondaryPaint.setTextSize(secondaryTextSize);
    secondaryPaint.setColor(secondaryColor);
    secondaryPaint.setTextAlign(Paint.Align.CENTER);
    secondaryPaint.setAntiAlias(true);
    if (typeface != null) {
      secondaryPaint.setTypeface(typeface);
    }
    statusPaint = new Paint();
    statusPaint.setTextSize(secondaryTextSize);
    statusPaint.setColor(arrowColor);
    statusPaint.setTextAlign(Paint.Align.CENTER);
    statusPaint.setAntiAlias(true);
    if (typeface != null) {
      statusPaint.setTypeface(typeface);
    }
    bounds = new Rect();
  }

  @Override public boolean verifyDrawable(Drawable drawable)
  {
    // Accepting the arrow drawable makes its invalidateSelf calls redraw this view.
    return super.verifyDrawable(drawable) || arrowDrawable == drawable;
  }

  public void setOnSubmitListener(SubmitListener listener)
  {
    submitListener = listener;
  }

  public void setCompleted(boolean completed)
  {
    this.completed = completed;
    requestLayout();
    invalidate();
  }

  public void setThumbDrawable(Drawable thumbDrawable)
  {
    // The thumb width is also the height, so a radius of half of it gives pill-shaped ends.
    this.thumbDrawable = roundCorners(thumbDrawable, thumbWidth);
    requestLayout();
    invalidate();
  }

  public void setTrackDrawable(Drawable trackDrawable)
  {
    this.trackDrawable = roundCorners(trackDrawable, thumbWidth);
    requestLayout();
    invalidate();
  }

  public void setFillDrawable(Drawable fillDrawable)
  {
    this.fillDrawable = roundCorners(fillDrawable, thumbWidth);
    requestLayout();
    invalidate();
  }

  public void setStatusText(String statusText)
  {
    this.statusText = statusText;
    requestLayout();
    invalidate();
  }

  public void setPrimaryText(String text)
  {
    this.primaryText = text;
    requestLayout();
    invalidate();
  }

  public void setSecondaryText(String text)
  {
    this.secondaryText = text;
    requestLayout();
    invalidate();
  }

  public void setPrimaryColor(int color)
  {
    this.primaryColor = color;
    primaryPaint.setColor(color);
    requestLayout();
    invalidate();
  }

  public void setSecondaryColor(int color)
  {
    this.secondaryColor = color;
    secondaryPaint.setColor(color);
    requestLayout();
    invalidate();
  }

  /**
   * Colours the filled part of the track.
   */
  public void setAccentColor(int color)
  {
    // SRC_IN replaces the fill's colour while keeping its shape and alpha.
    fillDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    invalidate();
  }

  public void setArrowColor(int color)
  {
    arrowDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    statusPaint.setColor(color);
    // The arrow drawable's filter change already invalidates through its callback; an explicit
    // redraw is only needed for the status text, which appears only while completed.
    if (completed) {
      invalidate();
    }
  }

  /**
   * Gives pill ends with radius size/2 (height 48 gives radius 24). A ColorDrawable has no corner
   * radius, so it is swapped for a PaintDrawable of the same colour; other drawable types, and any
   * size of zero or less, are returned unchanged.
   */
  private Drawable roundCorners(Drawable drawable, int size)
  {
    if (size > 0) {
      if (drawable instanceof GradientDrawable) {
        ((GradientDrawable) drawable).setCornerRadius(size / 2);
      } else if (drawable instanceof PaintDrawable) {
        ((PaintDrawable) drawable).setCornerRadius(size / 2);
      } else if (drawable instanceof ColorDrawable) {
        int color = ((ColorDrawable) drawable).getColor();
        drawable = new PaintDrawable(color);
        ((PaintDrawable) drawable).setCornerRadius(size / 2);
      }
    }
    return drawable;
  }

  @Override protected void onDraw(Canvas canvas)
  {
    // INITIAL and SUBMIT pin the thumb to the start or end edge, while MOVING keeps whatever touch
    // or animation set; with width 300 and thumb 48 in left-to-right, INITIAL gives 24 and SUBMIT
    // gives 276.
    if (state == SliderState.INITIAL) {
      thumbX = (isSliderRtl()) ? getWidth() - thumbWidth / 2 : thumbWidth / 2;
    } else if (state == SliderState.SUBMIT) {
      thumbX = (isSliderRtl()) ? thumbWidth / 2 : getWidth() - thumbWidth / 2;
    }
    // Completed mode draws the thumb over the whole bounds with the status text centred on it.
    if (completed) {
      thumbDrawable.setBounds(bounds);
      if (!thumbDrawable.isStateful()) {
        thumbDrawable.setAlpha(getEnabledAlpha());
      }
      thumbDrawable.draw(canvas);
      // Subtracting half of (descent + ascent) from the centre puts the baseline where the glyphs
      // appear vertically centred; the metrics come from secondaryPaint, which starts with the
      // same size as statusPaint.
      canvas.drawText(statusText, bounds.centerX(),
          bounds.centerY() - (secondaryPaint.descent() + secondaryPaint.ascent()) / 2,
          statusPaint);
    } else {
      trackDrawable.setBounds(bounds);
      if (!trackDrawable.isStateful()) {
        trackDrawable.setAlpha(getEnabledAlpha());
      }
      trackDrawable.draw(canvas);
      // draw secondary text
      secondaryPaint.setAlpha(getEnabledAlpha());
      // The secondary text is sized to the track minus one thumb and shifted half a thumb toward
      // the end side, so the start side stays free for the resting thumb.
      BaseUIUtil.fitTextSize(secondaryPaint, secondaryText, bounds.width() - thumbWidth, 1);
      canvas.drawText(secondaryText,
          (isSliderRtl()) ? bounds.centerX() - thumbWidth / 2
              : bounds.centerX() + thumbWidth / 2,
          bounds.centerY() - (secondaryPaint.descent() + secondaryPaint.ascent()) / 2,
          secondaryPaint);
      // draw filled part
      canvas.save();
      // Clipping from the start edge to the thumb centre shows the fill and primary text only
      // behind the thumb, so dragging covers the secondary text and uncovers the primary text.
      canvas.clipRect(isSliderRtl() ? thumbX : bounds.left, bounds.top,
          isSliderRtl() ? bounds.right : thumbX, bounds.bottom);
      fillDrawable.setBounds(bounds);
      if (!fillDrawable.isStateful()) {
        fillDrawable.setAlpha(getEnabledAlpha());
      }
      fillDrawable.draw(canvas);
      // draw primary text
      primaryPaint.setAlpha(getEnabledAlpha());
      BaseUIUtil.fitTextSize(primaryPaint, primaryText, bounds.width() - thumbWidth, 1);
      canvas.drawText(primaryText, (isSliderRtl()) ? bounds.centerX() + thumbWidth / 2
              : bounds.centerX() - thumbWidth / 2,
          bounds.centerY() - (primaryPaint.descent() + primaryPaint.ascent()) / 2, primaryPaint);
      // Ends the clip so the glow and thumb are drawn over the full bounds.
      canvas.restore();
      // draw thumb glow effect
      glowPaint.setAlpha(getEnabledAlpha());
      // A glow bitmap is drawn on each side of the thumb only if there is room; with thumb 48 and
      // offset 10, the start-side glow appears once thumbX exceeds 34.
      if (thumbX > thumbWidth / 2 + glowOffset) {
        canvas.drawBitmap(glowBitmap, thumbX - glowOffset - thumbWidth / 2, bounds.top, glowPaint);
      }
      if (thumbX < bounds.right - thumbWidth / 2 - glowOffset) {
        canvas.drawBitmap(glowBitmap, thumbX + glowOffset - thumbWidth / 2, bounds.top, glowPaint);
      }

      thumbDrawable.setBounds(thumbX - thumbWidth / 2, bounds.top, thumbX + thumbWidth / 2,
          bounds.bottom);
      if (!thumbDrawable.isStateful()) {
        thumbDrawable.setAlpha(getEnabledAlpha());
      }
      thumbDrawable.draw(canvas);
      // Top is given below bottom (centerY + w/8 against centerY - w/8), so the icon box is half a
      // thumb wide with a negative height; the icon paths are built from these raw values.
      arrowDrawable.setBounds(thumbX - thumbWidth / 4, bounds.centerY() + thumbWidth / 8,
          thumbX + thumbWidth / 4, bounds.centerY() - thumbWidth / 8);
      if (!arrowDrawable.isStateful()) {
        arrowDrawable.setAlpha(getEnabledAlpha());
      }
      arrowDrawable.draw(canvas);
    }
  }

  /**
   * Height is three text heights, plus vertical margins for primary text; width is text width plus
   * two text heights, and the larger of the two texts wins for each.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int measureHeight = 0;
    int measureWidth = 0;
    if (StringUtils.isNotEmpty(primaryText)) {
      primaryPaint.getTextBounds(primaryText, 0, primaryText.length(), textBounds);
      measureHeight = textBounds.height() * 3;
      if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        measureHeight += params.bottomMargin + params.topMargin;
      }
      measureWidth = textBounds.width() + textBounds.height() * 2;
    }
    if (StringUtils.isNotEmpty(secondaryText)) {
      secondaryPaint.getTextBounds(secondaryText, 0, secondaryText.length(), textBounds);
      measureHeight = Math.max(measureHeight, textBounds.height() * 3);
      measureWidth = Math.max(textBounds.width() + textBounds.height() * 2, measureWidth);
    }
    // Adding the height reserves space for the thumb, which is as wide as the view is tall;
    // primary text 100×20 gives height 60, width 140, then 200.
    int measuredWidth = Math.max(measureWidth + measureHeight, getSuggestedMinimumWidth());
    measureHeight = Math.max(measureHeight, getSuggestedMinimumHeight());
    // The maxWidth cap is applied after resolveSize, so it also overrides an exact width from the
    // parent.
    setMeasuredDimension(Math.min(resolveSize(measuredWidth, widthMeasureSpec), (int) maxWidth),
        resolveSize(measureHeight, heightMeasureSpec));
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    // The drawing bounds sit inside the padding, yet the thumb width and corner radius use the
    // full height h.
    bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    trackDrawable = roundCorners(trackDrawable, h);
    fillDrawable = roundCorners(fillDrawable, h);
    thumbDrawable = roundCorners(thumbDrawable, h);
    thumbWidth = h;
    // Each size change puts the thumb back at the start edge.
    state = SliderState.INITIAL;
    // Bitmap creation needs positive sizes and the gradient radius is kept at least 1, so a zero
    // height skips building the glow.
    if (h > 0) {
      Shader shader = new RadialGradient(h / 2, h / 2, Math.max(h / 2, 1),
          new int[] { StringResources.getColor(ColorIds2.slider_glow),
              StringResources.getColor(android.R.color.transparent) }, null, Shader.TileMode.CLAMP);
      glowPaint.setShader(shader);
      // A square h×h bitmap is filled with a radial fade from the glow colour at its centre to
      // transparent; the circle radius h covers the whole square.
      glowBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_4444);
      Canvas canvas = new Canvas(glowBitmap);
      canvas.drawCircle(h / 2, h / 2, h, glowPaint);
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event)
  {
    if (isEnabled()) {
      float touchX = event.getX();
      // Any touch while enabled switches to MOVING so onDraw stops pinning thumbX and uses the
      // dragged or animated value.
      state = SliderState.MOVING;
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (completed) {
            thumbDrawable.setColorFilter(pressedFilter);
            invalidate();
          } else if (touchX >= thumbX - thumbWidth / 2 && touchX <= thumbX + thumbWidth / 2) {
            if (slideAnimator != null) {
              slideAnimator.cancel();
            }
            dragging = true;
            lastTouchX = touchX;
          }
          // Returning true even when the touch misses the thumb keeps the rest of the gesture
          // coming to this view.
          return true;
        case MotionEvent.ACTION_MOVE:
          if (dragging) {
            float deltaX = touchX - lastTouchX;
            lastTouchX = touchX;
            // The thumb centre is clamped between half a thumb from each edge.
            thumbX = (int) Math.min(Math.max(thumbX + deltaX, thumbWidth / 2),
                getWidth() - thumbWidth / 2);
            invalidate();
          }
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          if (completed) {
            thumbDrawable.setColorFilter(null);
            invalidate();
            // getHitRect is in parent coordinates, so the event point is shifted by the view's
            // position before the contains check; only an up inside the view counts as a tap, and
            // cancel just clears the tint.
            Rect rc = new Rect();
            getHitRect(rc);
            if (event.getAction() == MotionEvent.ACTION_UP
                && rc.contains((int) (getX() + event.getX()), (int) (getY() + event.getY()))
                && submitListener != null) {
              submitListener.onSliderTapped(TwsSlider.this);
            }
            return super.onTouchEvent(event);
          } else if (dragging) {
            dragging = false;
            // Release counts as a submit when the thumb passes 90% of its end position; with width
            // 300 and thumb 48 that is thumbX > 248.4 in left-to-right, or thumbX < 51.6 in
            // right-to-left.
            if (event.getAction() == MotionEvent.ACTION_UP && ((isSliderRtl()
                && thumbX < thumbWidth / 2 * 0.9 + getWidth() * 0.1) || (
                !isSliderRtl() && thumbX > (getWidth() - thumbWidth / 2) * 0.9))) {
              // The duration in milliseconds is half the remaining distance in pixels; thumbX 260
              // with end 276 gives 8 ms.
              slideAnimator = createThumbAnimator(thumbX,
                  (isSliderRtl()) ? thumbWidth / 2 : getWidth() - thumbWidth / 2,
                  ((isSliderRtl()) ? thumbX - thumbWidth / 2 : (getWidth() - thumbWidth / 2) - thumbX) / 2);
              slideAnimator.addListener(new AnimatorListenerAdapter()
              {
                @Override public void onAnimationEnd(Animator animation)
                {
                  // onAnimationEnd also runs when the animation is cancelled, so the thumb must
                  // really be within 10 px of the end before completion is reported.
                  if (((isSliderRtl() && thumbX < thumbWidth / 2 + 10) || (!isSliderRtl()
                      && thumbX > getWidth() - thumbWidth / 2 - 10)) && submitListener != null) {
                    submitListener.onSliderCompleted(TwsSlider.this);
                  }
                }
              });
              slideAnimator.start();
            } else {
              // Otherwise the thumb slides back to the start, with duration half the distance
              // covered.
              slideAnimator = createThumbAnimator(thumbX,
                  (isSliderRtl()) ? getWidth() - thumbWidth / 2 : thumbWidth / 2,
                  ((isSliderRtl()) ? (getWidth() - thumbWidth / 2) - thumbX : thumbX - thumbWidth / 2) / 2);
              slideAnimator.start();
            }
          }
          return true;
      }
    }
    return super.onTouchEvent(event);
  }

  public void cancelAnimation()
  {
    // The listener is cleared before cancelling so the end callback that cancel triggers cannot
    // report completion; a listener must be set again for later callbacks.
    submitListener = null;
    if (slideAnimator != null && slideAnimator.isStarted()) {
      slideAnimator.cancel();
    }
  }

  @Override public void drawableStateChanged()
  {
    super.drawableStateChanged();
    // The view's state is passed to each stateful drawable; non-stateful ones are faded by alpha
    // in onDraw instead.
    int[] drawableState = getDrawableState();
    boolean drawableStateChanged = false;
    if (trackDrawable != null && trackDrawable.isStateful()) {
      drawableStateChanged = trackDrawable.setState(drawableState);
    }
    if (fillDrawable != null && fillDrawable.isStateful()) {
      drawableStateChanged |= fillDrawable.setState(drawableState);
    }
    if (thumbDrawable != null && thumbDrawable.isStateful()) {
      drawableStateChanged |= thumbDrawable.setState(drawableState);
    }
    if (arrowDrawable != null && arrowDrawable.isStateful()) {
      drawableStateChanged |= arrowDrawable.setState(drawableState);
    }
    if (drawableStateChanged) {
      invalidate();
    }
  }

  private int getEnabledAlpha()
  {
    // A disabled slider is drawn at 70/255, about 27% opacity.
    return isEnabled() ? 255 : 70;
  }

  private ValueAnimator createThumbAnimator(int fromX, int toX, long duration)
  {
    ValueAnimator thumbAnimator = ValueAnimator.ofInt(fromX, toX);
    thumbAnimator.setDuration(duration);
    thumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override public void onAnimationUpdate(ValueAnimator animation)
      {
        Integer value = (Integer) animation.getAnimatedValue();
        // The frame value becomes thumbX directly; it sticks only while state is MOVING, otherwise
        // onDraw pins the thumb again.
        thumbX = value;
        invalidate();
      }
    });
    return thumbAnimator;

  }

  public void resetState()
  {
    // resetState and submit only pick the edge that onDraw pins to; the next touch returns to
    // MOVING.
    state = SliderState.INITIAL;
    invalidate();
  }

  public void submit()
  {
    state = SliderState.SUBMIT;
    invalidate();
  }

  public interface SubmitListener
  {
    void onSliderCompleted(View slider);
    void onSliderTapped(View slider);
  }

  class CrossDrawable extends IconDrawable
  {

    public CrossDrawable(int arrowColor)
    {
      super(arrowColor);
    }

    @Override protected void buildPath(int left, int top, int right, int bottom, Path path)
    {
      // The cross is the two diagonals of a square centred in the bounds, half-side being half the
      // smaller of width and height.
      int height = bottom - top;
      int width = right - left;
      int centerX = left + width / 2;
      int centerY = top + height / 2;
      int size = Math.min(height, width) / 2;
      Rect rect = new Rect(centerX - size, centerY - size, centerX + size, centerY + size);
      path.moveTo(rect.left, rect.top);
      path.lineTo(rect.right, rect.bottom);
      path.moveTo(rect.right, rect.top);
      path.lineTo(rect.left, rect.bottom);
    }
  }

  class ArrowDrawable extends IconDrawable
  {

    public ArrowDrawable(int color)
    {
      super(color);
    }

    @Override protected void buildPath(int left, int top, int right, int bottom, Path path)
    {
      // From onDraw's bounds, pathHeight is w/8 and top - pathHeight is the vertical centre, so
      // each stroke forms a chevron with its point at the centre line.
      float pathHeight = Math.abs((bottom - top) / 2);
      int pathWidth = right - left;
      // The division is integer, so widths under 12 give a zero element width.
      float elementWidth = pathWidth / 12;
      int x = (isSliderRtl()) ? right : left;
      if (isSliderRtl()) {
        pathWidth = -pathWidth;
        elementWidth = -elementWidth;
      }
      // Three chevrons are drawn a third of the width apart; negating the widths in right-to-left
      // makes them step leftward from the right edge.
      for (int i = 0; i < 3; ++i) {
        path.moveTo(x, top);
        path.lineTo(x + elementWidth * 3, top - pathHeight);
        path.lineTo(x, bottom);
        x += pathWidth / 3;
      }
    }
  }

  class ChevronDrawable extends IconDrawable
  {
    public ChevronDrawable(int arrowColor)
    {
      super(arrowColor);
    }

    @Override protected void buildPath(int left, int top, int right, int bottom, Path path)
    {
      // With onDraw's bounds halfHeight is negative, so top + halfHeight still lands on the centre
      // line.
      float halfHeight = (bottom - top) / 2;
      int width = right - left;
      float elementWidth = width / 12;
      boolean sliderRtl = isSliderRtl();
      float x = (sliderRtl) ? right : left;
      if (sliderRtl) {
        elementWidth = -elementWidth;
      }
      // The shaft is three short dashes followed by a solid line to 2 px before the far edge.
      path.moveTo(x + elementWidth, top + halfHeight);
      path.lineTo(x + elementWidth * 2, top + halfHeight);
      path.moveTo(x + elementWidth * 3, top + halfHeight);
      path.lineTo(x + elementWidth * 4, top + halfHeight);
      path.moveTo(x + elementWidth * 5, top + halfHeight);
      path.lineTo(x + elementWidth * 6, top + halfHeight);
      path.moveTo(x + elementWidth * 7, top + halfHeight);
      x = (sliderRtl) ? left + 2 : right - 2;
      path.lineTo(x, top + halfHeight);
      // The head runs from three quarters of the width to the far edge at mid-height and back,
      // forming the arrow tip.
      x = (sliderRtl) ? right - width / 4 * 3 : left + width / 4 * 3;
      path.moveTo(x, top);
      x = (sliderRtl) ? left : right;
      path.lineTo(x, top + halfHeight);
      x = (sliderRtl) ? right - width / 4 * 3 : left + width / 4 * 3;
      path.lineTo(x, bottom);
    }
  }

  /**
   * Icons are stroked paths built in setBounds; draw only strokes the stored path, so setBounds
   * must run before the first draw.
   */
  abstract class IconDrawable extends Drawable
  {
    private Paint paint;
    private Path path;
    private int color;

    public IconDrawable(int color)
    {
      this.color = color;
      paint = new Paint();
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(StringResources.getDimensionPixelSize(DimenRes.slider_arrow_stroke_width));
      paint.setAntiAlias(true);
      paint.setColor(color);
    }

    abstract protected void buildPath(int left, int top, int right, int bottom, Path path);

    @Override public void draw(Canvas canvas)
    {
      canvas.drawPath(path, paint);
    }

    /**
     * Alpha is not applied; the paint's colour and colour filter alone decide the icon's look.
     */
    @Override public void setAlpha(int alpha)
    {
    }

    @Override public void setColorFilter(ColorFilter colorFilter)
    {
      ColorFilter oldFilter = paint.getColorFilter();
      // Setting an equal filter again returns early and skips the redraw request.
      if (null != oldFilter && oldFilter.equals(colorFilter)) {
        return;
      }
      paint.setColorFilter(colorFilter);
      invalidateSelf();
    }

    @Override public int getOpacity()
    {
      return PixelFormat.UNKNOWN;
    }

    @Override public void setBounds(int left, int top, int right, int bottom)
    {
      super.setBounds(left, top, right, bottom);
      if (path != null) {
        // Rewinding clears the old path but keeps its storage for the rebuild.
        path.rewind();
      } else {
        path = new Path();
      }
      buildPath(left, top, right, bottom, path);
    }
  }

  public enum SliderState
  {
    /**
     * INITIAL and SUBMIT pin the thumb to the start or end edge in onDraw; MOVING lets touch and
     * animation place it.
     */
    INITIAL, MOVING, SUBMIT
  }
}
