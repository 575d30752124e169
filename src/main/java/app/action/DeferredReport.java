/*
 * Runnable that builds a fresh client from the context accessor and reports the endpoint to the
 * server with its tag and forced flag. When the app has started, the report runs on a new
 * BaseAction thread, which also honors the configured delay; otherwise it runs on the calling
 * thread.
 */
package app.action;

import AlvoVik.IPlatformAccessor;
import AlvoVik.LorvaViaClient;

import core.ModelLogger;

import timing.AppState;
import timing.NamedTask;

class DeferredReport implements Runnable {
    private final String tag;
    private final ModelLogger logger;
    private final boolean forced;

    DeferredReport(String tag, ModelLogger logger, boolean forced) {
        this.tag = tag;
        this.logger = logger;
        this.forced = forced;
    }

    @Override
    public void run() {
        IPlatformAccessor platform = BaseModel.getContext().getAccessor();
        LorvaViaClient api = BaseModel.createApi(platform);
        if (AppState.isAppStarted()) {
            // finish is never called here, so the empty notify task is never posted.
            new BaseModel.BaseAction("Report to server action", api) {
                @Override
                public NamedTask createNotifyTask() {
                    return new NamedTask("IB Key dummy notify") {
                        @Override
                        public void run() {
                        }
                    };
                }

                @Override
                public void perform() {

                }

                @Override
                public void execute(LorvaViaClient api) {
                    BaseModel.reportToServerNow(tag, logger, platform, api, forced);
                }
            }.start();
        } else {
            BaseModel.reportToServerNow(tag, logger, platform, api, forced);
        }
    }
}
