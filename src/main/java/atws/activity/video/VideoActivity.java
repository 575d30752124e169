/*
 * Hosts a VideoFragment and acts as its VideoHost, so the fragment's size and picture-in-picture
 * requests end up here. The fragment is built from the intent extras with the fullscreen video
 * layout. Entering picture-in-picture, from a title tap or from the fragment, raises a shared
 * PipUtils flag, which mode changes and onStop set again; while in picture-in-picture the toolbar
 * is hidden.
 */
package atws.activity.video;

import android.app.PictureInPictureParams;
import android.util.Rational;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PipUtils;

import l10n.L10N;

import app.logging.StringUtils;

import utils.CommonUtils2;
import utils.ConfigHolder;

/**
 * Activity which hosts {@link VideoFragment}
 */
public class VideoActivity extends WebDrivenActivity implements VideoHost {

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();

        // Tapping the toolbar title shrinks the video into picture-in-picture only when the config
        // allows it.
        if (ConfigHolder.instance().isTitleClickPipEnabled()) {
            getToolbar().getTitleView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoActivity.this.enterPictureInPicture();
                }
            });
        }
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public VideoFragment createMainFragment() {
        VideoFragment videoFragment = new VideoFragment();
        // The fragment reads its link, query and feed id from these arguments.
        videoFragment.setArguments(getIntent().getExtras());
        videoFragment.setLayoutResId(R.layout.video_fragment_fullscreen_layout);
        return videoFragment;
    }

    @Override
    public boolean hasPendingWork() {
        return false;
    }

    @Override
    public boolean isOpenInRoot() {
        // Always false, because hasPendingWork returns false.
        return hasPendingWork();
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }

    @Override
    public void onViewReady() {
        super.onViewReady();
        PipUtils.moveOtherTaskToFront(VideoActivity.class);
    }

    @Override
    public void onEnteredPip() {
        // Re-running onViewReady after entering picture-in-picture moves the other task to the
        // front again.
        onViewReady();
    }

    @Override
    public void toggleWebAppSize(final boolean webAppFullScreen, final String title) {

        CommonUtils2.logDebug("VideoActivity.toggleWebAppSize() webAppFullScreen=" + webAppFullScreen + "; title=" + title);
        // Without a title, the localized VIDEO string is shown; webAppFullScreen is only logged
        // here.
        setTitle(StringUtils.isNull(title) ? L10N.getString(R.string.VIDEO) : title);
        BaseActivity.updateIconsVisibilityOnUi(this);

    }

    @Override
    public View wrapWithDelegate(View baseLayout) {
        return baseLayout;
    }

    @Override
    public String getSubscriptionName() {
        return "VideoActivity";
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        logState("onPictureInPictureModeChanged:" + isInPictureInPictureMode);

        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        PipUtils.setPipModeActive(isInPictureInPictureMode);

        BaseUIUtil.setVisibleOrGone(getToolbar(),
               !isInPictureInPictureMode
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        PipUtils.setPipModeActive(false);
    }

    @Override
    public void enterPictureInPicture() {
        if (PipUtils.isPictureInPictureSupported()) {
            Rational aspectRatio = new Rational(16, 9);
            // The shared flag is raised before the system switches modes; PLAY mode gives the
            // window a single Pause action.
            PipUtils.setPipModeActive(true);
            enterPictureInPictureMode(
                    new PictureInPictureParams.Builder()
                            .setAspectRatio(aspectRatio)
                            .setActions(VideoFragment.buildPipActions(this, VideoFragment.VideoMode.PLAY))
                            .build()
            );
        }
    }
}
