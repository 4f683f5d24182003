/*
 * Holds one warning signal in force: where it applies, its kind and colour level, when it was
 * issued, its position and its description. Position is kept as text in lat and lng, so a map must
 * parse both to numbers before placing a marker.
 */
package cn.quasaro.data.product;

/**
 * One warning signal in force, taken from a row of the signal list. Province, state (city) and
 * city (district) name the warned place.
 */
public class AlertSignalInfo {
    private String province;
    /**
     * The state field holds the city and the city field holds the district, so getCity returns the
     * district name.
     */
    private String state;
    private String city;
    private String warning;
    /**
     * Colour name, e.g. 橙色.
     */
    private String level;
    /**
     * yyyy年MM月dd日HH时mm分
     */
    private String time;
    private String icon;
    /**
     * Text, so a non-numeric value makes Double.parseDouble throw NumberFormatException.
     */
    private String lat;
    private String lng;
    private String desc;
    private String type;
    private String url;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getTime() {
        return time;
    }

    /**
     * Takes the text as given; a parser must use a pattern with 年, 月, 日, 时 and 分 as literals.
     */
    public void setTime(String time) {
        this.time = time;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
