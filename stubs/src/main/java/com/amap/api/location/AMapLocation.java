/*
 * Stand-in for the AMap location SDK (com.amap.api.location) written for this project: a platform
 * Location plus the address parts (from android.location.Geocoder) and an error code (0 = success).
 * String fields are "" when unknown. cityCode stays "" (the platform has no such data).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 6;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    public static final int ERROR_CODE_FAILURE_NOWIFIANDAP = 13;
    public static final int ERROR_CODE_FAILURE_SIMULATION_LOCATION = 15;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String province = "";
    private String city = "";
    private final String cityCode = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public String getErrorInfo() { return errorInfo; }
    public void setErrorInfo(String errorInfo) { this.errorInfo = nz(errorInfo); }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = nz(province); }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = nz(city); }
    public String getCityCode() { return cityCode; }

    @Override
    public String toString() {
        return "AMapLocation{errorCode=" + errorCode + ", errorInfo=" + errorInfo + ", lat=" + getLatitude()
                + ", lon=" + getLongitude() + ", province=" + province + ", city=" + city + '}';
    }
}
