package atws.activity.melneno.restapiwebapp.transferfunds;

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;

/**
 * The transfer-funds SSO page, shown like the other SSO web pages.
 */
public class TransferFundsActivity extends Gen2WebViewActivity {
    @Override
    public String getSubscriptionName() {
        return "TransferFundsActivity";
    }
}
