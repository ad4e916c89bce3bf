/* Stand-in for the AMap location SDK (com.amap.api.location) written for this project: receives each result. */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
