/*
 * Takes a BaseModel.ActionResult to add as a listener.
 */
package provider.listener;

import app.action.BaseModel;

public interface ProviderListener {

    void addListener(BaseModel.ActionResult listener);
}
