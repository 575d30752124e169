/*
 * Reports the document-analysis module's name and version to ModuleInfo callers, from final fields
 * set once in the constructor.
 */
package com.lanlazo.renbedex.document;

import com.lanlazo.renbedex.core.ModuleInfo;

public final class DocumentAnalysisModuleInfo implements ModuleInfo {
    public final String a;
    public final String b;

    public DocumentAnalysisModuleInfo() {
        this.a = "document-analysis";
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
