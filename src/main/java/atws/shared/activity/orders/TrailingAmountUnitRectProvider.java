/*
 * Spinner callbacks that anchor the trailing-unit popup to the drop-down's fixed unit rectangle
 * rather than the default anchor. They are constructed as an inner instance of the given
 * drop-down.
 */
package atws.shared.activity.orders;

import android.graphics.Rect;

public class TrailingAmountUnitRectProvider extends OrderParamItemSpinner.SpinnerCallbacks {
            public final TrailingAmountUnitDropDown outer;

            public TrailingAmountUnitRectProvider(TrailingAmountUnitDropDown trailingAmountUnitDropDown, OrderFieldViews fieldViews) {
                // SpinnerCallbacks is an inner class, so the qualified super call makes the
                // drop-down its enclosing instance.
                trailingAmountUnitDropDown.super(fieldViews);
                this.outer = trailingAmountUnitDropDown;
            }

            @Override
            public Rect getAnchorRect() {
                return TrailingAmountUnitDropDown.getUnitRect();
            }
        }
