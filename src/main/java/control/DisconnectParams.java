/*
 * Mutable set of flags for a disconnect; each setter returns this so calls chain, as in new
 * DisconnectParams().setSendLogoutMsg(true).setRedirect(true).
 */
package control;

public class DisconnectParams {
    public boolean sendLogoutMsg;
    /**
     * The only flag that starts true, so a caller has to pass false to setCleanCompetitionFlag to
     * turn it off.
     */
    public boolean cleanCompetitionFlag = true;
    public boolean reportTelemetry;
    public boolean redirect;

    public DisconnectParams setCleanCompetitionFlag(boolean cleanCompetitionFlag) {
        this.cleanCompetitionFlag = cleanCompetitionFlag;
        return this;
    }

    public boolean getCleanCompetitionFlag() {
        return cleanCompetitionFlag;
    }

    public DisconnectParams setRedirect(boolean redirect) {
        this.redirect = redirect;
        return this;
    }

    public boolean isRedirect() {
        return redirect;
    }

    public DisconnectParams setReportTelemetry(boolean reportTelemetry) {
        this.reportTelemetry = reportTelemetry;
        return this;
    }

    public boolean isReportTelemetry() {
        return reportTelemetry;
    }

    public DisconnectParams setSendLogoutMsg(boolean sendLogoutMsg) {
        this.sendLogoutMsg = sendLogoutMsg;
        return this;
    }

    public boolean isSendLogoutMsg() {
        return sendLogoutMsg;
    }

    @Override
    public String toString() {
        // The redirect flag is labelled isRedirect here, unlike its field name, so log searches
        // should use that label.
        return "DisconnectParams{" +
                "sendLogoutMsg=" + sendLogoutMsg +
                ", cleanCompetitionFlag=" + cleanCompetitionFlag +
                ", reportTelemetry=" + reportTelemetry +
                ", isRedirect=" + redirect +
                '}';
    }
}
