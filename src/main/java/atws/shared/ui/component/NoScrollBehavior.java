/*
 * Keeps an AppBarLayout from moving in response to touch or nested scrolling. Every boolean hook
 * returns false and every void hook does nothing, so CoordinatorLayout neither drags nor flings
 * the bar and never shifts it by a child's scroll.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Disabling any scrolling. 
 */
public class NoScrollBehavior extends AppBarLayout.Behavior {

	@Override
	public boolean onInterceptTouchEvent( CoordinatorLayout parent, AppBarLayout child, MotionEvent ev ) {
		// Returning false leaves the whole gesture to the views below; the bar never takes over a
		// drag.
		return false;
	}

	@Override
	public boolean onNestedFling( final CoordinatorLayout coordinatorLayout, final AppBarLayout child, final View target, float velocityX, float velocityY, boolean consumed ) {
		return false;
	}

	@Override
	public boolean onNestedPreFling( CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY ) {
		return false;
	}

	/**
	 * The consumed array is left untouched, so the scrolling child keeps all of dy and the bar
	 * stays put.
	 */
	@Override
	public void onNestedPreScroll( CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type ) {

	}

	@Override
	public void onNestedScroll( CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
			int type, int[] consumed ) {

	}

	@Override
	public void onNestedScrollAccepted( CoordinatorLayout coordinatorLayout, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type ) {

	}

	@Override
	public boolean onStartNestedScroll( CoordinatorLayout coordinatorLayout, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type ) {
		// Declining here means CoordinatorLayout does not pass the later nested scroll calls of
		// this gesture to this behavior.
		return false;
	}

	@Override
	public void onStopNestedScroll( CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int type ) {
		
	}

	@Override
	public boolean onTouchEvent( CoordinatorLayout parent, AppBarLayout child, MotionEvent ev ) {
		return false;
	}

	public NoScrollBehavior(  ) {
		super();
	}

	/**
	 * CoordinatorLayout needs this two-argument constructor to create the behavior when a layout
	 * names it.
	 */
	public NoScrollBehavior( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}
}
