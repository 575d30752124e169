/*
 * Extends ValueCell with a label TextView that can show a privacy icon at its end. Each
 * constructor passes its arguments through to ValueCell and then calls loadIcon, which fetches the
 * drawable and sizes it as a square of the iconSize dimension. Two of the constructors also look
 * up the label view and set its text. applyIconStyle and clearIcon add or remove the icon on that
 * label, and do nothing when no label was found, as with the three-argument constructor.
 */
package app.quoteinfo.ui;

import resources.StringResources;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;

/** A value cell with an icon displayed right next to its label */
public class PrivacyIconTextView extends ValueCell {
    public Drawable lockIcon;
    public TextView iconLabel;

    public PrivacyIconTextView(View parent, int valueId, int labelResId, PrivacyDisplayMode mode, String privateValue) {
        // ValueCell receives the view found under valueId, not parent itself.
        super(parent.findViewById(valueId), ViewIds.privacyValue, mode, privateValue);
        setLabelText(ViewIds.iconLabel, labelResId);
        loadIcon();
    }

    public PrivacyIconTextView(View privacyData, int valueId, PrivacyDisplayMode flat) {
        super(privacyData, valueId, flat);
        loadIcon();
    }

    public PrivacyIconTextView(View privacyRow, int valueId, int labelResId, PrivacyDisplayMode visualMode) {
        super(privacyRow.findViewById(valueId), ViewIds.privacyValue, visualMode);
        setLabelText(ViewIds.iconLabel, labelResId);
        loadIcon();
    }

    /** Shows the icon after the label text */
    public void applyIconStyle() {
        if (iconLabel != null) {
            iconLabel.setCompoundDrawablePadding(StringResources.getDimen(DimenRes.iconTextPadding));
            // Relative placement puts the icon on the end side, which follows layout direction; a
            // null lockIcon leaves the end slot empty.
            iconLabel.setCompoundDrawablesRelative(null, null, lockIcon, null);
        }
    }

    /** Loads the icon shown next to the label */
    public final void loadIcon() {
        Drawable iconDrawable = AppCompatResources.getDrawable(getView().getContext(), ResourceIds.privacyIcon);
        // A null drawable is stored as is, so applyIconStyle would then clear the end slot.
        if (iconDrawable != null) {
            int iconSize = StringResources.getDimen(DimenRes.iconSize);
            iconDrawable.setBounds(0, 0, iconSize, iconSize);
        }
        lockIcon = iconDrawable;
    }

    public void clearIcon() {
        if (iconLabel != null) {
            iconLabel.setCompoundDrawablesRelative(null, null, null, null);
        }
    }

    public void setLabelText(int textId, int resId) {
        // A textId of -1 skips the lookup and leaves iconLabel unchanged; a resId of zero or below
        // blanks the text instead of loading a string.
        if (textId != -1) {
            iconLabel = BaseUIUtil.findTextViewById(getView(), textId);

            if (iconLabel != null) {
                if (resId > 0) {
                    iconLabel.setText(resId);
                } else {
                    iconLabel.setText("");
                }
            }
        }
    }
}
