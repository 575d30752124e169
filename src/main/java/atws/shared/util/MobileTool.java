package atws.shared.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.logging.StringUtils;
import app.nav.ActivityClassProvider;
import app.nav.AppFacade;
import app.resources.StringIds;

import atws.activity.feedback.FeedbackBottomSheet;
import atws.activity.melneno.restapiwebapp.disclosures.DisclosuresActivity;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.options.OptionsUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.strings.LocalizedStrings;

import org.json.JSONArray;

import resources.StringResources;

import utils.UrlSchemeChecks;

/**
 * The app's own tools that "tws://" links open: the link's host names the tool and its query goes
 * to the tool's screen ("tws://video?id=3" opens the video screen with "id=3"). A tool is
 * supported when this app has a screen for it.
 */
public enum MobileTool {
    FAQ("faq", null) {
        @Override
        Class screenClass(ActivityClassProvider screens) {
            return screens.getFaqWebAppActivityClass();
        }
    },
    /**
     * The disclosures web app at the page the link's path names ("tws://disclosures/4746"), opened
     * through the host's disclosures intent factory.
     */
    DISCLOSURES("disclosures", null) {
        @Override
        Class screenClass(ActivityClassProvider screens) {
            return DisclosuresActivity.class;
        }

        @Override
        public String open(Activity activity, Uri uri, Listener listener) {
            List<String> allowed = listener != null ? listener.getTools() : null;
            if (allowed != null && !allowed.contains(id)) {
                return notFound(uri);
            }
            String page = StringUtils.notNull(uri.getPath()).replaceFirst("^/", "");
            activity.startActivity(AppFacade.getTradeFactory().createParamIntent(activity, page, uri.getEncodedQuery(),
                    listener != null ? listener.getUrl(this) : null));
            return null;
        }
    },
    /**
     * The feedback form, a bottom sheet over the screen that shows the link.
     */
    FEEDBACK("feedback", "feedback") {
        @Override
        Class screenClass(ActivityClassProvider screens) {
            return FeedbackBottomSheet.class;
        }

        @Override
        public String open(Activity activity, Uri uri, Listener listener) {
            if (!(activity instanceof FragmentActivity)) {
                return notFound(uri);
            }
            new FeedbackBottomSheet().show(((FragmentActivity) activity).getSupportFragmentManager(), "FeedbackBottomSheet");
            return null;
        }
    },
    OPTION_WIZARD("optionwizard", "optionWizard") {
        @Override
        Class screenClass(ActivityClassProvider screens) {
            return AppFacade.getOptionsNavigator().getOptionsClass();
        }

        @Override
        public boolean isSupported() {
            return OptionsUtils.isNewWizardEnabled();
        }
    },
    VIDEO("video", null) {
        @Override
        Class screenClass(ActivityClassProvider screens) {
            return screens.getVideoClass();
        }
    },
    DELIVERY_INTENT("deliveryintent", null) {
        @Override
        Class screenClass(ActivityClassProvider screens) {
            return screens.getDripClass();
        }
    },
    TRANSACTIONS("tds", null) {
        @Override
        Class screenClass(ActivityClassProvider screens) {
            return screens.getTransactionHistoryActivityClass();
        }
    },
    AI_INSTRUCTION("ai-instruction", null) {
        @Override
        Class screenClass(ActivityClassProvider screens) {
            return screens.getIbBotActivityClass();
        }
    },
    RELOGIN_LIVE("relogin_live", null) {
        @Override
        Class screenClass(ActivityClassProvider screens) {
            return screens.getLoginClass();
        }
    },
    /**
     * Closes the screen that shows the link.
     */
    CLOSE_TOOL("closetool", null) {
        @Override
        Class screenClass(ActivityClassProvider screens) {
            return null;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public String open(Activity activity, Uri uri, Listener listener) {
            activity.finish();
            return null;
        }
    };

    public final String id;
    public final String featureFlag;

    MobileTool(String id, String featureFlag) {
        this.id = id;
        this.featureFlag = featureFlag;
    }

    /**
     * The screen that shows the tool in this app, or null when the app has none.
     */
    abstract Class screenClass(ActivityClassProvider screens);

    /**
     * The link that opens the tool.
     */
    public String url() {
        return "tws://" + id;
    }

    /**
     * The name under which web pages learn whether the tool can be linked; null for tools that are
     * always offered.
     */
    public String featureFlagId() {
        return featureFlag;
    }

    public boolean isSupported() {
        return screenClass(AppFacade.getClassProvider()) != null;
    }

    /**
     * Opens the tool's screen for the link. Null when it was opened, else the message to show.
     */
    public String open(Activity activity, Uri uri, Listener listener) {
        List<String> allowed = listener != null ? listener.getTools() : null;
        Class screen = screenClass(AppFacade.getClassProvider());
        if (screen == null || (allowed != null && !allowed.contains(id))) {
            return notFound(uri);
        }
        String parameter = listener != null ? listener.getParameter(this) : null;
        Intent intent = new Intent(activity, screen);
        intent.putExtra("atws.tws.link.tool", id);
        intent.putExtra("atws.uri.query", parameter != null ? parameter : uri.getEncodedQuery());
        String title = listener != null ? listener.getUrl(this) : null;
        if (StringUtils.isNotEmpty(title)) {
            intent.putExtra("atws.activity.title", title);
        }
        activity.startActivity(intent);
        return null;
    }

    public static String notFound(Uri uri) {
        return LocalizedStrings.replacePlaceholder(StringResources.getString(StringIds.MOBILE_TOOL_NOT_FOUND_ERROR), uri.toString());
    }

    /**
     * The tool a "tws://" link names by its host; null for other links and unknown tools.
     */
    public static MobileTool getMobileToolByURI(Uri uri) {
        if (uri == null || !UrlSchemeChecks.isTwsUrl(uri.getScheme())) {
            return null;
        }
        String host = uri.getHost();
        for (MobileTool tool : values()) {
            if (tool.id.equalsIgnoreCase(host)) {
                return tool;
            }
        }
        return null;
    }

    /**
     * Whether each tool that has a feature flag can be linked, by flag name.
     */
    public static Map<String, Boolean> getToolsFeatureFlags() {
        Map<String, Boolean> flags = new LinkedHashMap<>();
        for (MobileTool tool : values()) {
            if (tool.featureFlag != null) {
                flags.put(tool.featureFlag, tool.isSupported());
            }
        }
        return flags;
    }

    /**
     * The ids of the tools this app can open.
     */
    public static JSONArray getJSONArrayOfSupportedTools() {
        JSONArray tools = new JSONArray();
        for (MobileTool tool : values()) {
            if (tool.isSupported()) {
                tools.put(tool.id);
            }
        }
        return tools;
    }

    /**
     * What the place that follows a tool link adds to it: the link's description, the tools it
     * allows, a parameter that replaces the link's query, and the web app items and subscription
     * the link belongs to. Each is optional.
     */
    public interface Listener {
        default String getUrl(MobileTool tool) {
            return null;
        }

        default List<String> getTools() {
            return null;
        }

        default String getParameter(MobileTool tool) {
            return null;
        }

        default List getItems() {
            return null;
        }

        default StateBoundSubscription getOwner() {
            return null;
        }
    }

    /**
     * The listener of a link opened from a web page or a screen.
     */
    public interface ToolCallback extends Listener {
    }

    /**
     * The listener of a link opened through single sign-on.
     */
    public interface OpenCallback extends ToolCallback {
    }
}
