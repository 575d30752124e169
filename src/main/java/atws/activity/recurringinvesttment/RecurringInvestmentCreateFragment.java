/*
 * Sets up the Gen2 web view fragment for creating a recurring investment: it supplies its own
 * web-app processor, a fixed fragment name, the default web-view-only setting and the FULL back
 * action.
 */
package atws.activity.recurringinvesttment;

import atws.activity.base.StateFlags;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;

public class RecurringInvestmentCreateFragment extends Gen2WebViewFragment {

    @Override
    public Gen2BaseWebAppProcessor createWebAppProcessor() {
        return new RecurringInvestmentProcessor();
    }

    @Override
    public String getFragmentName() {
        return "RecurringInvestmentCreateFragment";
    }

    @Override
    public boolean isWebViewOnly() {
        return isWebViewOnlyByDefault();
    }

    @Override
    public StateFlags getBackAction() {
        return StateFlags.FULL;
    }

    public class RecurringInvestmentProcessor extends Gen2WebappProcessor {
        @Override
        public String getProcessorName() {
            return "RecInvWebappProcessor";
        }

        @Override
        public String buildReceiveScript(String message) {
            // The message is put in unchanged as the argument of sendToWebApp, so it must already
            // be a valid JavaScript expression such as a JSON object.
            return "javascript:sendToWebApp(" + message + ")";
        }
    }
}
