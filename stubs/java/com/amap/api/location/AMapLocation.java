// Stand-in for the AMap location SDK (com.amap.api:location), written from this app's calls.
package com.amap.api.location;

/**
 * One answer: a fix with its address (error code 0), or an error code and its text. Android's
 * Address has no area code, so adCode holds its postal code.
 */
public class AMapLocation {
    int errorCode;
    String errorInfo = "success";
    double latitude, longitude;
    String country = "", province = "", city = "", district = "", adCode = "";
    String street = "", streetNum = "", aoiName = "";

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public String getAoiName() {
        return aoiName;
    }
}
