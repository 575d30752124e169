/*
 * Abstract alert screen that reads its title, HTML content, note, image, tint and button labels
 * from an argument bundle and binds them to views whose ids subclasses supply. createArgs and
 * createSimpleArgs write the same keys that onViewReady later reads. They leave out zero button
 * labels and a null title or content, so the matching views end up hidden. Button clicks go, with
 * the alert id, to an optional AlertActionListener set through setAlertListener. Static helpers
 * return the icon and tint resources that callers pass into createArgs, and some of these depend
 * on the app type.
 */
package atws.activity.lorvavia;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import control.AppType;

import raltara.RaltaRaConnectionHandler;

public abstract class LorvaViaAlertFragment extends LorvaViaBaseFragment {

    /**
     * Filled in onViewReady and used by bindTexts and applyImageTint, which therefore have to run
     * after the lookups.
     */
    public TextView titleView;
    public TextView contentView;
    public TextView noteView;
    public ImageView imageView;

    public AlertActionListener listener;

    /**
     * Copies of the argument values, read in onViewReady before binding.
     */
    public CharSequence title;
    public String content;
    public String note;
    public int imageRes;
    /**
     * Theme attribute resolved to a color for the image, where 0 means no tint.
     */
    public int imageTintAttr;
    public boolean noNavIcon;

    /**
     * Both callbacks receive getAlertId(), so one listener can serve several alerts.
     */
    public interface AlertActionListener {
        void onPositiveClick(int id);

        void onNegativeClick(int id);
    }

    /**
     * Subclasses return layout ids; onViewReady looks each one up and expects it to resolve in the
     * inflated view.
     */
    public abstract int getImageViewId();

    public abstract int getPositiveButtonId();

    public abstract int getNegativeButtonId();

    public abstract int getContentViewId();

    public abstract int getNoteViewId();

    public abstract int getTitleViewId();

    public static Bundle createSimpleArgs(int aAlertId, String aTitle, String aText, int aImage, int aPositiveButton, int aNegativeButton) {
        // Fills the less common options with defaults: no title resource, nav icon shown, no note
        // and no tint.
        return createArgs(aAlertId, 0, aTitle, false, aText, null, aImage, 0, aPositiveButton, aNegativeButton);
    }

    public static Bundle createArgs(int aAlertId, int aTextRes, String aTitle, boolean aNoNavIcon, String aText, String aNote, int aImage, int aImageTint, int aPositiveButton, int aNegativeButton) {
        // Starts from the base title bundle, which holds the title resource only when it is
        // non-zero.
        Bundle resp = LorvaViaBaseFragment.createTitleArgs(aTextRes);
        resp.putInt("id", aAlertId);
        if (aTitle != null) {
            resp.putString("title", aTitle);
        }
        resp.putBoolean("no_nav_icon", aNoNavIcon);
        if (aText != null) {
            resp.putString("content", aText);
        }
        // Note, image and tint are always stored, so a null note is read back as null and hides
        // the note view.
        resp.putString("note", aNote);
        resp.putInt("imgRes", aImage);
        resp.putInt("imgTintAttr", aImageTint);
        // A zero label id is left out, so onViewReady reads the default 0 and hides that button.
        if (aPositiveButton != 0) {
            resp.putInt("positiveButton", aPositiveButton);
        }
        if (aNegativeButton != 0) {
            resp.putInt("negativeButton", aNegativeButton);
        }
        return resp;
    }

    public static int getDeniedIcon() {
        return R.drawable.lorvavia_denied;
    }

    public static int getCancelIcon() {
        return R.drawable.ic_cancel;
    }

    public static int getSignupIcon() {
        return R.drawable.lorvavia_signup;
    }

    public static int getSuccessIcon() {
        // In impact apps the success icon differs and getSuccessTint returns 0, so applyImageTint
        // leaves that icon untinted.
        return AppType.impact() ? R.drawable.ic_quick_tour : R.drawable.ic_check_circle;
    }

    public static int getPendingIcon() {
        return R.drawable.lorvavia_pending;
    }

    public static int getSuccessTint() {
        return AppType.impact() ? 0 : R.attr.colorSuccess;
    }

    /**
     * The icon and tint of an error alert.
     */
    public static int errorIconRes() {
        return getCancelIcon();
    }

    public static int errorIconColor() {
        // Theme attribute for the error tint, paired with errorIconRes.
        return R.attr.colorError;
    }

    public static int getWarningIcon() {
        return R.drawable.ic_warning_icon;
    }

    @Override
    public boolean shouldShowNavIcon() {
        // Alert screens report the nav icon as shown, so LorvaViaBaseFragment.onResumeGuarded
        // turns the activity's ellipsis on; the no_nav_icon argument separately controls the
        // toolbar navigation view.
        return true;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        super.onCreateGuarded2(savedInstanceState);
        // Runs after the base class has read the title resource. The dialog is requested only for
        // this one alert id, and only when RaltaRaConnectionHandler reports push as available.
        if (getAlertId() == 4 && RaltaRaConnectionHandler.isPushAvailable(getActivity(), false)) {
            getActivity().showDialog(140);
        }
    }

    /**
     * The getter for the alert id to differentiate between the
     * listener callbacks for different alerts.
     * 
     * @return The defined id of the alert.
     */
    public int getAlertId() {
        // Reads 0 when no id was stored, since Bundle.getInt defaults to 0.
        return getArguments().getInt("id");
    }

    public final void applyImageTint() {
        // The tint is applied only when an attribute was given, while the image resource is set in
        // both cases.
        if (imageTintAttr != 0) {
            int tintColor = BaseUIUtil.getThemeColorForView(imageView, imageTintAttr);
            imageView.setImageTintList(ColorStateList.valueOf(tintColor));
        }
        imageView.setImageResource(imageRes);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // On every resume, expects the host to be a BaseActivity and hides its toolbar navigation
        // view when no_nav_icon was true, showing it otherwise.
        BaseUIUtil.setVisibleOrGone(
                ((BaseActivity) getActivity()).getToolbar().getNavigationView(),
                !noNavIcon
        );
    }

    public void setAlertListener(AlertActionListener listener) {
        this.listener = listener;
    }

    /**
     * Parses the text as HTML so tags in content and note render, and hides the view entirely when
     * the text is null.
     */
    public final void setTextOrHide(TextView view, String text) {
        if (text != null) {
            view.setVisibility(View.VISIBLE);
            view.setText(Html.fromHtml(text));
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
        // init ui elements
        titleView = view.findViewById(getTitleViewId());
        contentView = view.findViewById(getContentViewId());
        // Lets links inside the HTML content respond to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        noteView = view.findViewById(getNoteViewId());
        imageView = view.findViewById(getImageViewId());
        // read bundle
        title = getArguments().getString("title");
        // A missing title or content reads back as null because createArgs skips null values, and
        // bindTexts then hides the matching view.
        content = getArguments().getString("content");
        note = getArguments().getString("note");
        noNavIcon = getArguments().getBoolean("no_nav_icon");
        imageRes = getArguments().getInt("imgRes");
        imageTintAttr = getArguments().getInt("imgTintAttr");
        // bind to ui
        bindTexts();
        applyImageTint();

        Button positiveView = view.findViewById(getPositiveButtonId());
        // Labels are string resource ids. A value of 0, which is also the default for a key
        // createArgs left out, hides the button rather than showing it empty.
        int res = getArguments().getInt("positiveButton", 0);
        if (res == 0) {
            positiveView.setVisibility(View.GONE);
        } else {
            positiveView.setText(res);
            positiveView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicks made before setAlertListener, or with no listener set, are ignored.
                    if (listener != null) {
                        listener.onPositiveClick(getAlertId());
                    }
                }
            });
        }

        Button negativeView = view.findViewById(getNegativeButtonId());
        res = getArguments().getInt("negativeButton", 0);
        if (res == 0) {
            negativeView.setVisibility(View.GONE);
        } else {
            negativeView.setText(res);
            negativeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNegativeClick(getAlertId());
                    }
                }
            });
        }
    }

    public final void bindTexts() {
        // The title is set as plain text, whereas content and note go through HTML parsing.
        if (title != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        setTextOrHide(contentView, content);
        setTextOrHide(noteView, note);
    }

    @Override
    public String getName() {
        return LorvaViaAlertFragment.class.getSimpleName();
    }
}
