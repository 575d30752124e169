/*
 * Full-access login screen in the impact layout, using a LoginSimulatedFormController and a theme
 * chosen from the context. After the base content is created, it looks up the impact login
 * toolbar. When that toolbar has a navigation view, a tap on it acts like the back button. The
 * background tint and version text overrides do nothing.
 */
package atws.impact.login;

import android.os.Bundle;
import android.view.View;

import app.login2.LoginSimulatedFormController;

import atws.activity.login.BaseLoginActivity2;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.ThemeUtils;

public final class ImpactFullAccessLoginActivity extends BaseLoginActivity2 {
    public static final void onNavigationClicked(ImpactFullAccessLoginActivity activity, View view) {
        activity.onBackPressed();
    }

    @Override
    public void applyBackgroundTint(boolean z) {
    }

    @Override
    public LoginSimulatedFormController createLoginController() {
        return new LoginSimulatedFormController(this);
    }

    @Override
    public int getBackgroundResId() {
        return 0;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.impact_login_activity;
    }

    @Override
    public int getThemeResId() {
        return ThemeUtils.themeForContext(this);
    }

    @Override
    public void onCreateContent(Bundle bundle) {
        super.onCreateContent(bundle);
        View rootView2 = getRootView2();
        // The toolbar is expected in impact_login_activity and only its navigation view is
        // null-checked; without a navigation view, no click handler is set.
        View navigationView = ((TwsToolbar) rootView2.findViewById(R.id.impact_login_toolbar)).getNavigationView();
        if (navigationView != null) {
            navigationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ImpactFullAccessLoginActivity.onNavigationClicked(ImpactFullAccessLoginActivity.this, view);
                }
            });
        }
    }

    @Override
    public void setVersionText(CharSequence charSequence) {
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactFullAccessLoginActivity";
    }
}
