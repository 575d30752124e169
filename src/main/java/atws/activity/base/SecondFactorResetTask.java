/*
 * Worker-side step of the second-factor reset that calls SsoTokenClient.ssoToken and reports the
 * outcome as one message.
 */
package atws.activity.base;

import app.lorvavia2.SsoTokenClient;

import app.logging.StringUtils;

import utils.CommonUtils2;

public class SecondFactorResetTask implements Runnable
{
    private final SecondFactorQueryAction host;
    private final String operationCode;

    public SecondFactorResetTask(SecondFactorQueryAction clickListener, String operationCode)
    {
        host = clickListener;
        this.operationCode = operationCode;
    }

    @Override
    public void run()
    {
        String s;
        try
        {
            s = SsoTokenClient.ssoToken(host.user, operationCode);
            CommonUtils2.logError("resetSecondFactor result = " + s);
            // A reply of "true" in any letter case becomes "applied: user=U; factor=F"; any other
            // reply is shown as "resetSecondFactor result=" followed by the reply.
            if (StringUtils.equalsIgnoreCase("true", s))
            {
                s = "applied: user=" + host.user + "; factor=" + operationCode;
            } else
            {
                s = "resetSecondFactor result=" + s;
            }
        } catch (Exception e)
        {
            s = "resetSecondFactor error: " + e;
            CommonUtils2.logErrorWithCause(s, e);
        }
        // Every path ends here, whether success, another reply or an exception, so the user always
        // sees a message.
        DebugMenuActions.showMessage(host.userAction.menuItem.outer, host.userAction.activity, s, 1);
    }
}
