/*
 * Builds an entry screen with primary, key-app, help and sell buttons, each of which passes its
 * click to an optional Listener. Values set before the view exists (primary text, help labels,
 * visibility mask) are kept in fields and applied in onCreateView and onViewCreated, while later
 * calls update the views directly. Visibility comes from a bit mask that updateButtons checks for
 * each entry. updateButtons needs the inflated views, so it runs from onViewCreated, and from
 * setVisibilityMask only once m_rootView is set.
 */
package atws.shared.activity.login;

import resources.StringResources;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import control.Control;

public class LorvaViaEntryPointFragment extends Fragment {
    public Button m_sellButton;
    public Button m_keyAppButton;
    public Button m_helpButton;
    public Listener m_listener;
    // bit mask of visible entries: 1 primary, 2 key app, 4 help, 8 sell
    public int m_visibilityMask = -1;
    public int m_primaryTextRes = 0;
    public int m_helpTextRes = 0;
    public int m_helpIconRes = 0;
    public View m_rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.ib_key_entry_point, container, false);
        // The primary button's container is stored as m_rootView, so mask bit 1 hides the whole
        // container and not only the button.
        m_rootView = view.findViewById(ViewIds.primary_entry_container);
        final Button primaryButton = (Button) m_rootView.findViewById(ViewIds.primary_entry_button);
        applyIcon(primaryButton, getThemeIconRes());
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is ignored while no listener is set.
                if (m_listener != null) m_listener.onPrimaryClick();
            }
        });

        m_sellButton = (Button) view.findViewById(ViewIds.sell_button);
        // Zero means no override, so the text from the layout stays.
        if (m_primaryTextRes != 0) primaryButton.setText(m_primaryTextRes);
        m_sellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) m_listener.onSellClick();
            }
        });

        m_keyAppButton = (Button) view.findViewById(ViewIds.key_app_button);
        m_keyAppButton.setText(StringResources.getFormattedString(StringIds.key_app_button_text, "${keyApp}"));
        applyIcon(m_keyAppButton, getThemeIconRes());
        m_keyAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) m_listener.onKeyAppClick();
            }
        });

        m_helpButton = (Button) view.findViewById(ViewIds.help_button);
        if (m_helpTextRes != 0) m_helpButton.setText(m_helpTextRes);
        if (m_helpIconRes != 0) applyIcon(m_helpButton, m_helpIconRes);
        m_helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) m_listener.onHelpClick();
            }
        });

        // In paper mode the tint on the primary and key-app icons is cleared, so the icons draw in
        // their own colors.
        if (Control.isPaperMode()) {
            primaryButton.setCompoundDrawableTintList(null);
            m_keyAppButton.setCompoundDrawableTintList(null);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view_, Bundle bundle_) {
        super.onViewCreated(view_, bundle_);
        updateButtons();
    }

    @SuppressWarnings("WeakerAccess")
    public interface Listener {
        void onPrimaryClick();
        void onSellClick();
        void onKeyAppClick();
        void onHelpClick();
    }

    /**
     * Sizes the icon to a square of button_icon_size pixels and puts it at the start side,
     * replacing any other compound drawables.
     */
    public static void applyIcon(TextView textView_, int iconRes_) {
        Context context = textView_.getContext();
        Drawable drawable0 = ContextCompat.getDrawable(context, iconRes_);
        final int dimensionPixelSize = context.getResources().getDimensionPixelSize(DimenRes.button_icon_size);
        drawable0.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
        textView_.setCompoundDrawablesRelative(drawable0, null, null, null);
    }

    public final int getThemeIconRes() {
        if (Control.isPaperMode()) {
            TypedValue typedValue = new TypedValue();
            // In paper mode the icon comes from the current theme's attribute, and requireContext
            // throws if the fragment is not attached.
            requireContext().getTheme().resolveAttribute(ColorIds.key_app_icon, typedValue, true);
            return typedValue.resourceId;
        }
        return ResourceIds.ic_key_app;
    }

    public void setHelpLabels(int text_, int iconRes_) {
        if (m_helpButton != null) {
            // The view is changed only for values that differ from the stored ones, and an icon of
            // 0 removes the icon. The fields are always updated, so onCreateView uses them if the
            // view is built later.
            if (m_helpTextRes != text_) m_helpButton.setText(text_);
            if (m_helpIconRes != iconRes_) {
                if (iconRes_ != 0) applyIcon(m_helpButton, iconRes_);
                else m_helpButton.setCompoundDrawablesRelative(null, null, null, null);
            }
        }
        m_helpTextRes = text_;
        m_helpIconRes = iconRes_;
    }

    public void setVisibilityMask(int visibilityMask_) {
        m_visibilityMask = visibilityMask_;
        if (m_rootView != null) updateButtons();
    }

    public void setListener(Listener listener_) {
        m_listener = listener_;
    }

    public final void updateVisibility(View v_, int entry_) {
        // Worked example: with mask 5 (1|4), the primary container and the help button are shown,
        // while key app and sell are GONE.
        v_.setVisibility((m_visibilityMask & entry_) > 0 ? View.VISIBLE : View.GONE);
    }

    public final void updateButtons() {
        updateVisibility(m_rootView, 1);
        updateVisibility(m_keyAppButton, 2);
        updateVisibility(m_helpButton, 4);

        updateVisibility(m_sellButton, 8);
    }
}
