/*
 * Draws a tinted frame with a chevron above it, pointing down when expanded and up when collapsed.
 * Both setBounds overloads cache the bounds. On each call, draw lays the two parts out from that
 * cached geometry.
 */
package atws.shared.ui.component;

import resources.StringResources;
import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.ResourceIds;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ChevronToggleDrawable extends Drawable
{
    public Drawable m_frame;
    public Chevron m_chevron;
    public boolean m_expanded = false;

    public int m_width;
    public int m_height;
    public final int m_tintColor;
    public int m_top;
    public int m_left;

    /**
     * Both overloads cache the geometry, since draw reads only the cached fields.
     */
    @Override public void setBounds( Rect bounds )
    {
        super.setBounds( bounds );
        updateBounds( bounds.left, bounds.top, bounds.right, bounds.bottom );
    }

    @Override public void setBounds( int left, int top, int right, int bottom )
    {
        super.setBounds( left, top, right, bottom );
        updateBounds( left, top, right, bottom );
    }

    public ChevronToggleDrawable()
    {
        m_tintColor = StringResources.getColor( ColorIds.chevron_toggle_tint );
        initDrawables();
    }

    /**
     * For bounds 0,0,120,160: dx 20, dy 10 and centre 60,10, so the chevron fills 40,0 to 80,20, a
     * strip along the top.
     */
    public final void drawChevron( Canvas canvas )
    {
        int dx = m_width / 6;
        int dy = m_height / 16;
        int cx = m_left + m_width / 2;
        int cy = m_top + m_height / 16;

        m_chevron.setDirection( m_expanded ? Chevron.Direction.DOWN : Chevron.Direction.UP );
        m_chevron.setBounds( cx - dx, cy - dy, cx + dx, cy + dy );
        m_chevron.draw( canvas );
    }

    /**
     * For the same 0,0,120,160 bounds: dx 50, dy 70 and centre 60,90, so the frame fills 10,20 to
     * 110,160, just below the chevron.
     */
    public final void drawFrame( Canvas canvas )
    {
        int dx = m_width * 5 / 12;
        int dy = m_height * 7 / 16;
        int cx = m_left + m_width / 2;
        int cy = m_top + m_height * 9 / 16;
        m_frame.setBounds( cx - dx, cy - dy, cx + dx, cy + dy );
        m_frame.draw( canvas );
    }

    public final void initDrawables()
    {
        m_frame = StringResources.getDrawable( ResourceIds.chevron_toggle_frame );
        // mutate keeps the tint filter from reaching other users of the same drawable resource.
        m_frame.mutate();
        m_frame.setColorFilter( new PorterDuffColorFilter( m_tintColor, PorterDuff.Mode.MULTIPLY ) );
        m_chevron = new Chevron();
        m_chevron.setStrokeWidth( StringResources.getDimension( DimenRes.chevron_stroke_width ) );
        m_chevron.setColor( m_tintColor );
    }

    public final void updateBounds( int left, int top, int right, int bottom )
    {
        m_height = bottom - top;
        m_width = right - left;
        m_top = top;
        m_left = left;
    }

    /**
     * The frame is drawn first, so the chevron is painted on top of it.
     */
    @Override public void draw( Canvas canvas )
    {
        drawFrame( canvas );
        drawChevron( canvas );
    }

    /**
     * Only stores the flag; the new direction appears at the next draw.
     */
    public void setExpanded( boolean expanded )
    {
        m_expanded = expanded;
    }

    @Override public int getOpacity()
    {
        return 0;
    }

    @Override public void setAlpha( int i )
    {
        m_frame.setAlpha( i );
        m_chevron.setAlpha( i );
    }

    /**
     * Replaces the frame's multiply tint set in initDrawables and passes the same filter to the
     * chevron.
     */
    @Override public void setColorFilter( ColorFilter colorfilter )
    {
        m_frame.setColorFilter( colorfilter );
        m_chevron.setColorFilter( colorfilter );
    }
}
