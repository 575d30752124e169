/*
 * Reports the camera module's name and version to ModuleInfo callers from final fields set once in
 * the constructor.
 */
package com.lanlazo.renbedex.camera;

import com.lanlazo.renbedex.core.ModuleInfo;

public final class CameraModuleInfo implements ModuleInfo {
    public final String a;
    public final String b;

    public CameraModuleInfo() {
        this.a = "camera";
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
