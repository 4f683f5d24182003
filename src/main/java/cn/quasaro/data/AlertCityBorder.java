package cn.quasaro.data;

/**
 * One warned place and its border. level is the colour name of its most severe alert; border is
 * JSON text of rings of [lat,lng] pairs (Double[][][]).
 */
public class AlertCityBorder {
    private String province;
    private String city;
    private String district;
    private String level;
    private String border;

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

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getBorder() {
        return border;
    }

    public void setBorder(String border) {
        this.border = border;
    }
}
