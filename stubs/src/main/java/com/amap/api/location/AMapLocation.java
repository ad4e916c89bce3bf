/*
 * Stand-in for the AMap location SDK (com.amap.api.location) written for this project: a platform
 * Location plus the address parts (from android.location.Geocoder) and an error code (0 = success).
 * String fields are "" when unknown. cityCode, adCode, buildingId and floor stay "" (the platform
 * has no such data).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 6;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    public static final int ERROR_CODE_FAILURE_NOWIFIANDAP = 13;
    public static final int ERROR_CODE_FAILURE_SIMULATION_LOCATION = 15;

    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_FIX_CACHE = 4;
    public static final int LOCATION_TYPE_WIFI = 5;
    public static final int LOCATION_TYPE_LAST_LOCATION_CACHE = 9;

    public static final int GPS_ACCURACY_UNKNOWN = -1;
    public static final int GPS_ACCURACY_BAD = 0;
    public static final int GPS_ACCURACY_GOOD = 1;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private int locationType;
    private int gpsAccuracyStatus = GPS_ACCURACY_UNKNOWN;
    private String locationDetail = "";
    private String buildingId = "";
    private String floor = "";
    private String address = "";
    private String country = "";
    private String province = "";
    private String city = "";
    private String cityCode = "";
    private String district = "";
    private String adCode = "";
    private String street = "";
    private String streetNum = "";
    private String poiName = "";
    private String aoiName = "";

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
    public int getLocationType() { return locationType; }
    public void setLocationType(int locationType) { this.locationType = locationType; }
    public int getGpsAccuracyStatus() { return gpsAccuracyStatus; }
    public void setGpsAccuracyStatus(int gpsAccuracyStatus) { this.gpsAccuracyStatus = gpsAccuracyStatus; }
    public String getLocationDetail() { return locationDetail; }
    public void setLocationDetail(String locationDetail) { this.locationDetail = nz(locationDetail); }
    public String getBuildingId() { return buildingId; }
    public void setBuildingId(String buildingId) { this.buildingId = nz(buildingId); }
    public String getFloor() { return floor; }
    public void setFloor(String floor) { this.floor = nz(floor); }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = nz(address); }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = nz(country); }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = nz(province); }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = nz(city); }
    public String getCityCode() { return cityCode; }
    public void setCityCode(String cityCode) { this.cityCode = nz(cityCode); }
    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = nz(district); }
    public String getAdCode() { return adCode; }
    public void setAdCode(String adCode) { this.adCode = nz(adCode); }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = nz(street); }
    public String getStreetNum() { return streetNum; }
    public void setStreetNum(String streetNum) { this.streetNum = nz(streetNum); }
    public String getPoiName() { return poiName; }
    public void setPoiName(String poiName) { this.poiName = nz(poiName); }
    public String getAoiName() { return aoiName; }
    public void setAoiName(String aoiName) { this.aoiName = nz(aoiName); }

    @Override
    public String toString() {
        return "AMapLocation{errorCode=" + errorCode + ", errorInfo=" + errorInfo + ", lat=" + getLatitude()
                + ", lon=" + getLongitude() + ", province=" + province + ", city=" + city + ", district=" + district
                + ", address=" + address + ", type=" + locationType + '}';
    }
}
