/*
 * Handles the cost report callback. It posts the report parameters as a JSON body to the given URL
 * and writes the PDF to a file supplied by the subclass. It opens that file only if the progress
 * dialog is still showing. Every outcome clears the progress state. A missing activity or a failed
 * request shows a toast. If the user dismisses the dialog first, the file is kept but not opened.
 */
package atws.shared.activity.orders;

import android.app.Activity;

import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.persistent.AppFileUtils;
import atws.shared.web.CostReportPdfRequest;

import java.io.File;
import java.util.HashMap;

import app.logging.Logger;

import org.json.JSONObject;

import app.resources.StringIds;

import ssoserver.RestWebAppSsoParamsMgr;

import localization.ResourceStrings;

import utils.CommonUtils2;
import utils.PrefixedLogger2;
import utils.StringCallback;

/**
 * Requests the cost report PDF and opens it once it is downloaded.
 */
public abstract class CostReportDownloader implements ICostReportCallback {

    /**
     * Log prefix is the runtime subclass's simple name.
     */
    public final Logger logger = new PrefixedLogger2(getClass().getSimpleName());

    /**
     * Cleared on every outcome. Whether it is still showing decides if the downloaded file is
     * opened.
     */
    public final StateBoundSubscription.ProgressDialogState hourglass;
    public StateBoundSubscription baseActivity;

    public CostReportDownloader(StateBoundSubscription baseActivity, StateBoundSubscription.ProgressDialogState hourglass) {
        this.baseActivity = baseActivity;
        this.hourglass = hourglass;
    }

    @Override
    public void onFailure(String errorMsg) {
        // Clears the progress state before toasting, and shows errorMsg exactly as the caller
        // passes it.
        baseActivity.clearStateSync(hourglass);
        logger.log("Requesting Cost Report pdf failed. Error message: " + errorMsg);
        baseActivity.showToastOnUiThread(errorMsg);
    }

    @Override
    public void onReportReceived(JSONObject jsonParams, final String costReportKey, String requestUrl) {
        final Activity ownerActivity = baseActivity.activity();
        // Without an owner activity nothing is requested, and the failure path shows the localized
        // cost-report error.
        if (ownerActivity == null) {
            logger.log("Cannot request Cost Report pdf, activity is missing");
            onFailure(ResourceStrings.getString(StringIds.cost_report_failed));
        } else {
            // The target file comes from the subclass before the request is built; the success
            // callback opens this same file.
            final File outputFile = getReportFile();

            String jsonParamsStr = jsonParams.toString();
            HashMap<String, String> params = new HashMap<>();
            // The JSON parameters go in the body, so the request is labeled as JSON.
            params.put("Content-Type", "application/json");
            CostReportPdfRequest request = new CostReportPdfRequest(requestUrl, outputFile, jsonParamsStr, params,
                                                                    new StringCallback() {
                                                                        @Override
                                                                        public void onResult(Object aResult) {
                                                                            onDownloaded((File) aResult);
                                                                        }

                                                                        @Override
                                                                        public void onError2(String error) {
                                                                            // The raw error goes only to the log; the user sees
                                                                            // the generic localized message.
                                                                            baseActivity.clearStateSync(hourglass);
                                                                            CommonUtils2.logError(error);
                                                                            baseActivity.showToastOnUiThread(ResourceStrings.getString(StringIds.cost_report_failed));
                                                                        }

                                                                        public void onDownloaded(File file) {
                                                                            // If the dialog was dismissed before the download
                                                                            // finished, the PDF stays on disk and is not opened.
                                                                            if (hourglass.isShowing()) {
                                                                                baseActivity.clearStateSync(hourglass);
                                                                                AppFileUtils.openFile(outputFile, ownerActivity, "application/pdf");
                                                                            } else {
                                                                                logger.log("Hourglass canceled, skip PDF download callback. File is saved, but not opened automatically.");
                                                                            }
                                                                        }
                                                                    }
            );
            // The request is not sent directly; it goes to RestWebAppSsoParamsMgr together with
            // the owner activity and an SSO type.
            RestWebAppSsoParamsMgr.requestParams(ownerActivity, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request);
        }
    }

    /**
     * The file the PDF is written to and opened from.
     */
    public abstract File getReportFile();
}
