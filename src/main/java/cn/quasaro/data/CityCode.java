/*
 * Names one followed or located place from province down to street, with fromGPS telling the
 * located entry apart from ones the user added; a list of these is kept as JSON under the key
 * named above.
 */
package cn.quasaro.data;

/**
 * A city the user follows, or the located one (fromGPS). Stored as JSON under "CityListKey".
 */
public class CityCode {
    private String province;
    private String city;
    private String district;
    private String street;
    /**
     * Defaults to false, so an entry built without setFromGPS(true) counts as user-added.
     */
    private boolean fromGPS;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public boolean isFromGPS() {
        return fromGPS;
    }

    public void setFromGPS(boolean fromGPS) {
        this.fromGPS = fromGPS;
    }
}
