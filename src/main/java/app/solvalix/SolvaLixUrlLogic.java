/*
 * Lens URL logic for the FIN_LENS web app, account aware, whose params have their all-accounts
 * value set to "unsupported" first.
 */
package app.solvalix;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.lens.AccountAwareLensWebApp;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppName;

public class SolvaLixUrlLogic extends AccountAwareLensWebApp {
    public SolvaLixUrlLogic(WebDrivenHost host, WebAppParams params) {
        super(host, RestWebAppName.FIN_LENS, false, params.setValueForAllAccounts("unsupported"));
    }
}
