/*
 * Wires a clickable view and an optional icon so they show an account's compliance annotation when
 * the data has a positive annotation level, and disables them otherwise. A click stores the
 * account and annotation id in the parameters sink, then sends an annotation request. Its result
 * opens a bottom sheet on the top activity unless a sheet with the same tag is already shown. The
 * icon image depends on the level: 1 and 2 pick their own drawables, and any other level hides the
 * icon.
 */
package atws.shared.ui;

import account.AccountAnnotateData;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.fix.FixMessage;
import app.nav.AppFacade;
import resources.DrawableIds;
import resources.StringResources;

import atws.shared.activity.account.ComplianceAnnotationBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import control.Control;

import compliance.ComplianceAnnotateCommand;
import compliance.ComplianceAnnotateRequest;
import listeners.ComplianceAnnotationResponse;
import listeners.PreviewListener;

import utils.CommonUtils;

public abstract class ComplianceAnnotationUtil {

    /**
     * Resolves the title string resource, then binds exactly as bind does.
     */
    public static void bindWithResource(AccountAnnotateData aaData, View clickableTV, ImageView iv, String acctId,
            int titleResId ) {
        String title = StringResources.getString(titleResId);
        bind( aaData, clickableTV, iv, acctId, title );
    }

    public static void bind( AccountAnnotateData aaData, View clickableTV, ImageView iv, final String acctId,
            final String title ) {
        // Null data or a level of zero or below takes the else branch, which hides the icon,
        // clears the listener and disables the view.
        if (aaData != null && aaData.getAnnotationLevel() > 0) {
            clickableTV.setOnClickListener((view) ->
                ComplianceAnnotationUtil.onLinkClick( aaData, acctId, title, view )
            );

            // The icon is optional here; with a null icon only the text view is wired.
            if (iv != null) {
                iv.setOnClickListener(( view ) ->
                    ComplianceAnnotationUtil.onIconClick( aaData, acctId, title, view )
                );
                BaseUIUtil.setVisibleOrGone(iv,true);
                // Runs after the icon is made visible, so a level above 2 still ends with the icon
                // hidden.
                setIcon(iv, aaData.getAnnotationLevel());
            }

            clickableTV.setEnabled(true);
        } else {
            BaseUIUtil.setVisibleOrGone(iv,false);
            clickableTV.setOnClickListener(null);
            clickableTV.setEnabled(false);
        }
    }

    /**
     * Clears only the click listener and hides the icon; the view's enabled state is left as it
     * was.
     */
    public static void unbind(View clickableTV, ImageView iv) {
        clickableTV.setOnClickListener(null);
        iv.setVisibility(View.GONE);
    }

    public static void attachWarning(AccountAnnotateData aaData, View clickableTV, ImageView iv, String acctId, String title) {
        bind(aaData, clickableTV, iv, acctId, title);
    }

    public static void resetWarning(View clickableTV, ImageView iv) {
        unbind(clickableTV, iv);
    }

    public static void onLinkClick(AccountAnnotateData aaData, String acctId, String title, View ignoredVew) {
        showAnnotation( aaData, acctId, title );
    }

    public static void onIconClick(AccountAnnotateData aaData, String acctId, String title, View ignoredVew) {
        showAnnotation( aaData, acctId, title );
    }

    public static void showAnnotation(AccountAnnotateData aaData, final String acctId, final String title) {
        // Without an annotation id nothing is stored or sent, so the click does nothing.
        if (aaData.getAnnotationId() != null) {
            Control.getInstance().getParametersSink().storeAnnotationAccount(acctId, aaData.getAnnotationId());

            FixMessage preView = ComplianceAnnotateRequest.Companion.create(aaData.getAnnotationId());

            ComplianceAnnotateCommand complianceAnnotateCmd = new ComplianceAnnotateCommand( new PreviewListener() {
                @Override
                public void onError( String errorMsg ) {
                    CommonUtils.logError( "Failed to get annotation response: " + errorMsg );
                }

                @Override
                public void onResult( ComplianceAnnotationResponse complianceAnnotationResponse ) {
                    // The result is shown on whatever activity is on top when it arrives; an
                    // activity that is not a FragmentActivity gets no sheet.
                    Activity activity = AppFacade.getTopActivity();
                    if( activity instanceof FragmentActivity ) {
                        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                        Fragment fragment= fm.findFragmentByTag("ComplianceAnnotationBottomSheetDialogFragment");
                        // The tag check keeps repeated clicks from stacking several sheets.
                        if (fragment == null) {
                            ComplianceAnnotationBottomSheetDialogFragment.Companion
                                .newInstance(complianceAnnotationResponse, acctId, aaData.getAnnotationId())
                                .show(fm, "ComplianceAnnotationBottomSheetDialogFragment");
                        }
                    }
                }
            } );
            Control.getInstance().sendMessage(preView, complianceAnnotateCmd);
        }
    }

    public static void setIcon(ImageView iv, int annotationInfoNumber) {
        // Clears any tint first so the chosen drawable shows in its own colours.
        ImageViewCompat.setImageTintList(iv, null);

        switch (annotationInfoNumber) {
            case 1:
                iv.setImageResource(DrawableIds.annotationIconPrimary);
                break;
            case 2:
                iv.setImageResource(DrawableIds.annotationIconSecondary);
                break;
            default:
                BaseUIUtil.setVisibleOrGone(iv, false);
                break;
        }
    }
}
