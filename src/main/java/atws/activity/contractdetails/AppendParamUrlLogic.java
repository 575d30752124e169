/*
 * Reuses the replace-parameter URL logic but returns APPEND from getInjectMethod2, while
 * getInjectMethod still returns REPLACE.
 */
package atws.activity.contractdetails;

import atws.activity.melneno.WebDrivenHost;
import atws.shared.web.WebAppParams;

public class AppendParamUrlLogic extends ReplaceParamUrlLogic {

    public AppendParamUrlLogic(WebAppParams params, WebDrivenHost host) {
        super(params, host);
    }

    @Override
    public UrlParamInjectMethod getInjectMethod2() {
        return UrlParamInjectMethod.APPEND;
    }
}
