/*
 * Supplies the controller module's name and version through ModuleInfo; both are fixed in the
 * constructor and returned unchanged by the getters.
 */
package com.lanlazo.renbedex.controller;

import com.lanlazo.renbedex.core.ModuleInfo;

public final class ControllersModuleInfo implements ModuleInfo {
    public final String a;
    public final String b;

    public ControllersModuleInfo() {
        this.a = "controller";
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
