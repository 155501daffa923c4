// Stand-in for the maker's analytics library (com.syrenor.libs.analytics), which no registry serves.
package com.syrenor.libs.analytics;

import java.util.Map;

/**
 * Edits the headers sent with every analytics event.
 */
public interface AnalyticsHeaderModifier {
    void editHeader(Map<String, String> headersMap);
}
