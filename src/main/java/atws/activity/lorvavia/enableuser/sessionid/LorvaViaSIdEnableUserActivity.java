/*
 * Starts the enable-user flow for a session id. Its arguments come either from a view URI
 * delivered by an implicit intent or from a bundle stored under ARG_KEY by the two static
 * starters. createHostFragment chooses the source, checks the feature flags through the platform
 * accessor, and hands the bundle to LorvaViaSIdEnableUserHostFragment, which gives it unchanged to
 * its controller. When the flow isn't allowed or no arguments are found, the activity calls finish
 * but still returns a host fragment.
 */
package atws.activity.lorvavia.enableuser.sessionid;

import AlvoVik.IPlatformAccessor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.lorvavia2.LorvaViaBaseActivity;

import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;

import control.AllowedFeatures;

import app.action.BaseModel;

public class LorvaViaSIdEnableUserActivity extends LorvaViaBaseActivity {
    /**
     * Extra key written by createIntentFromUri and startWithSessionId and read by the
     * explicit-intent branch of createHostFragment, so all three must use the same key.
     */
    private static final String ARG_KEY = "atws.activity.lorvavia.enableuser.sessionid.Arguments";

    @Override
    public boolean isLorvaViaEnabled() {
        return true;
    }

    @Override
    public LorvaViaSIdEnableUserHostFragment createHostFragment() {
        log.debug("LorvaViaSIdEnableUserActivity.createController(...)");
        IPlatformAccessor accessor = BaseModel.getContext().getAccessor();
        Bundle args;
        // && binds tighter than ||, so this reads as (opened in root and LorvaVia allowed) or
        // session enabled. With the session flag on, the root check is skipped entirely.
        if (isOpenInRoot() && AllowedFeatures.isLorvaViaAllowed(accessor) || AllowedFeatures.isLorvaViaSessionEnabled(accessor)) {
            // A view action marks an implicit launch. argumentsFromUri may return null, and the
            // null check below then finishes the activity.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                Uri uri = getIntent().getData();
                log.debug("LorvaViaSIdEnableUserActivity.createController(...) Implicit intent - uri = " + uri);
                args = LorvaViaSIdEnableUserHostFragment.argumentsFromUri(uri);
            } else {
                log.debug("LorvaViaSIdEnableUserActivity.createController(...) - Explicit Intent");
                args = getIntent().getBundleExtra(ARG_KEY);
                if (args == null) {
                    log.error("LorvaViaSIdEnableUserActivity isn't started by Implicit Intent and doesn't have arguments in Intent.");
                }
            }
        } else {
            if (isOpenInRoot()) {
                log.warning("IB Key/EnableUser via SessionId is started from NavMenu, but it isn't allowed by AllowedFeatures");
            } else {
                log.warning("IB Key/EnableUser via SessionId is started (NOT from NavMenu), but it isn't allowed.");
            }
            args = null;
        }
        // Fall back to empty session arguments so the host fragment can still be built while finishing
        if (args == null) {
            // This branch also catches the disallowed case, because the else branch above sets
            // args to null.
            finish();
            args = LorvaViaSIdEnableUserHostFragment.argumentsFromSessionId(null);
            log.warning("IB Key/EnableUser via SessionId is started, but it is not supported or missing data to start. Finishing.");
        }

        LorvaViaSIdEnableUserHostFragment f = new LorvaViaSIdEnableUserHostFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        setTitle(LorvaViaEnableUserActivity.getActivityTitleId());
        super.onCreateContent(savedInstanceState);
    }

    @Override
    public String loggerName() {
        return "LorvaViaSIdEnableUserActivity";
    }

    /**
     * Parses the URI up front and returns null when it yields no arguments, so callers can skip
     * the launch. Otherwise the explicit intent carries the bundle, so createHostFragment takes
     * its explicit-intent branch rather than the view branch.
     */
    public static Intent createIntentFromUri(Context ctx, Uri uri) {
        Bundle args = LorvaViaSIdEnableUserHostFragment.argumentsFromUri(uri);
        if (args != null) {
            Intent intent = new Intent(ctx, LorvaViaSIdEnableUserActivity.class);
            intent.putExtra(ARG_KEY, args);
            return intent;
        } else {
            return null;
        }
    }

    /**
     * requireContext throws IllegalStateException when the fragment isn't attached. The session id
     * is wrapped by the host fragment's argument builder, and the launch goes through the
     * fragment.
     */
    public static void startWithSessionId(Fragment f, String sessionId) {
        Intent intent = new Intent(f.requireContext(), LorvaViaSIdEnableUserActivity.class);
        intent.putExtra(ARG_KEY, LorvaViaSIdEnableUserHostFragment.argumentsFromSessionId(sessionId));
        f.startActivity(intent);
    }
}
