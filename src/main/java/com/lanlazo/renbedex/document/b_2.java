/*
 * Tests whether a list of document check results includes a fixed set of five checks; a is a plain
 * alias that forwards to b.
 */
package com.lanlazo.renbedex.document;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class b_2 {

    public static final boolean a(List checks) {
        return b(checks);
    }

    // True when the list holds the corner confidence, fill, padding, skew and rotation checks.
    public static final boolean b(List checks) {
        // containsAll ignores order, duplicates and extra entries, so a list holding all five plus
        // others passes, while one missing any of them fails; a null list throws
        // NullPointerException.
        return checks.containsAll(CollectionsKt.listOf(
                new RenbeDexDocumentAnalyzer.Result.Processed.DocumentCheck[]{
                        RenbeDexDocumentAnalyzer.Result.Processed.DocumentCheck.IS_WITHIN_MIN_FOUR_CORNER_CONFIDENCE,
                        RenbeDexDocumentAnalyzer.Result.Processed.DocumentCheck.IS_WITHIN_MIN_HORIZONTAL_FILL,
                        RenbeDexDocumentAnalyzer.Result.Processed.DocumentCheck.IS_WITHIN_MIN_PADDING,
                        RenbeDexDocumentAnalyzer.Result.Processed.DocumentCheck.IS_WITHIN_MAX_SKEW_ANGLE,
                        RenbeDexDocumentAnalyzer.Result.Processed.DocumentCheck.IS_WITHIN_MAX_ROTATION_ANGLE
                }
        ));
    }
}
