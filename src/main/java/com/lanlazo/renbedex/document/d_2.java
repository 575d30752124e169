package com.lanlazo.renbedex.document;

import com.lanlazo.renbedex.document.internal.CoreFlowIqaResults;

public abstract class d_2 {

    /**
     * Delegates to b, so a null argument throws on the first getter call.
     */
    public static final RenbeDexDocumentAnalyzer.Result.Processed.a_2 a(CoreFlowIqaResults results) {
        return b(results);
    }

    // Copies the native IQA results into the processed result.
    public static final RenbeDexDocumentAnalyzer.Result.Processed.a_2 b(CoreFlowIqaResults results) {
        // Arguments must follow the a_2 constructor's parameter order. Swapping two values of the
        // same type would still compile.
        return new RenbeDexDocumentAnalyzer.Result.Processed.a_2(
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
