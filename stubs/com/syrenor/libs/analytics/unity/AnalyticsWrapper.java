// Stand-in for the Unity bridge of the maker's analytics library, which no registry serves.
package com.syrenor.libs.analytics.unity;

import com.syrenor.libs.analytics.AnalyticsManager;

public class AnalyticsWrapper {
    /**
     * Set by the Unity side before billing is initialised.
     */
    public static AnalyticsManager instance;
}
