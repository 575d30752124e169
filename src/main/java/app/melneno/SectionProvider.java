/*
 * Lets a host hand out its section view by key, or null when it has none.
 */
package app.melneno;

import app.gardenor.PerformanceDetailsWebViewWrapper;

public interface SectionProvider {
    PerformanceDetailsWebViewWrapper findSection(String key);
}
