package com.lanlazo.renbedex.document;

import com.lanlazo.renbedex.document.internal.CoreFlowIqaResults;

public abstract class d_2 {

    /**
     * Delegates to b, so a null argument throws on the first getter call.
     */
    public static final RenbeDexDocumentAnalyzer.Result.Processed.DocumentIqasResult a(CoreFlowIqaResults results) {
        return b(results);
    }

    // Copies the native IQA results into the processed result.
    public static final RenbeDexDocumentAnalyzer.Result.Processed.DocumentIqasResult b(CoreFlowIqaResults results) {
        // Arguments must follow the DocumentIqasResult constructor's parameter order. Swapping two values of the
        // same type would still compile.
        return new RenbeDexDocumentAnalyzer.Result.Processed.DocumentIqasResult(
                results.getBrightness(),
                results.getSharpness(),
                results.getFourCornerConfidence(),
                results.getSkewAngle(),
                results.getRotationAngle(),
                results.getHorizontalFill(),
                results.getPadding(),
                results.getNoGlareConfidence(),
                results.getSolidBackgroundConfidence(),
                results.getContrastConfidence(),
                results.getMrzConfidence(),
                results.getFourCorners(),
                results.getDocumentBoundingBox(),
                results.getGlareBoundingBox()
        );
    }
}
