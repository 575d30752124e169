/*
 * Two callbacks that each receive a BaseModel.ActionResult: approve or reject.
 */
package app.auth2;

import app.action.BaseModel;

public interface ApprovalCallback
{
    void onApprove(BaseModel.ActionResult actionResult);
    void onReject(BaseModel.ActionResult actionResult);
}
