/*
 * Supplies the workflow module's name and version through ModuleInfo, from final strings set in
 * the constructor.
 */
package com.lanlazo.renbedex.workflow;

import com.lanlazo.renbedex.core.ModuleInfo;

public final class WorkflowsModuleInfo implements ModuleInfo {
    public final String a;
    public final String b;

    public WorkflowsModuleInfo() {
        this.a = "workflow";
        this.b = "5.9.0";
    }

    @Override
    public String getName() {
        return this.a;
    }

    @Override
    public String getVersion() {
        return this.b;
    }
}
