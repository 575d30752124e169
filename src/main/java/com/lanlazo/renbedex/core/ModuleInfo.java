package com.lanlazo.renbedex.core;

/**
 * Name and version of one module of the capture library, as reported in the session data.
 */
public interface ModuleInfo {
    String getName();

    String getVersion();
}
