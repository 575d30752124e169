/*
 * Gives the core module's name and version to ModuleInfo callers; both strings are final and set
 * in the constructor.
 */
package com.lanlazo.renbedex.core;

public final class CoreModuleInfo implements ModuleInfo {
    public final String a;
    public final String b;

    public CoreModuleInfo() {
        this.a = "core";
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
