// Stand-in for the maker's core library (com.syrenor.libs.core), which no registry serves.
package com.syrenor.libs.core;

import android.os.Build;

public class DeviceInfoRetriever {

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
